// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry). Pages from a PagerAdapter are laid out side by side and the
// pager scrolls to the current one, so only the current page shows. The current page and its
// neighbours exist; others are destroyed. Pages change through setCurrentItem (for example from a
// TabLayout); swiping is not handled.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPager extends ViewGroup {
    private static final int OFFSCREEN_PAGES = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    static class ItemInfo {
        Object object;
        int position;
    }

    private static final Comparator<ItemInfo> COMPARATOR = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo lhs, ItemInfo rhs) {
            return lhs.position - rhs.position;
        }
    };

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private boolean mPopulating;
    private final List<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        // Unlike the library, which accepts a null adapter and first destroys the old adapter's
        // pages, a null adapter throws here, and pages kept from an earlier adapter stay in the
        // item list.
        adapter.setViewPagerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                dataSetChanged();
            }
        });
        populate();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        // The library scrolls smoothly to the new page once the pager has been laid out; here the
        // scroll jumps at once.
        setCurrentItemInternal(item, false);
    }

    private void setCurrentItemInternal(int item, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean dispatchSelected = mCurItem != item;
        mCurItem = item;
        populate();
        scrollToCurrent();
        if (dispatchSelected) {
            // Only onPageSelected is ever sent; the library also reports onPageScrolled and
            // onPageScrollStateChanged, which this stub never calls.
            for (OnPageChangeListener l : new ArrayList<>(mOnPageChangeListeners)) {
                l.onPageSelected(item);
            }
        }
    }

    /** Pages whose adapter answers POSITION_NONE are destroyed and made anew. */
    void dataSetChanged() {
        boolean needPopulate = false;
        boolean isUpdating = false;
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            // Unlike the library, pages whose adapter reports a new position keep their old one
            // here; only POSITION_NONE is acted on.
            if (mAdapter.getItemPosition(ii.object) == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                i--;
                isUpdating = true;
                mAdapter.destroyItem(this, ii.position, ii.object);
                needPopulate = true;
            }
        }
        if (isUpdating) {
            mAdapter.finishUpdate(this);
        }
        if (needPopulate) {
            setCurrentItemInternal(mCurItem, true);
            requestLayout();
        }
    }

    void populate() {
        if (mAdapter == null || mPopulating) {
            return;
        }
        mPopulating = true;
        try {
            final int count = mAdapter.getCount();
            final int start = Math.max(0, mCurItem - OFFSCREEN_PAGES);
            final int end = Math.min(count - 1, mCurItem + OFFSCREEN_PAGES);
            for (int i = mItems.size() - 1; i >= 0; i--) {
                ItemInfo ii = mItems.get(i);
                if (ii.position < start || ii.position > end) {
                    mItems.remove(i);
                    mAdapter.destroyItem(this, ii.position, ii.object);
                }
            }
            for (int pos = start; pos <= end; pos++) {
                if (infoForPosition(pos) == null) {
                    ItemInfo ii = new ItemInfo();
                    ii.position = pos;
                    ii.object = mAdapter.instantiateItem(this, pos);
                    mItems.add(ii);
                }
            }
            Collections.sort(mItems, COMPARATOR);
            ItemInfo current = infoForPosition(mCurItem);
            mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
            mAdapter.finishUpdate(this);
        } finally {
            mPopulating = false;
        }
        requestLayout();
        invalidate();
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        if (mAdapter == null) {
            return null;
        }
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void scrollToCurrent() {
        int width = getClientWidth();
        if (width > 0) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = getDefaultSize(0, widthMeasureSpec);
        final int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int height;
        // The library measures a height of zero when the height is unbounded; the rule below is
        // this stub's own.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // Measured without a height bound: as tall as the current page.
            int pageHeight = 0;
            final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                child.measure(childWidthSpec, unspecified);
                ItemInfo ii = infoForChild(child);
                if (ii != null && ii.position == mCurItem) {
                    pageHeight = child.getMeasuredHeight();
                }
            }
            height = pageHeight + getPaddingTop() + getPaddingBottom();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
        final int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int clientWidth = getClientWidth();
        final int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = infoForChild(child);
            if (ii == null) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int left = getPaddingLeft() + ii.position * clientWidth;
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
        scrollToCurrent();
    }
}
