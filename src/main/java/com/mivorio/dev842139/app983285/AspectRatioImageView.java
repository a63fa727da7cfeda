/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * mode bits, an optional ancestor id and two scale factors from XML attributes once. On each
 * measure pass, onMeasure caps the available width and height by the scaled size of that ancestor.
 * It then replaces one or both measure specs with EXACTLY sizes computed from the drawable's
 * intrinsic size. With no drawable, no mode bit or no positive intrinsic size, it measures like a
 * plain ImageView.
 */
package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * -1 when the parentViewId attribute is absent, which turns off the ancestor lookup in
	 * onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height used as limits; both default to 1.0, and when
	 * both are exactly 1 the ancestor is not looked up at all.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed as the default style attribute so a theme or style can supply these
		// values; the array is recycled once all five are read.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectRatioMode turns on width-driven sizing and bit 2 turns on height-driven
		// sizing; a value of 3 sets both, which fits the image inside both bounds.
		useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("unused")
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is taken off the spec sizes here and added back to the computed sizes, so the
		// ratio applies to the content area only.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// The spec size is used whatever its mode, so an AT_MOST or UNSPECIFIED size is treated as
		// a limit just like an EXACTLY one.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		if(parentViewId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			// This view is sized according to the size of another view (parent)
			View parent = (View)getParent();
			// Walks upward one ancestor at a time and stops at the first view whose id matches;
			// later ancestors with the same id are never read.
			while(parent != null) {
				if(parent.getId() == parentViewId) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if(parentParams != null) {
						// match_parent and wrap_content are negative constants, so they fall back
						// to the measured size; e.g. a fixed width of 400 px with widthRatio 0.5
						// and 20 px of padding gives a limit of 180.
						double parentWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();
						double resizedParentWidth = (parentWidth * widthRatio) - paddingWidth;
						
						double parentHeight = parentParams.height > 0 ? parentParams.height : parent.getMeasuredHeight();
						double resizedParentHeight = (parentHeight * heightRatio) - paddingHeight;
						
						// Only limit maxWidth and maxHeight when the parent-based sizes are positive
						if(resizedParentWidth > 0 && maxWidth > resizedParentWidth) {
							maxWidth = resizedParentWidth;
						}
						if(resizedParentHeight > 0 && maxHeight > resizedParentHeight) {
							maxHeight = resizedParentHeight;
						}
					}
					break;
				}
				else {
					parent = (View)parent.getParent();
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if(drawable != null) {
			// With both bits set, one scale factor fits the drawable inside both limits; e.g.
			// limits 300x300 and a 200x100 drawable give factors 1.5 and 3.0, and the smaller one
			// yields 300x150 plus padding.
			if(useWidthRatio && useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size, such as a ColorDrawable, report -1 and fall
				// back to normal measuring.
				if(drawableWidth > 0 && drawableHeight > 0) {
					double widthRatio = Math.abs(maxWidth / drawableWidth);
					double heightRatio = Math.abs(maxHeight / drawableHeight);
					double ratio = Math.min(widthRatio, heightRatio);
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel,
					// e.g. 149.6 becomes 150.
					int newWidthSize = paddingWidth + (int)(drawableWidth * ratio + 0.5);
					int newHeightSize = paddingHeight + (int)(drawableHeight * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useWidthRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if(drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					double availableWidth = maxWidth;
					// The width spec is kept and only the height is forced; e.g. 300 px available
					// and a 200x100 drawable give a height of 150 plus vertical padding.
					double newHeightSize = paddingHeight + (int)(availableWidth * drawableHeight / drawableWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)newHeightSize, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useHeightRatio) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					double availableHeight = maxHeight;
					// The mirror of the width case: e.g. 150 px available and a 200x100 drawable
					// give a width of 300 plus horizontal padding, with the height spec kept.
					double newWidthSize = paddingWidth + (int)(availableHeight * drawableWidth / drawableHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)newWidthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
