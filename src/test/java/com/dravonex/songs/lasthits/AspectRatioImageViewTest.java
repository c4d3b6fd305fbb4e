/*
 * Checks how AspectRatioImageView sizes itself. Each case builds the view from attributes and
 * gives it a 2:1 drawable. The view sits in a parent nested inside a view carrying the recycler
 * id, is measured in a fixed 300x200 space, and the measured size is compared as a WIDTHxHEIGHT
 * string.
 */
package com.dravonex.songs.lasthits;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView follows its drawable's ratio and its target's cap. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** Size given 300x200 of space and a 100x50 drawable, inside a 200x400 target ancestor. */
	private static String measure(final AttributeSetBuilder attrs) {
		final Context c = RuntimeEnvironment.getApplication();
		final AspectRatioImageView view = new AspectRatioImageView(c, attrs.build());
		final ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(100);
		d.setIntrinsicHeight(50);
		view.setImageDrawable(d);
		// The view sits one level below the target, so the target is reached as an ancestor rather
		// than as the direct parent.
		final FrameLayout target = new FrameLayout(c), parent = new FrameLayout(c);
		target.setId(R.id.recycler);
		target.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		target.addView(parent);
		parent.addView(view);
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(200, EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static AttributeSetBuilder fit(final String flags) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, flags);
	}

	/**
	 * Always fits both axes and names the recycler as target; the two ratios scale the target's
	 * 200x400 size into the cap.
	 */
	private static AttributeSetBuilder capped(final String widthRatio, final String heightRatio) {
		return fit("width|height").addAttribute(R.attr.targetViewId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
	}

	@Test
	public void sizesToTheDrawableAlongItsFitAxesCappedByTheTarget() {
		// Width-led fits keep the full 300 and halve it for a height of 150; the height-led fit
		// keeps 200 and doubles it to a width of 400, wider than the given space.
		assertEquals("300x150", measure(fit("width|height")));
		assertEquals("300x150", measure(fit("width")));
		assertEquals("400x200", measure(fit("height")));
		// Caps of 0.5x200=100 wide and 1x400=400 high give 100x50; caps of 2x200=400 wide and
		// 0.1x400=40 high make height the limit, so the width drops to 80.
		assertEquals("100x50", measure(capped("0.5", "1")));
		assertEquals("80x40", measure(capped("2", "0.1")));
	}
}
