package com.lormebex.mysetig;

import android.widget.Toast;

final class Audio369667$19 implements Runnable {

	Audio369667$19(final Audio369667 outerInstance)
	{
		this.outer = outerInstance;
	}
	
	@Override
	public final void run()
	{
		// Only removes dialog 3 and shows a toast; no info dialog opens.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio369667 outer;
}
