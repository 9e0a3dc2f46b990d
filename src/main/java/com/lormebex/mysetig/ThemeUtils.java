/*
 * Small theme helpers. The lookups resolve attributes against a context's theme, and the two
 * colour functions work on plain ARGB ints to give a readable foreground and a dimmed colour.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the theme and derives the player's icon colours from them.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour the theme gives attr, or 0 when it gives none.
	 */
	public static int resolveColorAttr(Context context, int attr)
	{
		// The TypedArray is recycled in finally, so it is released even if getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return (a.getColor(0, 0));
		}
		finally
		{
			a.recycle();
		}
	}

	/**
	 * The resource the theme gives attr (a style, for a theme attribute), or 0 when it gives none.
	 */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource; an attribute the
		// theme lacks gives 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return (value.resourceId);
		}
		return (0);
	}

	/**
	 * android:colorBackground of the theme themeRes laid over the context's theme.
	 */
	public static int getThemeBackgroundColor(Context context, int themeRes)
	{
		// Wrapping leaves the theme of the caller's context unchanged.
		Context themed = new ContextThemeWrapper(context, themeRes);
		return (resolveColorAttr(themed, android.R.attr.colorBackground));
	}

	/**
	 * Black or white, whichever reads better on color.
	 */
	public static int getContrastColor(int color)
	{
		// Weighted RGB luminance in 0..1: pure red gives 0.299 and gets white, while yellow gives
		// 0.886 and gets black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return (luminance > 0.5 ? Color.BLACK : Color.WHITE);
	}

	/**
	 * The active colour blended half way toward the background.
	 */
	public static int getInactiveColor(int background, int active)
	{
		// Each channel, alpha included, is the truncated integer mean, so white over black gives
		// 127 in each colour channel.
		return (Color.argb((Color.alpha(background) + Color.alpha(active)) / 2,
				(Color.red(background) + Color.red(active)) / 2,
				(Color.green(background) + Color.green(active)) / 2,
				(Color.blue(background) + Color.blue(active)) / 2));
	}
}
