/*
 * Sizes an ImageView so that its content keeps the drawable's proportions. The constructor reads a
 * fit mode, an optional ancestor id and two ratio factors from XML attributes. onMeasure first
 * caps the available space at a fraction of that ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and hands exact specs to ImageView's own
 * measurement. With no fit mode or no drawable, the incoming specs pass through unchanged.
 */
package com.evnotro.gharsenikaltehi;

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
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Fractions of the ratio ancestor's size used as caps; both default to 1.0, and when both stay
	 * at 1.0 the ancestor lookup is skipped entirely.
	 */
	private final double  heightRatio;
	/**
	 * Id of an ancestor whose size caps the fit area; -1 when the attribute is absent.
	 */
	private final int     ratioParentId;
	private final double  widthRatio;
	
	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// autoFitMode is a bit mask: 0x01 derives height from width, 0x02 derives width from
		// height, and 3 fits the drawable inside both bounds.
		final int autoFitMode = a.getInt (R.styleable.AspectRatioImageView_autoFitMode, 0);
		heightFromWidth = (autoFitMode & 0x01) == 0x01;
		widthFromHeight = (autoFitMode & 0x02) == 0x02;
		ratioParentId = a.getResourceId (R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Returns the TypedArray to the pool, so every attribute must be read before this call.
		a.recycle ();
	}
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// horizontal/vertical padding
		final int vPadding = this.getPaddingTop () + this.getPaddingBottom ();
		// Spec sizes minus padding give the content area; a spec of size 0 makes these zero or
		// negative.
		final int hPadding = this.getPaddingLeft () + this.getPaddingRight ();
		
		// assume imageview snaps to horizontal and vertical edges
		double fitWidth  = MeasureSpec.getSize (widthMeasureSpec) - hPadding;
		double fitHeight = MeasureSpec.getSize (heightMeasureSpec) - vPadding;
		// -1 marks no cap; only positive limits are applied below.
		double limitWidth = -1;
		double limitHeight = -1;
		
		if ((ratioParentId != -1) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)))
		{
			// the topmost parent is not a View, so the walk stops there
			ViewParent viewParent = this.getParent ();
			View parent = (viewParent instanceof View) ? (View) viewParent : null;
			ViewGroup.LayoutParams layoutParams = null;
			
			while (parent != null)
			{
				if (parent.getId () == ratioParentId)
				{
					if ((layoutParams = parent.getLayoutParams ()) != null)
					{
						// A fixed layout size in pixels is preferred, and for 0 or the negative
						// MATCH_PARENT and WRAP_CONTENT values the ancestor's last measured size
						// is used. Example: layout width 400, widthRatio 0.5 and 20 px of
						// horizontal padding give a limit of 180.
						limitWidth = (layoutParams.width > 0) ? ((layoutParams.width * widthRatio) - hPadding) : ((parent.getMeasuredWidth () * widthRatio) - hPadding);
						limitHeight = (layoutParams.height > 0) ? ((layoutParams.height * heightRatio) - vPadding) : ((parent.getMeasuredHeight () * heightRatio) - vPadding);
						// Limits only shrink the fit area and never grow it: fitHeight 600 with
						// limitHeight 300 becomes 300, while a non-positive limit is ignored.
						fitHeight = ((limitHeight > 0) && (fitHeight > limitHeight)) ? limitHeight : fitHeight;
						fitWidth = ((limitWidth > 0) && (fitWidth > limitWidth)) ? limitWidth : fitWidth;
					}
					// The walk stops at the first ancestor with the matching id, even if it has no
					// layout params.
					break;
				}
				viewParent = parent.getParent ();
				parent = (viewParent instanceof View) ? (View) viewParent : null;
			}
		}
		
		final Drawable drawable = getDrawable ();
		
		if ((drawable != null) && (heightFromWidth || widthFromHeight))
		{
			if (heightFromWidth && widthFromHeight)
			{
				double drawable_width = drawable.getIntrinsicWidth ();
				double drawable_height = drawable.getIntrinsicHeight ();
				// A drawable without an intrinsic size reports a non-positive value and falls back
				// to default measuring.
				if ((drawable_width > 0) && (drawable_height > 0))
				{
					// The smaller scale keeps the drawable inside both bounds. Example: a 300x300
					// area and a 600x400 drawable give scales 0.5 and 0.75, so 0.5 and a 300x200
					// content size.
					double scale = Math.min (Math.abs (fitWidth / drawable_width),
							Math.abs (fitHeight / drawable_height));
					
					// Adding 0.5 before the int cast rounds to nearest; padding is added back
					// because the spec covers the whole view.
					final int measuredWidth = (int) ((drawable_width * scale) + 0.5) + hPadding;
					final int measuredHeight = (int) ((drawable_height * scale) + 0.5) + vPadding;
					super.onMeasure (MeasureSpec.makeMeasureSpec (measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec (measuredHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFromWidth)
			{
				double drawable_width = drawable.getIntrinsicWidth ();
				if (drawable_width > 0)
				{
					// Height follows width: a 200x100 drawable in a 300 px wide area gives 150
					// plus vertical padding, while the width spec passes through unchanged.
					final int measuredHeight = (int) (((drawable.getIntrinsicHeight () * fitWidth) / drawable_width) + 0.5)
							+ vPadding;
					super.onMeasure (widthMeasureSpec,
							MeasureSpec.makeMeasureSpec (measuredHeight, MeasureSpec.EXACTLY));
					
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				double drawable_height = drawable.getIntrinsicHeight ();
				if (drawable_height > 0)
				{
					// Width follows height in the same way: a 200x100 drawable in a 50 px tall
					// area gives 100 plus horizontal padding.
					final int measuredWidth = (int) (((drawable.getIntrinsicWidth () * fitHeight) / drawable_height) + 0.5)
							+ hPadding;
					super.onMeasure (MeasureSpec.makeMeasureSpec (measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	}
}
