/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 600×400 (3:2) shape. The adjust
 * attribute decides which sides may be derived from the other, and parentId with widthRatio caps
 * the width by a named ancestor. view builds an instance from the given attributes, and measure
 * passes AT_MOST bounds as a parent would.
 */
package com.ixtaren.qiroatalquranlengkap;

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
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
		// Attribute values are given as strings, the way XML would supply them. parentId and
		// widthRatio are only ever set together.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (parentId != null) {
			attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(400);
		view.setImageDrawable(image);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesFromTheDrawableRatio() {
		// With 300×300 bounds, width 300 gives a height of 300 × 400 / 600 = 200, which fits
		// within the bound.
		AspectRatioImageView fit = view("width|height", null, null);
		measure(fit, 300, 300);
		assertEquals(300, fit.getMeasuredWidth());
		assertEquals(200, fit.getMeasuredHeight());

		AspectRatioImageView width = view("width", null, null);
		// With only the width adjustable, a width of 300 gives a height of 200 even though the
		// bound allows 1000.
		measure(width, 300, 1000);
		assertEquals(200, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, null);
		// Height 100 gives a width of 100 × 600 / 400 = 150.
		measure(height, 1000, 100);
		assertEquals(150, height.getMeasuredWidth());

		// A vertically scrolling parent leaves the height unspecified: the width alone bounds it
		AspectRatioImageView scrolled = view("width|height", null, null);
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, scrolled.getMeasuredHeight());
	}

	@Test
	public void capsByTheNamedAncestor() {
		FrameLayout ancestor = new FrameLayout(activity);
		// widthRatio 0.5 of the 400 px ancestor is 200. That is below the 300 bound, so the
		// measured width is 200.
		AspectRatioImageView view = view("width|height", "@android:id/custom", "0.5");
		ancestor.setId(android.R.id.custom);
		ancestor.addView(view);
		activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
		measure(view, 300, 300);
		assertEquals(200, view.getMeasuredWidth());
	}

	@Test
	public void anAncestorIdThatNoAncestorHasEndsAtTheViewRoot() {
		// No ancestor carries this id, so the width stays at the 300 bound, as if there were no
		// cap.
		AspectRatioImageView view = view("width|height", "@android:id/custom", "0.5");
		activity.setContentView(view);
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
	}
}
