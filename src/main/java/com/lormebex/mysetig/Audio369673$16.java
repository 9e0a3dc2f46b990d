package com.lormebex.mysetig;

/**
 * Forwards stream metadata and download errors for one item to the activity.
 */
final class ShoutcastDownloadListener implements ShoutcastFetchTask.DownloadCallback {
    final Audio369673 audio;
    final AudioItem item;
    
    ShoutcastDownloadListener(Audio369673 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
    	this.audio.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
    	// Only codes -3 and -1 record the HTML. Any other code leaves lastBadHtml unchanged.
    	if (errorCode != -3 && errorCode != -1)
    		return;
    	
    	this.audio.lastBadHtml = html;
    }
}
