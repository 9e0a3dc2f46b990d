package com.lormebex.mysetig;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class Audio369657$19 implements Runnable
{
	final Audio369657 owner;

	Audio369657$19(Audio369657 paramAudioActivity)
	{
		super();
		owner = paramAudioActivity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
