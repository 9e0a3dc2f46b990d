/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the fit mode, an optional ancestor id and two ratios from XML attributes once.
 * onMeasure then takes the incoming size minus padding, may cap it at a fraction of a matching
 * ancestor's size, and scales the drawable to fit the width, the height or both. It passes EXACTLY
 * specs to ImageView's own measuring. With no drawable, no usable intrinsic size or no fit bits,
 * the incoming specs pass through unchanged.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * These are fixed at construction; onMeasure only reads them, so changing them at run time
	 * would need new fields.
	 */
	private final boolean fitWidth, fitHeight;
	private final int parentViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit mask: bit value 1 fits the width, bit value 2 fits the height, and
		// 3 fits both.
		fitWidth   = (arr.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        fitHeight  = (arr.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		// No id means no ancestor cap; both ratios default to 1.
		parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio 	 = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio  = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored, so an AT_MOST or UNSPECIFIED size is used as the content bound
		// just like an EXACTLY one.
		double maxWidth  = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		double maxWidth2 = maxWidth, maxHeight2 = maxHeight;

		// Limit the available size to a fraction of the ancestor view whose id is parentViewId, if that ancestor is found.
		if (parentViewId != View.NO_ID)
		{
			// The ancestor search is skipped when both ratios are 1, even if an id is set.
			if (widthRatio != 1 || heightRatio != 1)
			{
				ViewParent parent = this.getParent();
				View parentView = parent instanceof View ? (View) parent : null;

				// Walks up the parent chain until the id matches; it ends with null at the root or
				// at a parent that is not a View, and then no cap applies.
				while (parentView != null && parentView.getId() != parentViewId)
				{
					parent = parentView.getParent();
					parentView = parent instanceof View ? (View) parent : null;
				}

				if (parentView != null)
				{
					// Use the ancestor's layout size, or its measured size when the layout size isn't a fixed value.
					double parentWidth, parentHeight;
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

					if (parentLayoutParams != null)
					{
						parentWidth  = parentLayoutParams.width;
						parentHeight = parentLayoutParams.height;

						// MATCH_PARENT and WRAP_CONTENT are negative, and an unset size is 0, so
						// these fall back to the measured size, which may be from the ancestor's
						// previous pass.
						if (parentWidth <= 0)
						{
							parentWidth = parentView.getMeasuredWidth();
						}

						if (parentHeight <= 0)
						{
							parentHeight = parentView.getMeasuredHeight();
						}

						parentWidth  *= widthRatio;
						parentHeight *= heightRatio;
						maxWidth2  = parentWidth - hPadding;
						maxHeight2 = parentHeight - vPadding;

						// The cap only shrinks: for example, an ancestor 400 wide, widthRatio 0.5
						// and padding 20 give maxWidth2 180, which replaces a spec-derived 300 but
						// not 150; a non-positive cap is ignored.
						if (maxWidth2 > 0 && maxWidth > maxWidth2)
						{
							maxWidth = maxWidth2;
						}

						if (maxHeight2 > 0 && maxHeight > maxHeight2)
						{
							maxHeight = maxHeight2;
						}
					}
				}
			}
		}

		Drawable drawable = getDrawable();	
			
		if (drawable != null)
		{
			if (fitWidth && fitHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth(), intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The smaller ratio lets the image fit both bounds: content 300x300 and a
					// 600x400 drawable give ratios 0.5 and 0.75, so scale 0.5 yields 300x200 plus
					// padding; adding 0.5 before the int cast rounds to the nearest pixel.
					double widthRatio  = Math.abs(maxWidth / intrinsicWidth);
					double heightRatio = Math.abs(maxHeight / intrinsicHeight);
					double scale = Math.min(widthRatio, heightRatio);
					
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0)
				{
					// Height follows width: maxWidth 300 and a 600x400 drawable give 200, plus
					// vertical padding. The width spec itself is passed on unchanged.
					int newHeight = (int)(maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5);
					newHeight += vPadding;
					super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0)
				{
					// Width follows height in the same way: maxHeight 200 and a 600x400 drawable
					// give 300, plus horizontal padding.
					int newWidth = (int)(maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5);
					newWidth += hPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// fitMode 0 (neither bit set) leaves ImageView's normal measuring in place.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
