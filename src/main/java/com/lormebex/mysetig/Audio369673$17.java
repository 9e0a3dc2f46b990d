package com.lormebex.mysetig;

/**
 * Fills the track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
    private final Audio369673 audio;
    private final AudioItem item; 

    TrackInfoLoadListener(Audio369673 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.stopTitleBlink();
		this.audio.infoTitle = this.item.title;
				
    	// A null result blanks artist, album and year, so values from an earlier track are not
    	// shown.
    	if (trackInfo != null) { 
    		this.audio.infoArtist = trackInfo.artist;
    		this.audio.infoAlbum  = trackInfo.album;
    		this.audio.infoYear   = trackInfo.year;
    	} else {
    		this.audio.infoArtist = "";
    		this.audio.infoAlbum  = "";
    		this.audio.infoYear   = "";
    	}
				
    	this.audio.infoShoutcast = "";
    	this.audio.infoDescription = this.item.description;
		// Fields are set before refreshing and showing the dialog, so dialog 2 shows this item's
		// values.
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoState();
		this.audio.showDialog(2);
    }

}
