/*
 * Checks, under Robolectric with device qualifiers, whether a column grid layout manager changes
 * its column count during the first layout. layOut puts a real RecyclerView in an activity and
 * records the span count before the main looper runs. It then idles the looper so the layout pass
 * happens, and each configuration asserts the count that results.
 */
package com.RalvaLix.dirchihaja;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView 1440 px wide with a ColumnGridLayoutManager asking for 3 columns. */
    private static ColumnGridLayoutManager layOut(final int[] spanCountBeforeLayout) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1440, 600));
        // Read before the looper is idled, so it still holds the count given to the constructor.
        spanCountBeforeLayout[0] = layoutManager.getSpanCount();
        // Runs the pending measure and layout, which is when the column count may change.
        ShadowLooper.idleMainLooper();
        // Guards the premise that the column arithmetic in the tests works on exactly 1440 px of
        // width.
        assertEquals(1440, recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onPhoneFitsColumnsToScreenWidthAfterFirstLayout() {
        // Screen width 1080 px over 3 columns gives a target of 360 px: 4 columns of 1440 px fit it.
        final int[] before = new int[1];
        final ColumnGridLayoutManager layoutManager = layOut(before);
        assertEquals(3, before[0]);
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void onTabletKeepsGivenColumnCount() {
        // On a wide screen the count passed in, 3, survives the first layout.
        assertEquals(3, layOut(new int[1]).getSpanCount());
    }
}
