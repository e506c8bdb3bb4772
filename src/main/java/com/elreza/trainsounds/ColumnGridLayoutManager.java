/*
 * Grid layout manager that chooses its column count from the width of the attached RecyclerView.
 * On attach it computes a count; if the view has no width yet, a one-shot global layout listener
 * repeats the calculation after layout. Phones use the count given to the constructor, while
 * tablets may get more columns, sized close to a target width.
 */
package com.elreza.trainsounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; reset on detach, after which
     * calculateSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * Fixed starting point for each calculation, so recalculating never builds on an earlier
     * result.
     */
    private final int defaultSpanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before resizing, so each registration fires once;
                // releases before Jelly Bean only offer the older method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                        .setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Each calculation starts from the count given to the constructor. Phones keep the default.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return defaultSpanCount;
        }
        int rvWidth = rv.getWidth();
        if (rvWidth == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            return defaultSpanCount;
        }
        Context context = rv.getContext();
        if (ScreenUtils.isTablet(context)) {
            final int minSpanCount = defaultSpanCount;
            final int maxSpanCount = minSpanCount + 9;
            // Target width is the screen width split into the default number of columns. Example:
            // default 2 and screen 1200 give a target of 600; for a view 1000 wide, 2 spans give
            // 500 (distance 100) and 3 give 333 (distance 267), the distance grew, the loop breaks
            // and 2 is chosen.
            int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            // Holds the smallest distance found so far, not a width.
            int columnWidth = Integer.MAX_VALUE;
            int prevDistance = Integer.MAX_VALUE;
            int selectedSpanCount = defaultSpanCount;
            // Tries at most nine counts, from the default through the default plus eight.
            for (int spanCount = minSpanCount; spanCount < maxSpanCount; ++spanCount) {
                int newColumnWidth = rvWidth / spanCount;
                int distance = Math.abs(newColumnWidth - desiredColumnWidth);
                if (distance < columnWidth) {
                    selectedSpanCount = spanCount;
                    columnWidth = distance;
                } else if (distance > prevDistance) {
                    // If distance between tried span count is increasing, no longer optimal;
                    // so return
                    break;
                }
                prevDistance = distance;
            }
            return selectedSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count last applied.
        this.spanCount = spanCount;
    }
}
