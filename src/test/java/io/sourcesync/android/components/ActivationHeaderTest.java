/*
 * Checks under Robolectric that an ActivationHeader holds exactly one image button, placed at the
 * vertical center of its end edge with 16 dp margins on all four sides, and that each click runs
 * the callback it was given.
 */
package io.sourcesync.android.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import io.sourcesync.android.segment.LayoutUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ActivationHeaderTest {
    @Test
    public void closeButtonSitsAtTheEndWith16dpMarginsAndRunsOnCloseOnEveryClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger closes = new AtomicInteger();
        ActivationHeader header = new ActivationHeader(activity, closes::incrementAndGet);
        activity.setContentView(header);

        assertEquals(1, header.getChildCount());
        ImageButton button = (ImageButton) header.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.END, params.gravity);

        // The xhdpi qualifier gives density 2.0, so 16 dp rounds to 32 px. Asserting that first
        // ties the margin checks to the density that @Config sets.
        int expected = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        assertEquals(32, expected);
        assertEquals(expected, LayoutUtils.dpToPx(activity, 16));
        assertEquals(expected, params.leftMargin);
        assertEquals(expected, params.topMargin);
        assertEquals(expected, params.rightMargin);
        assertEquals(expected, params.bottomMargin);

        // Two clicks give a count of 2, showing that the callback runs on every click rather than
        // once.
        button.performClick();
        button.performClick();
        assertEquals(2, closes.get());
    }
}
