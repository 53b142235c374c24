/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads which axes
 * to fit, an optional ancestor id and two ratios from XML attributes. onMeasure takes the space
 * offered minus padding and may cap it at a fraction of that ancestor's size. It then hands
 * ImageView an EXACTLY spec on the derived axis, or on both axes, and falls back to ImageView's
 * own measuring when there is no drawable, no fit flag or no intrinsic size.
 */
package com.zenroZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	/**
	 * Fraction of the ancestor's width used as a cap; when both ratios stay at 1.0 the ancestor
	 * lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, 
				defStyle,
				0);
		// Bit 0x1 of fit turns on width fitting and bit 0x2 turns on height fitting, so 3
		// sets both. The default 0 leaves measuring to ImageView.
		this.fitWidth = ((ta.getInt(R.styleable.AspectRatioImageView_fit, 0)& 0x1) == 0x1);
		this.fitHeight = ((ta.getInt(R.styleable.AspectRatioImageView_fit, 0)& 0x2) == 0x2);
		// NO_ID means no ancestor is referenced, and the ancestor cap is skipped.
		this.parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		double availableWidth;
		double availableHeight;

		int paddingWidth, paddingHeight;
		paddingWidth = getPaddingLeft() + getPaddingRight();
		paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available sizes are content sizes without padding; padding is added back only when the
		// exact specs are built below.
		availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Limit the available size to a fraction of the referenced ancestor's size
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			View parent = getParent() instanceof View ? (View) getParent() : null;
			
			// Walks up from the direct parent and stops at the first ancestor whose id matches; if
			// none matches, no cap applies.
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					double maxWidth = -1;
					double maxHeight = -1;
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// Only a positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. Example: measured width 1000, ratio 0.5, padding 20 gives a cap
						// of 480. A cap of zero or less is ignored.
						if (lp.width > 0) {
							maxWidth = lp.width * this.widthRatio - paddingWidth;
						} else {
							maxWidth = parent.getMeasuredWidth() * this.widthRatio - paddingWidth;
						}
						if (lp.height > 0) {
							maxHeight = lp.height * this.heightRatio - paddingHeight;
						} else {
							maxHeight = parent.getMeasuredHeight() * this.heightRatio - paddingHeight;
						}

						if (maxWidth > 0) {
							if (availableWidth > maxWidth) {
								availableWidth = maxWidth;
							}
						}
						if (maxHeight > 0) {
							if (availableHeight > maxHeight) {
								availableHeight = maxHeight;
							}
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				double factor;
				if(w>0 && h>0) {
					// The smaller scale factor keeps the image inside both limits. Example:
					// 400x300 available, 200x100 drawable gives factors 2 and 3, so 2 is used and
					// the content becomes 400x200.
					factor = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
					w *= factor;
					h *= factor;
					// Adding .5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w+.5)+paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h+.5)+paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so they fall through to
					// ImageView's measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(this.fitWidth) {
				double w = d.getIntrinsicWidth();
				if(w>0) {					
					// Width is left to the incoming spec, and height follows the drawable's ratio.
					// Example: 300 available width with a 200x100 drawable gives a content height
					// of 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (availableWidth * d.getIntrinsicHeight() / w+.5)+paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(this.fitHeight) {
				double h = d.getIntrinsicHeight();
				if(h>0) {
					// Mirrors the width case: the width is derived from the available height times
					// the drawable's width-to-height ratio.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (availableHeight * d.getIntrinsicWidth() / h+.5)+paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
