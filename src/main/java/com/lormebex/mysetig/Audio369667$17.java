package com.lormebex.mysetig;

final class Audio369667$17 implements TrackInfoCallback {

	Audio369667$17(final Audio369667 outerInstance, final AudioItem item)
	{
		this.outer = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.hideProgressDialog();
		
		outer.trackInfoTitle = item.title; // song title
			
		// Null track info blanks artist, album and year so the previous item's values do not show.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;					
			outer.trackInfoAlbum = trackInfo.album; // album title
			outer.trackInfoYear = trackInfo.year; // year of album
		}
		else
		{
			outer.trackInfoArtist = "";					
			outer.trackInfoAlbum = ""; // album title
			outer.trackInfoYear = ""; // year of album					
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoDisplay();

		outer.showingTrackInfo = true;
		// Cleared only after the fields are copied and shown, then dialog 2 opens.
		outer.clearTrackInfoState();

		outer.showDialog(2);				
	}
	
	private final Audio369667 outer;
	private final AudioItem item;
}
