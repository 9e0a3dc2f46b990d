// Stand-in for the ad service, which is not part of this app: it loads no ads and shows nothing.
package com.lormebex.mysetig;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: loading leaves the ad layout empty and refreshing does nothing.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Would load a content ad into layout; loads nothing, and layout (which may be null) stays empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Would refresh the shown ads; does nothing.
	 */
	public static void refresh()
	{
	}
}
