// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry): tells its RecyclerView to stack all items in one vertical
// list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Used for app:layoutManager. */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
    }
}
