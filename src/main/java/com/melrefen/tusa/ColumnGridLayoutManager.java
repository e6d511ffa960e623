package com.melrefen.tusa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts the number of columns to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep its RecyclerView alive. The reference is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;//span count last requested through setSpanCount
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count to use for the given requested column count.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            return columnCount;
        }

        if (recyclerView.getWidth() == 0)//not laid out yet; recompute once the layout is done
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // The target width is the grid width split over the requested columns. Example: a grid
            // of 1200 with 3 columns gives 400. A RecyclerView 1700 wide then gives 566 at 3
            // columns (diff 166), 425 at 4 (diff 25) and 340 at 5 (diff 60), so 4 is returned.
            final int targetColumnWidth = DisplayUtils.getGridWidth(context) / columnCount;
            int requestedColumnCount = columnCount;
            int lastWidthDifference;
            int widthDifference = Integer.MAX_VALUE;
            int lastRequestedColumnCount = Integer.MAX_VALUE;
            // Only counts at or above columnCount are tried, so the result never drops below it.
            // columnCount must be at least 1.
            for (int i = 0; i < 10 - 1; i++) {//try up to 9 column counts, starting at the requested one
                final int tempRequestedColumnCount = columnCount + i;
                final int maxTempColumnWidth = recyclerViewWidth / tempRequestedColumnCount;
                lastWidthDifference = widthDifference;
                widthDifference = Math.abs(maxTempColumnWidth - targetColumnWidth);
                if (widthDifference < lastWidthDifference) {
                    requestedColumnCount = tempRequestedColumnCount;
                    lastRequestedColumnCount = requestedColumnCount;
                } else if (widthDifference > lastWidthDifference){//the difference grows again, so the best count was found
                    return lastRequestedColumnCount;
                }
            }
            // Reached when the difference never grows again within the tries, giving at most
            // columnCount + 8.
            return requestedColumnCount;
        } else {
            // Screens that are not large keep the requested count.
            recyclerView.getWidth();
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        // Later recomputations start from this value; a count chosen by computeSpanCount is set
        // through super.setSpanCount, so it never becomes the next request.
        this.columnCount = columnCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // The listener removes itself first so it runs only once. Before API 16 the older
            // method name is the only one available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
