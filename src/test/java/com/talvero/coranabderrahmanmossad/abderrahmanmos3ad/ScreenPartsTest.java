/*
 * Lays out ColumnGridLayoutManager grids in a bare activity under two screen configurations of the
 * same 1200dp width, one large and one normal, and reads the column count each settles on. A
 * CustomCheckboxPreference is bound through the support library's preference adapter to check how
 * its title line is set up.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The grid of the player screen and the checkbox preference.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /**
     * A grid of the given requested count, laid out 1800 pixels wide in a new activity.
     */
    private static RecyclerView laidOutGrid(int requested) {
        // setup takes the activity through create, start and resume, so content set on it can be
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, requested));
        // At mdpi a dp is a pixel, so the 1200dp screen is 1200 pixels wide while the grid is
        // 1800.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1800, 100));
        // Idling lets queued main-thread work run, so the count is read after layout.
        TestSystem.idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        // The cast is needed because getLayoutManager returns the general LayoutManager type.
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void onALargeScreenTheGridTakesTheColumnWidthNearestTheScreensShare() {
        // The screen's share of each of 2 columns is 600 pixels: 3 columns of the 1800 are that wide.
        RecyclerView recyclerView = laidOutGrid(2);
        assertEquals(3, spanCount(recyclerView));

        // Attached again, it starts once more from the requested 2, not from the 3 it took.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and adding back detaches and reattaches the grid at the same 1800-pixel size.
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new FrameLayout.LayoutParams(1800, 100));
        TestSystem.idle();
        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
    public void elsewhereTheGridKeepsTheRequestedCount() {
        // A normal screen of the same width keeps 2 columns even though the grid is 1800 pixels
        // wide.
        assertEquals(2, spanCount(laidOutGrid(2)));
    }

    @Test
    public void theCheckboxPreferenceTitleWrapsOverSeveralLines() {
        // The preference theme overlay supplies the theme attributes that the support preference
        // layouts are inflated with.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title too long for one line of the preference list");
        // The adapter lists the screen's preferences, so the preference has to be added before the
        // adapter is built.
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Item 0's view type picks the checkbox preference's layout, and binding writes its title
        // into it.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals("A title too long for one line of the preference list", title.getText().toString());
        // Wrapping means the title is neither single-line nor capped at one line.
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
