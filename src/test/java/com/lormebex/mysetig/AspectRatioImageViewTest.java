/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view holds a 200 by 100
 * drawable and is measured with AT_MOST limits. The tests check that the measured size keeps the
 * 2:1 ratio in each fitMode and honours a width cap taken from an ancestor view.
 */
package com.lormebex.mysetig;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/**
	 * When extra is given it replaces the fitMode-only attribute set entirely, so the fitMode
	 * argument is then ignored.
	 */
	private AspectRatioImageView view(String fitMode, AttributeSet extra)
	{
		AttributeSet attrs = extra != null ? extra : Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, fitMode).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void fitsTheDrawableByItsAspectRatio()
	{
		// With both sides free inside 300 by 300, the width fills 300 and the height follows at
		// 150.
		AspectRatioImageView both = view("width|height", null);
		measure(both, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = view("width", null);
		measure(width, 300, 1000);
		assertEquals(150, width.getMeasuredHeight());

		// The height is held at the 50 limit, so the width becomes 100 although 1000 is allowed.
		AspectRatioImageView height = view("height", null);
		measure(height, 1000, 50);
		assertEquals(100, height.getMeasuredWidth());
		assertEquals(50, height.getMeasuredHeight());
	}

	@Test
	public void capsTheWidthToAFractionOfTheAncestor()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		AspectRatioImageView view = view(null, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, "width|height")
				.addAttribute(R.attr.parentViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		view.setPadding(10, 10, 10, 10);
		ancestor.addView(view);
		// Expected: widthRatio 0.5 of the ancestor's 800 gives 400; the asserts take off the 20 of
		// horizontal padding, leaving 380 of content width and half of it, 190, as content height.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 800));
		measure(view, 1000, 1000);
		assertEquals(380, view.getMeasuredWidth() - 20);
		assertEquals(190, view.getMeasuredHeight() - 20);
	}
}
