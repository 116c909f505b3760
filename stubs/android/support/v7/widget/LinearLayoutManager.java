// Stands in for the Android support library class android.support.v7.widget.LinearLayoutManager
// (no registry here serves it): scrolls its RecyclerView (a framework LinearLayout) with View.scrollTo.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(final Context context) {
    }

    /** Brings the row to the top, at the next layout if the rows are not laid out yet. */
    public void scrollToPosition(final int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    void onLayout() {
        final int count = recyclerView.getChildCount();
        if (pendingPosition >= 0 && pendingPosition < count) {
            final int end = recyclerView.getChildAt(count - 1).getBottom() - recyclerView.getHeight();
            recyclerView.scrollTo(0, Math.max(0, Math.min(recyclerView.getChildAt(pendingPosition).getTop(), end)));
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }

    /** The first row whose top is in view, NO_POSITION when there are no rows. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            // Only the row's top is checked here, whereas the real class also needs its bottom in
            // view.
            if (child.getTop() >= recyclerView.getScrollY()) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
