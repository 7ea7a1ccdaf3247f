// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): tells its RecyclerView to place the items in rows of
// spanCount equally wide cells, scrolling vertically.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends LinearLayoutManager {
    private int mSpanCount = 1;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    /** Used for app:layoutManager; reads app:spanCount. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context);
        String span = RecyclerView.attributeValue(attrs, "spanCount");
        int spanCount = 1;
        if (span != null) {
            try {
                spanCount = Integer.parseInt(span.trim());
            } catch (NumberFormatException ignored) {
                spanCount = 1;
            }
        }
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanCount(int spanCount) {
        if (spanCount == mSpanCount) {
            return;
        }
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided "
                    + spanCount);
        }
        mSpanCount = spanCount;
        requestLayout();
    }

    @Override
    int getLayoutSpanCount() {
        return mSpanCount;
    }

    @Override
    public void setOrientation(int orientation) {
        if (orientation != VERTICAL) {
            throw new IllegalArgumentException("This GridLayoutManager lays out vertical grids only");
        }
        super.setOrientation(orientation);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }
}
