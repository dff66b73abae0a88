/*
 * Stand-in for the Android support library's LinearLayoutManager (not served by any registry
 * here): scrolls the RecyclerView stand-in to a row and tells which row is the first one wholly
 * in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View row = recyclerView.getRow(position);
                    if (row != null) {
                        recyclerView.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int position = 0; position < recyclerView.getRowCount(); position++) {
                View row = recyclerView.getRow(position);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return position;
                }
            }
        }
        return -1;
    }
}
