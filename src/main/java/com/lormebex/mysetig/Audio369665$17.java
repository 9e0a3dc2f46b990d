package com.lormebex.mysetig;

/**
 * Replaces the shown track info with the item's title and description. A null result leaves
 * artist, album and year empty; the shoutcast field is always cleared.
 */
final class Audio369665$17 implements TrackInfoCallback
{
	final Audio369665 owner;
	final AudioItem val$item;

	Audio369665$17(Audio369665 paramAudioActivity, AudioItem audioItem)
	{
		super();
		owner = paramAudioActivity;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = val$item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoPanel();
		owner.showDialog(2);
	}
}
