package com.lormebex.mysetig;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is empty.
 */
final class TrackInfoFallback implements Runnable {
    private final Audio369673 audio;
    private final AudioItem item;
    
    TrackInfoFallback(Audio369673 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void run() {
	    this.audio.removeDialog(3);
		this.audio.stopTitleBlink();
	    this.audio.resetTrackInfoState();
	    this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
	    this.audio.refreshTrackInfoViews();
	    this.audio.showingTrackInfo = true;
	    this.audio.showDialog(2);
    }

}
