/*
 * Checks two view helpers under Robolectric. The first test checks that binding the checkbox
 * preference clears the single-line setting of the row's title. The other two check the grid
 * layout manager: it keeps its starting span count of 3 until the first global layout, then on a
 * wide screen fits the count to the list's measured width. spanCountAfterLayout builds a list of
 * the given width inside a root view and checks the count before layout. It then measures, lays
 * out and dispatches the global layout by hand, because Robolectric does not draw.
 */
package com.elreza.trainsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        // The title starts out single-line and carries the id the binding looks up, so the
        // assertion fails unless the bind finds this view and changes it.
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(app);
        row.addView(title);

        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }

    private static int spanCountAfterLayout(int width) {
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(recyclerView.getContext());
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached before any layout, so the count waits for the first global layout.
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(3, layoutManager.getSpanCount());
        // EXACTLY specs give the root, and through its layout params the list, exactly width by
        // 800 px; the mdpi qualifier in the configs makes one dp equal one pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, 800);
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletFitsTheSpanCountToTheWidthAfterLayout() {
        // Target column width 1200 / 3 = 400: a 1600 px list fits 4 columns best.
        assertEquals(4, spanCountAfterLayout(1600));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheDefaultSpanCount() {
        // The same 1600 px list on a 360dp-wide screen, where the test expects the count to stay
        // at 3.
        assertEquals(3, spanCountAfterLayout(1600));
    }
}
