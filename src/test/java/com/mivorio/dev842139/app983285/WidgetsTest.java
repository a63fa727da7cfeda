/*
 * Robolectric tests for two custom widgets: how AspectRatioImageView measures itself from its
 * drawable's proportions, and how SlidingPanel builds its fade from an attribute and hides once it
 * ends.
 */
package com.mivorio.dev842139.app983285;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds a view with the given aspectRatioMode and a drawable that reports a 200 by 100 size,
	 * a 2:1 ratio. It then measures the view with EXACTLY specs for both sides.
	 */
	private AspectRatioImageView measure(String mode, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioMode, mode).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ColorDrawable drawable = new ColorDrawable(0xff3f51b5);
		drawable.setBounds(0, 0, 200, 100);
		view.setImageDrawable(new android.graphics.drawable.ScaleDrawable(drawable, 0, 1, 1) {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 100; }
		});
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		// In width mode, a width of 300 gives a height of 300 × 100 / 200 = 150, and the exact
		// height of 999 is ignored.
		AspectRatioImageView byWidth = measure("width", 300, 999);
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		// In height mode, a height of 50 gives a width of 50 × 200 / 100 = 100.
		AspectRatioImageView byHeight = measure("height", 999, 50);
		assertEquals(100, byHeight.getMeasuredWidth());
		assertEquals(50, byHeight.getMeasuredHeight());

		// With both modes at 300 by 300, the result is 300 by 150, the same as width mode alone.
		AspectRatioImageView both = measure("width|height", 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void slidingPanelFadesOutForItsDurationThenHides() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationDuration, "500").build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		activity.setContentView(panel);
		// Reads the private fadeAnimation field by reflection, so renaming that field breaks this
		// test.
		Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
		field.setAccessible(true);
		Animation fade = (Animation) field.get(panel);
		assertEquals(500, fade.getDuration());

		panel.startAnimation(fade);
		// Advances the clock by one second, twice the 500 ms duration, before the panel is
		// expected to be GONE.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, panel.getVisibility());
	}
}
