package com.lormebex.mysetig;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    private final Audio369673 audio;

    TrackInfoErrorToast(Audio369673 audio) {
    	this.audio = audio;
    }

	@Override
    public final void run() {
	    this.audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
