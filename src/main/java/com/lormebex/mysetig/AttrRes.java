package com.lormebex.mysetig;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class AttrRes
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
