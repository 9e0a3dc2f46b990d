package com.lormebex.mysetig;

/**
 * Shows only the item's own title and description, with all other fields empty. The panel is
 * refreshed before the fields are set.
 */
final class Audio369657$18 implements Runnable
{
	final Audio369657 owner;
	final AudioItem val$item;

	Audio369657$18(Audio369657 paramAudioActivity, AudioItem audioItem)
	{
		super();
		owner = paramAudioActivity;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.updateTrackInfoPanel();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
