/*
 * Sizes an ImageView so that its drawable keeps its own proportions. The constructor reads flag
 * bits, an optional ancestor id and two ratio factors from XML attributes. onMeasure first may cap
 * the available content area at a fraction of a named ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and passes EXACTLY specs to ImageView's own
 * measurement. Without a drawable, without flags, or with a non-positive intrinsic size, the
 * incoming specs go through unchanged.
 */
package com.torlelor.foxsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

	/**
	 * With defStyle 0, only the XML attributes and the theme supply values.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// obtain custom attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// flag bits: 1 = height follows width, 2 = width follows height
		widthAspect = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1);
		heightAspect = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2);

		// No id means no ancestor cap; the ancestor search below is skipped entirely.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, View.NO_ID);
		// Both ratios default to 1.0, and with both at 1.0 onMeasure skips the ancestor search
		// even when a parent id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeightRatio, 1.0F);

		// recycle TypedArray
		a.recycle();
	}

	// Aspect Ratio Code

	private final int parentId;
	/**
	 * These multiply the ancestor's width and height to give the caps on the content area, e.g.
	 * 0.5 allows at most half the ancestor's width.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * widthAspect makes the height follow the width, heightAspect makes the width follow the
	 * height, and both together fit the drawable inside the available box.
	 */
	private final boolean widthAspect;
	private final boolean heightAspect;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// These are the content area without padding; each exact spec built below adds the padding
		// back.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// Aspect Ratio Code
		if (parentId != View.NO_ID) {
			// Skipped when both ratios are 1.0, so a plain parent id with default ratios has no
			// effect.
			if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
				// get the ancestor ViewGroup; the search ends at the window's root, whose parent is
				// not a view group
				ViewParent ancestor = this.getParent();
				while (ancestor instanceof ViewGroup) {
					ViewGroup parent = (ViewGroup) ancestor;
					int parent_id = parent.getId();
					if (parent_id == parentId) {
						// get the parent's layout parameters
						ViewGroup.LayoutParams lp = parent.getLayoutParams();
						// A fixed layout size (lp.width > 0) is used before the measured size;
						// MATCH_PARENT and WRAP_CONTENT are negative and fall to getMeasuredWidth.
						// Example: lp.width 600, widthRatio 0.5, padding 20 gives 280, so a
						// maxWidth of 400 becomes 280.
						if (lp != null) {
							// check if the parent has actual dimensions
							double parentWidth = (lp.width > 0) ? lp.width
									* widthRatio - paddingWidth
									: parent.getMeasuredWidth() * widthRatio
											- paddingWidth;
							double parentHeight = (lp.height > 0) ? lp.height
									* heightRatio - paddingHeight
									: parent.getMeasuredHeight() * heightRatio
											- paddingHeight;
							// The caps can only shrink the limits; a cap that comes out zero or
							// negative leaves the spec's size in place.
							if ((parentWidth > 0.0) && (maxWidth > parentWidth))
								maxWidth = parentWidth;
							if ((parentHeight > 0.0)
									&& (maxHeight > parentHeight))
								maxHeight = parentHeight;
						}
						// The walk stops at the nearest ancestor with the id, whether or not it
						// had layout params.
						break;
					}
					ancestor = parent.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			double intrinsicWidth;
			double intrinsicHeight;

			// Aspect Ratio Code

			if (widthAspect && heightAspect) {
				// Fit mode: the smaller scale wins so both sides fit. Example: drawable 200x100,
				// content area 300x300 gives scales 1.5 and 3.0, so it is measured at 300x150 plus
				// padding.
				intrinsicWidth = d.getIntrinsicWidth();
				intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0)) {
					double widthScale = maxWidth / intrinsicWidth;
					double heightScale = maxHeight / intrinsicHeight;
					double scale = Math.min(Math.abs(widthScale),
							Math.abs(heightScale));
					intrinsicWidth = intrinsicWidth * scale;
					intrinsicHeight = intrinsicHeight * scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (intrinsicWidth + 0.5) + paddingWidth,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight
									+ 0.5)
									+ paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAspect) {
				intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					intrinsicHeight = d.getIntrinsicHeight();
					// The width spec goes through unchanged, and the height assumes the full
					// maxWidth. Example: maxWidth 300, drawable 200x100 gives a height of 150 plus
					// padding.
					double targetHeight = maxWidth * intrinsicHeight
							/ intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec((int) (targetHeight + 0.5)
									+ paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightAspect) {
				intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the width-follows branch. Example: maxHeight 150, drawable
					// 200x100 gives a width of 300 plus padding.
					double targetWidth = maxHeight * intrinsicWidth
							/ intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (targetWidth + 0.5)
									+ paddingWidth, MeasureSpec.EXACTLY),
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
