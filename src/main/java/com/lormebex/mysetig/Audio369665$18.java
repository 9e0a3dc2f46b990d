package com.lormebex.mysetig;

/**
 * Shows only the item's own title and description, with all other fields empty. The panel is
 * refreshed before the fields are set.
 */
final class Audio369665$18 implements Runnable
{
	final Audio369665 owner;
	final AudioItem val$item;

	Audio369665$18(Audio369665 paramAudioActivity, AudioItem audioItem)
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
