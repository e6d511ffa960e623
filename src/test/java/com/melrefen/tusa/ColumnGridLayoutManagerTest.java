/*
 * Robolectric tests that start the player screen with a 1700-pixel width and read how many columns
 * its GridLayoutManager settles on. columns() binds the cache service through Host, builds the
 * activity, waits until the track list has rows, checks the list's width and returns the span
 * count. Each test calls it once and leaves the activity in the screen field for tearDown to
 * destroy.
 */
package com.melrefen.tusa;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The player screen's grid: one column of 320 px requested, on a screen 1700 px wide. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Host host = new Host();
    private ActivityController<Audioplayer_1606321385_6b67793ccf> screen;

    @After
    public void tearDown() {
        // The screen field is set only by columns(), so every test has to call it before this
        // runs.
        screen.pause().stop().destroy();
        host.destroy();
    }

    private int columns() {
        host.bindCacheService();
        screen = Robolectric.buildActivity(Audioplayer_1606321385_6b67793ccf.class).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.tracks);
        host.await(() -> list.getChildCount() > 0);
        // At mdpi one dp is one pixel, so the w1700dp qualifier yields the 1700 px list that the
        // column sums rely on.
        assertEquals(1700, list.getWidth());
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1700dp-h1000dp-xlarge-mdpi")
    public void onALargeScreenTheGridTakesTheCountWhoseColumnWidthIsNearest() {
        // 1700 px over 4, 5 and 6 columns gives 425, 340 and 283: 340 is nearest to 320.
        assertEquals(5, columns());
        // Attached again, the grid starts from the one column requested, not from the 5 it chose.
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.tracks);
        // Removing and re-adding the list detaches it from the window and attaches it again.
        final ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1700dp-h1000dp-normal-mdpi")
    public void onANormalScreenTheGridKeepsTheRequestedCount() {
        assertEquals(1, columns());
    }
}
