// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): tells its RecyclerView to place the items in rows of
// spanCount equally wide cells, scrolling vertically.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Unlike the library, a spanCount below 1 does not throw.
        mSpanCount = spanCount;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    @Override
    int getLayoutSpanCount() {
        return mSpanCount;
    }
}
