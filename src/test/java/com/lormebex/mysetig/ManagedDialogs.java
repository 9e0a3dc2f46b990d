/*
 * A Robolectric shadow for Activity that routes showDialog and removeDialog to the framework's own
 * code rather than to the shadow's. Each override builds a reflector over the real activity and
 * calls through the Calls interface.
 */
package com.lormebex.mysetig;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the activity's own showDialog and removeDialog, as on a device: Robolectric's prepare a
 * dialog only once, do not dismiss it and do not keep it over a recreation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity real;

	@ForType(Activity.class)
	interface Calls
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		// @Direct makes the reflector run Activity's real method. Without it, the call would
		// dispatch to this shadow again and recurse.
		return (reflector(Calls.class, real).showDialog(id, args));
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(Calls.class, real).removeDialog(id);
	}
}
