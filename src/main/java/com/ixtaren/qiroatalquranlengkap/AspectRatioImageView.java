package com.ixtaren.qiroatalquranlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction of
 * a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final int parentViewId;
	private final boolean matchWidth;
	private final boolean matchHeight;

	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defaultStyle, 0);
		// The first attribute is a bit set: bit 1 matches width, bit 2 matches height, both
		// together fit inside both bounds.
		this.matchWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.matchHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no ancestor is named, which turns off the ancestor-based cap below.
		this.parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Available content size after padding; this can go negative when padding exceeds the spec
		// size.
		double doubleMaxWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double doubleMaxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// A ratio of exactly 1 on both axes skips the ancestor search entirely, even when an
		// ancestor id is set.
		if (this.parentViewId != -1
				&& (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent ancestor = this.getParent();
			while (ancestor instanceof View) {
				View parent = (View) ancestor;
				if (parent.getId() == this.parentViewId) {
					ViewGroup.LayoutParams layout = parent.getLayoutParams();

					if (layout != null) {
						double w, h;
						// A positive layout size is a fixed dimension; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead, which may still be 0 on the first pass.
						if (layout.width > 0) {
							w = layout.width * this.widthRatio
									- horizontalPadding;
						} else {
							w = parent.getMeasuredWidth() * this.widthRatio
									- horizontalPadding;
						}

						if (layout.height > 0) {
							h = layout.height * this.heightRatio
									- verticalPadding;
						} else {
							h = parent.getMeasuredHeight() * this.heightRatio
									- verticalPadding;
						}

						// The ancestor only ever tightens the bound; a non-positive result is
						// ignored. Example: spec width 1000, ancestor width 800, ratio 0.5,
						// padding 20 gives a cap of 380.
						if (w > 0 && doubleMaxWidth > w) {
							doubleMaxWidth = w;
						}
						if (h > 0 && doubleMaxHeight > h) {
							doubleMaxHeight = h;
						}
					}
					// Only the nearest ancestor with a matching id is used; if none matches, the
					// walk ends at the first parent that is not a View (the view root) or null.
					break;
				}
				ancestor = parent.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			// ADJUST FOR IMAGE SCALING
			if (this.matchWidth && this.matchHeight) {
				// fill the parent as much as possible while maintaining aspect
				// ratio
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				// Drawables with no intrinsic size (for example a plain color) report -1, so they
				// fall back to normal measuring, as do both axes unspecified.
				if (originalWidth > 0 && originalHeight > 0
						&& (modeWidth != MeasureSpec.UNSPECIFIED || modeHeight != MeasureSpec.UNSPECIFIED)) {
					// abs() keeps the scale non-negative when padding made the bound negative.
					double scaleW = Math.abs(doubleMaxWidth / originalWidth);
					double scaleH = Math.abs(doubleMaxHeight / originalHeight);
					// Example: bounds 300x300 and a 600x400 image give scales 0.5 and 0.75, so it
					// is measured 300x200 plus padding.
					// An unspecified axis (a scrolling parent's) bounds nothing: the other one alone
					// sets the scale.
					double scale = modeWidth == MeasureSpec.UNSPECIFIED ? scaleH
							: modeHeight == MeasureSpec.UNSPECIFIED ? scaleW
									: Math.min(scaleW, scaleH); // scale by the
																// lesser
																// amount so the
																// image fits
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											horizontalPadding
													+ (int) (originalWidth
															* scale + 0.5),
											MeasureSpec.EXACTLY),
							MeasureSpec
									.makeMeasureSpec(
											verticalPadding
													+ (int) (originalHeight
															* scale + 0.5),
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.matchWidth) {
				// match parent's width exactly
				double originalWidth = d.getIntrinsicWidth();
				if (originalWidth > 0 && modeWidth != MeasureSpec.UNSPECIFIED) {
					double originalHeight = d.getIntrinsicHeight();
					// Height is derived from the full available width; the width spec is passed
					// through unchanged. Example: width 300 and a 600x400 image give height 200
					// plus padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									verticalPadding
											+ (int) (0.5 + doubleMaxWidth * originalHeight / originalWidth),
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.matchHeight) {
				// match parent's height exactly
				double originalHeight = d.getIntrinsicHeight();
				if (originalHeight > 0 && modeHeight != MeasureSpec.UNSPECIFIED) {
					int originalWidth = d.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									horizontalPadding
											+ (int) (0.5 + doubleMaxHeight * originalWidth / originalHeight),
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// have ImageView do its standard measuring
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// a Drawable is not set
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
