/*
 * Grid layout manager for a RecyclerView that, on large screens, may use more columns than
 * requested, picking the count whose column width is closest to the width the requested count
 * gives on the full screen. The requested count is kept in this class, and the computed count is
 * only passed to the superclass. The count is computed again each time the manager is attached; if
 * the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout. The view is held by a weak reference that is cleared on detach.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Starts out empty, so computeSpanCount returns the requested count unchanged until the
     * manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The requested span count: the last value passed to setSpanCount(). The adjusted count goes
     * to the superclass only.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context,
            spanCount);
    }

    /**
     * Removes itself before recomputing, so each listener runs only once; if the width is still 0,
     * computeSpanCount registers a new one.
     */
    protected final class GlobalLayoutSpanUpdater
        implements ViewTreeObserver.OnGlobalLayoutListener {
        private final RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass directly, so the requested spanCount field is left as it is.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * The base is the requested span count, so each adjustment starts from it again. While the
     * width is still 0 the input is returned unchanged.
     */
    protected final int computeSpanCount(final int spanCount) {
        int result = spanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // The width is not known yet: compute the span count again
                // once the recycler view has been laid out.
                ViewTreeObserver treeObserver = recyclerView.getViewTreeObserver();
                treeObserver.addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    // Try up to 9 more columns and keep the count whose column width
                    // is closest to the target width.
                    final int width = recyclerView.getWidth();
                    // Example: screen width 1200 and spanCount 3 give a target of 400; for a view
                    // 1600 wide, 3 columns are 533 wide (delta 133) and 4 are 400 (delta 0, best),
                    // while 5 are 320 (delta 80), which is larger than the previous delta, so the
                    // loop stops and the result is 4.
                    final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int computedSpanCount = spanCount;
                    // The loop stops at the first count whose delta is larger than the previous
                    // one, since more columns only make each column narrower.
                    int prevDelta = Integer.MAX_VALUE;
                    int j = 0;
                    while (j < 9) {
                        final int columns = spanCount + j;
                        final int computedChildWidth = width / columns;
                        final int delta = Math.abs(computedChildWidth - targetColumnWidth);
                        if (delta < bestDelta) {
                            computedSpanCount = columns;
                            bestDelta = delta;
                        } else if (delta > prevDelta) {
                            break;
                        }
                        j++;
                        prevDelta = delta;
                    }
                    result = computedSpanCount;
                } else {
                    // On other screens the requested count is used as is.
                    result = spanCount;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputes from the requested count now that the view is known.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Dropping the view means a later computeSpanCount call leaves the count unchanged until
        // the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
