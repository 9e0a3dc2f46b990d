package com.lormebex.mysetig;

final class Audio369667$16 implements NetworkInfoTask.DownloadCallback {

	Audio369667$16(final Audio369667 outerInstance, final AudioItem item)
	{
		this.outer = outerInstance;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ItemResult result)
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String httpDoc, final int errcode)
	{
		// Only codes -3 and -1 keep the returned document in lastBadHtml; other errors are
		// ignored.
		if (errcode == -3 || errcode == -1)
		{
			outer.lastBadHtml = httpDoc;
		}
	}

	private final Audio369667 outer;
	private final AudioItem item;
}
