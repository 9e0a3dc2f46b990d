package com.lormebex.mysetig;

final class Audio369667$18 implements Runnable {

	Audio369667$18(final Audio369667 outerInstance, final AudioItem item)
	{
		this.outer = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.hideProgressDialog();

		// Cleared first here, before the fields are set; every other field is blanked so only
		// title and description show.
		outer.clearTrackInfoState();

		outer.trackInfoTitle = item.title; // song title
				
		// Should clear out all of the application's other track info variables
		outer.trackInfoArtist = "";					
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);						
	}

	private final Audio369667 outer;
	private final AudioItem item;
}
