package com.lormebex.mysetig;

/**
 * Forwards a successful lookup to the owner. On failure, only error codes -3 and -1 keep the
 * returned html; other errors are dropped.
 */
final class Audio369657$16 implements NetworkInfoTask.DownloadCallback
{
	final Audio369657 owner;
	final AudioItem val$item;

	Audio369657$16(Audio369657 paramAudioActivity, AudioItem audioItem)
	{
		super();
		this.owner = paramAudioActivity;
		this.val$item = audioItem;
	}

	@Override
	public final void onSuccess(ItemResult result)
	{
		owner.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 ||
			errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
