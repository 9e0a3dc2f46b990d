/*
 * Static helpers that give the fallback colour and name, both resolved from the given Context: the
 * accent from its theme and the label from its package info.
 */
package com.lormebex.mysetig;

import android.content.Context;

/**
 * The app's default colour and name.
 */
public final class AppInfo
{
	/**
	 * No instances; the class holds only static helpers.
	 */
	private AppInfo()
	{
	}

	/**
	 * The theme's colorAccent.
	 */
	public static int getDefaultColor(Context context)
	{
		return (ThemeUtils.resolveColorAttr(context, R.attr.colorAccent));
	}

	/**
	 * The application label, used when there is nothing else to share; key is not used.
	 */
	public static String getDefaultName(Context context, int key)
	{
		return (context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}
