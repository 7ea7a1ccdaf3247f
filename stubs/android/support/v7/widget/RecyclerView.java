// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry), built on a platform ViewGroup. Unlike the real one it does
// not recycle: at layout time every adapter item gets a ViewHolder, is bound and stays a child,
// in adapter order. The LayoutManager places the children in a list (LinearLayoutManager,
// vertical or horizontal) or in rows of spanCount equal cells (GridLayoutManager); the view
// scrolls its children along that axis by touch (drag and fling) and scrollToPosition.
// notifyDataSetChanged rebinds everything at the next layout; the item-range notifications
// update the children at once.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final RecyclerViewDataObserver mObserver = new RecyclerViewDataObserver();
    private boolean mDataDirty;
    private boolean mBinding;
    private boolean mHasFixedSize;

    private int mScrollOffset;
    private int mContentSize;
    private int mPendingScrollPosition = NO_POSITION;
    private boolean mLaidOut;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private int mScrollState = SCROLL_STATE_IDLE;
    private int mActivePointerId = -1;
    private float mInitialTouch;
    private float mLastTouch;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setScrollContainer(true);
        setFocusableInTouchMode(true);
        if (attrs != null) {
            LayoutManager fromXml = createLayoutManagerFromXml(context, attrs, defStyle);
            if (fromXml != null) {
                setLayoutManager(fromXml);
            }
        }
    }

    /** Reads app:layoutManager (a class name, short or full) as the real one does. */
    private LayoutManager createLayoutManagerFromXml(Context context, AttributeSet attrs,
                                                     int defStyle) {
        String className = attributeValue(attrs, "layoutManager");
        if (className == null) {
            return null;
        }
        className = className.trim();
        if (className.isEmpty()) {
            return null;
        }
        if (className.charAt(0) == '.') {
            className = context.getPackageName() + className;
        } else if (!className.contains(".")) {
            className = RecyclerView.class.getPackage().getName() + '.' + className;
        }
        try {
            Class<? extends LayoutManager> clazz =
                    context.getClassLoader().loadClass(className).asSubclass(LayoutManager.class);
            try {
                return clazz.getConstructor(Context.class, AttributeSet.class, int.class, int.class)
                        .newInstance(context, attrs, defStyle, 0);
            } catch (NoSuchMethodException e) {
                return clazz.getConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IllegalStateException(attrs.getPositionDescription()
                    + ": Unable to create LayoutManager " + className, e);
        }
    }

    /** The value of an attribute by name, whatever its namespace (app:/res-auto). */
    static String attributeValue(AttributeSet attrs, String name) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    // ---- configuration ----

    public void setHasFixedSize(boolean hasFixedSize) {
        mHasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return mHasFixedSize;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) {
            return;
        }
        if (layout != null && layout.mRecyclerView != null && layout.mRecyclerView != this) {
            throw new IllegalArgumentException("LayoutManager " + layout
                    + " is already attached to a RecyclerView: " + layout.mRecyclerView);
        }
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        mScrollOffset = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        for (ViewHolder holder : mHolders) {
            dropHolder(holder);
        }
        mHolders.clear();
        removeAllViews();
        mScrollOffset = 0;
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        mDataDirty = true;
        requestLayout();
        invalidate();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    private LayoutManager ensureLayoutManager() {
        if (mLayout == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
        return mLayout;
    }

    // ---- holders ----

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getLayoutPosition() : NO_POSITION;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (mDataDirty || position < 0 || position >= mHolders.size()) {
            return null;
        }
        return mHolders.get(position);
    }

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int viewType) {
        ViewHolder holder = mAdapter.createViewHolder(this, viewType);
        if (holder.itemView.getParent() != null) {
            throw new IllegalStateException("ViewHolder views must not be attached when"
                    + " created. Ensure that you are not passing 'true' to the attachToRoot"
                    + " parameter of LayoutInflater.inflate(..., boolean attachToRoot)");
        }
        holder.mOwnerRecyclerView = this;
        return holder;
    }

    @SuppressWarnings("unchecked")
    private void bindHolder(ViewHolder holder, int position) {
        holder.mOwnerRecyclerView = this;
        mBinding = true;
        try {
            mAdapter.bindViewHolder(holder, position);
        } finally {
            mBinding = false;
        }
    }

    private void dropHolder(ViewHolder holder) {
        holder.mOwnerRecyclerView = null;
        holder.mPosition = NO_POSITION;
    }

    private void renumber() {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.get(i).mPosition = i;
        }
    }

    /** Makes the children exactly the holders' item views, in adapter order. */
    private void syncChildren() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getChildViewHolder(child) == null) {
                removeViewInLayout(child);
            }
        }
        for (int i = 0; i < mHolders.size(); i++) {
            View itemView = mHolders.get(i).itemView;
            if (i < getChildCount() && getChildAt(i) == itemView) {
                continue;
            }
            if (itemView.getParent() == this) {
                removeViewInLayout(itemView);
            }
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(lp)) {
                lp = generateLayoutParams(lp);
            }
            addViewInLayout(itemView, i, lp, true);
        }
    }

    private void rebuildHolders() {
        mDataDirty = false;
        final int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        ArrayList<ViewHolder> old = new ArrayList<>(mHolders);
        mHolders.clear();
        for (int i = 0; i < count; i++) {
            final int type = mAdapter.getItemViewType(i);
            ViewHolder holder = null;
            if (i < old.size() && old.get(i).mItemViewType == type) {
                holder = old.get(i);
                old.set(i, null);
            }
            if (holder == null) {
                holder = createHolder(type);
            }
            mHolders.add(holder);
            holder.mPosition = i;
        }
        for (ViewHolder holder : old) {
            if (holder != null) {
                dropHolder(holder);
            }
        }
        syncChildren();
        for (int i = 0; i < count; i++) {
            bindHolder(mHolders.get(i), i);
        }
    }

    private void checkNotBinding() {
        if (mBinding) {
            throw new IllegalStateException("Cannot call this method while RecyclerView is"
                    + " computing a layout or scrolling " + this);
        }
    }

    private boolean consistent() {
        return mAdapter != null && mHolders.size() == mAdapter.getItemCount();
    }

    private void afterItemUpdate() {
        if (!consistent()) {
            mDataDirty = true;
        }
        requestLayout();
        invalidate();
    }

    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            checkNotBinding();
            mDataDirty = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkNotBinding();
            if (mDataDirty) {
                return;
            }
            for (int p = positionStart; p < positionStart + itemCount; p++) {
                if (p < 0 || p >= mHolders.size() || p >= mAdapter.getItemCount()) {
                    mDataDirty = true;
                    break;
                }
                ViewHolder holder = mHolders.get(p);
                int type = mAdapter.getItemViewType(p);
                if (holder.mItemViewType != type) {
                    dropHolder(holder);
                    holder = createHolder(type);
                    mHolders.set(p, holder);
                    holder.mPosition = p;
                    syncChildren();
                }
                bindHolder(holder, p);
            }
            afterItemUpdate();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkNotBinding();
            if (mDataDirty) {
                return;
            }
            if (positionStart < 0 || positionStart > mHolders.size()
                    || positionStart + itemCount > mAdapter.getItemCount()) {
                mDataDirty = true;
                afterItemUpdate();
                return;
            }
            ArrayList<ViewHolder> created = new ArrayList<>();
            for (int k = 0; k < itemCount; k++) {
                ViewHolder holder = createHolder(mAdapter.getItemViewType(positionStart + k));
                mHolders.add(positionStart + k, holder);
                created.add(holder);
            }
            renumber();
            syncChildren();
            for (ViewHolder holder : created) {
                bindHolder(holder, holder.mPosition);
            }
            afterItemUpdate();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkNotBinding();
            if (mDataDirty) {
                return;
            }
            if (positionStart < 0 || positionStart + itemCount > mHolders.size()) {
                mDataDirty = true;
                afterItemUpdate();
                return;
            }
            for (int k = 0; k < itemCount; k++) {
                dropHolder(mHolders.remove(positionStart));
            }
            renumber();
            syncChildren();
            afterItemUpdate();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkNotBinding();
            if (mDataDirty) {
                return;
            }
            if (fromPosition < 0 || fromPosition >= mHolders.size()
                    || toPosition < 0 || toPosition >= mHolders.size()) {
                mDataDirty = true;
                afterItemUpdate();
                return;
            }
            ViewHolder holder = mHolders.remove(fromPosition);
            mHolders.add(toPosition, holder);
            renumber();
            syncChildren();
            afterItemUpdate();
        }
    }

    // ---- measure and layout ----

    private boolean isVerticalLayout() {
        return mLayout == null || mLayout.isVerticalLayout();
    }

    private int spanCount() {
        return mLayout == null ? 1 : Math.max(1, mLayout.getLayoutSpanCount());
    }

    /** LayoutManager.getChildMeasureSpec of the real library. */
    static int childMeasureSpec(int parentSize, int parentMode, int padding,
                                int childDimension, boolean canScroll) {
        int size = Math.max(0, parentSize - padding);
        int resultSize = 0;
        int resultMode = 0;
        if (canScroll) {
            if (childDimension >= 0) {
                resultSize = childDimension;
                resultMode = MeasureSpec.EXACTLY;
            } else if (childDimension == LayoutParams.MATCH_PARENT) {
                if (parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY) {
                    resultSize = size;
                    resultMode = parentMode;
                } else {
                    resultSize = 0;
                    resultMode = MeasureSpec.UNSPECIFIED;
                }
            } else if (childDimension == LayoutParams.WRAP_CONTENT) {
                resultSize = 0;
                resultMode = MeasureSpec.UNSPECIFIED;
            }
        } else {
            if (childDimension >= 0) {
                resultSize = childDimension;
                resultMode = MeasureSpec.EXACTLY;
            } else if (childDimension == LayoutParams.MATCH_PARENT) {
                resultSize = size;
                resultMode = parentMode;
            } else if (childDimension == LayoutParams.WRAP_CONTENT) {
                resultSize = size;
                if (parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY) {
                    resultMode = MeasureSpec.AT_MOST;
                } else {
                    resultMode = MeasureSpec.UNSPECIFIED;
                }
            }
        }
        return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
    }

    private static int mainLength(View child, boolean vertical) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return vertical ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int crossLength(View child, boolean vertical) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return vertical ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ensureLayoutManager();
        if (mDataDirty) {
            rebuildHolders();
        }
        final boolean vertical = isVerticalLayout();
        final int span = vertical ? spanCount() : 1;
        final int wMode = MeasureSpec.getMode(widthSpec);
        final int wSize = MeasureSpec.getSize(widthSpec);
        final int hMode = MeasureSpec.getMode(heightSpec);
        final int hSize = MeasureSpec.getSize(heightSpec);
        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();

        final int crossMode = vertical ? wMode : hMode;
        final int crossSize = vertical ? wSize : hSize;
        final int crossPad = vertical ? padH : padV;
        final int mainMode = vertical ? hMode : wMode;
        final int mainSize = vertical ? hSize : wSize;
        final int mainPad = vertical ? padV : padH;
        final int crossAvail = Math.max(0, crossSize - crossPad);

        int content = 0;
        int maxCross = 0;
        int rowLength = 0;
        final int count = mHolders.size();
        for (int i = 0; i < count; i++) {
            View child = mHolders.get(i).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int column = i % span;
            int crossParentSize;
            int crossParentMode;
            if (span > 1) {
                crossParentSize = cellStart(column + 1, crossAvail, span)
                        - cellStart(column, crossAvail, span);
                crossParentMode = MeasureSpec.EXACTLY;
            } else {
                crossParentSize = crossAvail;
                crossParentMode = crossMode;
            }
            int crossMargins = vertical ? lp.leftMargin + lp.rightMargin
                    : lp.topMargin + lp.bottomMargin;
            int mainMargins = vertical ? lp.topMargin + lp.bottomMargin
                    : lp.leftMargin + lp.rightMargin;
            int crossSpec = childMeasureSpec(crossParentSize, crossParentMode, crossMargins,
                    vertical ? lp.width : lp.height, false);
            int mainSpec = childMeasureSpec(Math.max(0, mainSize - mainPad), mainMode, mainMargins,
                    vertical ? lp.height : lp.width, true);
            if (child.getVisibility() != GONE) {
                if (vertical) {
                    child.measure(crossSpec, mainSpec);
                } else {
                    child.measure(mainSpec, crossSpec);
                }
            }
            int length = child.getVisibility() == GONE ? 0 : mainLength(child, vertical);
            maxCross = Math.max(maxCross,
                    child.getVisibility() == GONE ? 0 : crossLength(child, vertical));
            rowLength = Math.max(rowLength, length);
            if (column == span - 1 || i == count - 1) {
                content += rowLength;
                rowLength = 0;
            }
        }
        mContentSize = content;

        int measuredMain;
        if (mainMode == MeasureSpec.EXACTLY) {
            measuredMain = mainSize;
        } else if (mainMode == MeasureSpec.AT_MOST) {
            measuredMain = Math.min(content + mainPad, mainSize);
        } else {
            measuredMain = content + mainPad;
        }
        int measuredCross;
        if (crossMode == MeasureSpec.EXACTLY || (span > 1 && crossMode == MeasureSpec.AT_MOST)) {
            measuredCross = crossSize;
        } else if (crossMode == MeasureSpec.AT_MOST) {
            measuredCross = Math.min(maxCross + crossPad, crossSize);
        } else {
            measuredCross = maxCross + crossPad;
        }
        measuredMain = Math.max(measuredMain, vertical ? getSuggestedMinimumHeight()
                : getSuggestedMinimumWidth());
        measuredCross = Math.max(measuredCross, vertical ? getSuggestedMinimumWidth()
                : getSuggestedMinimumHeight());
        if (vertical) {
            setMeasuredDimension(measuredCross, measuredMain);
        } else {
            setMeasuredDimension(measuredMain, measuredCross);
        }
    }

    private static int cellStart(int column, int total, int span) {
        return (int) ((long) column * total / span);
    }

    private int viewportLength() {
        return isVerticalLayout() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int maxScrollOffset() {
        return Math.max(0, mContentSize - viewportLength());
    }

    /** Start of each item along the scroll axis, in content coordinates. */
    private int[] contentStarts() {
        final boolean vertical = isVerticalLayout();
        final int span = vertical ? spanCount() : 1;
        final int count = mHolders.size();
        final boolean reverse = mLayout != null && mLayout.isReverseLayout() && span == 1;
        int[] starts = new int[count];
        int pos = 0;
        int rowLength = 0;
        for (int k = 0; k < count; k++) {
            int i = reverse ? count - 1 - k : k;
            View child = mHolders.get(i).itemView;
            int column = k % span;
            starts[i] = pos;
            int length = child.getVisibility() == GONE ? 0 : mainLength(child, vertical);
            rowLength = Math.max(rowLength, length);
            if (column == span - 1 || k == count - 1) {
                pos += rowLength;
                rowLength = 0;
            }
        }
        return starts;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean vertical = isVerticalLayout();
        final int span = vertical ? spanCount() : 1;
        final boolean firstLayout = !mLaidOut;
        mLaidOut = true;
        if (firstLayout && mLayout != null && mLayout.isReverseLayout()) {
            mScrollOffset = maxScrollOffset();
        }
        if (mPendingScrollPosition != NO_POSITION) {
            int[] starts = contentStarts();
            if (mPendingScrollPosition < starts.length) {
                mScrollOffset = starts[mPendingScrollPosition];
            }
            mPendingScrollPosition = NO_POSITION;
        }
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));

        final int crossAvail = vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int[] starts = contentStarts();
        final boolean reverse = mLayout != null && mLayout.isReverseLayout() && span == 1;
        for (int i = 0; i < mHolders.size(); i++) {
            View child = mHolders.get(i).itemView;
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int column = (reverse ? mHolders.size() - 1 - i : i) % span;
            int cross = span > 1 ? cellStart(column, crossAvail, span) : 0;
            int main = starts[i] - mScrollOffset;
            int left;
            int top;
            if (vertical) {
                left = getPaddingLeft() + cross + lp.leftMargin;
                top = getPaddingTop() + main + lp.topMargin;
            } else {
                left = getPaddingLeft() + main + lp.leftMargin;
                top = getPaddingTop() + cross + lp.topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
    }

    // ---- scrolling ----

    public void scrollToPosition(int position) {
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
        } else {
            jumpToPosition(position);
        }
    }

    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    void jumpToPosition(int position) {
        stopScroll();
        if (mDataDirty || !mLaidOut || isLayoutRequested()) {
            mPendingScrollPosition = position;
            requestLayout();
            return;
        }
        int[] starts = contentStarts();
        if (position < 0 || position >= starts.length) {
            return;
        }
        scrollByInternal(starts[position] - mScrollOffset);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(isVerticalLayout() ? y : x);
    }

    /** Moves the children by delta pixels along the axis; returns the pixels consumed. */
    private int scrollByInternal(int delta) {
        int target = Math.max(0, Math.min(mScrollOffset + delta, maxScrollOffset()));
        int consumed = target - mScrollOffset;
        if (consumed == 0) {
            return 0;
        }
        mScrollOffset = target;
        final boolean vertical = isVerticalLayout();
        for (int i = 0; i < getChildCount(); i++) {
            if (vertical) {
                getChildAt(i).offsetTopAndBottom(-consumed);
            } else {
                getChildAt(i).offsetLeftAndRight(-consumed);
            }
        }
        onScrollChanged(vertical ? 0 : mScrollOffset, vertical ? mScrollOffset : 0,
                vertical ? 0 : mScrollOffset - consumed, vertical ? mScrollOffset - consumed : 0);
        awakenScrollBars();
        invalidate();
        return consumed;
    }

    public void stopScroll() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mScrollState = SCROLL_STATE_IDLE;
    }

    public int getScrollState() {
        return mScrollState;
    }

    @Override
    public void computeScroll() {
        if (mScrollState == SCROLL_STATE_SETTLING && mScroller.computeScrollOffset()) {
            int current = isVerticalLayout() ? mScroller.getCurrY() : mScroller.getCurrX();
            scrollByInternal(current - mScrollOffset);
            if (mScroller.isFinished()) {
                mScrollState = SCROLL_STATE_IDLE;
            } else {
                postInvalidateOnAnimation();
            }
        } else if (mScrollState == SCROLL_STATE_SETTLING) {
            mScrollState = SCROLL_STATE_IDLE;
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return isVerticalLayout() ? mContentSize : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return isVerticalLayout() ? mScrollOffset : 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return isVerticalLayout() ? viewportLength() : super.computeVerticalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return isVerticalLayout() ? super.computeHorizontalScrollRange() : mContentSize;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return isVerticalLayout() ? 0 : mScrollOffset;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return isVerticalLayout() ? super.computeHorizontalScrollExtent() : viewportLength();
    }

    private boolean canScrollContent() {
        return maxScrollOffset() > 0;
    }

    private float axisPosition(MotionEvent e, int index) {
        return isVerticalLayout() ? e.getY(index) : e.getX(index);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!canScrollContent()) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = e.getPointerId(0);
                mInitialTouch = mLastTouch = axisPosition(e, 0);
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation();
                    startDragging();
                } else {
                    mScrollState = SCROLL_STATE_IDLE;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                float pos = axisPosition(e, index);
                if (mScrollState != SCROLL_STATE_DRAGGING
                        && Math.abs(pos - mInitialTouch) > mTouchSlop) {
                    mLastTouch = pos;
                    startDragging();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    mScrollState = SCROLL_STATE_IDLE;
                }
                clearVelocityTracker();
                break;
            default:
                break;
        }
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScrollContent()) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = e.getPointerId(0);
                mInitialTouch = mLastTouch = axisPosition(e, 0);
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation();
                    startDragging();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = e.getActionIndex();
                mActivePointerId = e.getPointerId(index);
                mInitialTouch = mLastTouch = axisPosition(e, index);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return true;
                }
                float pos = axisPosition(e, index);
                if (mScrollState != SCROLL_STATE_DRAGGING
                        && Math.abs(pos - mInitialTouch) > mTouchSlop) {
                    mLastTouch = pos;
                    startDragging();
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    int delta = (int) (mLastTouch - pos);
                    if (delta != 0) {
                        scrollByInternal(delta);
                        mLastTouch -= delta;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (mScrollState == SCROLL_STATE_DRAGGING && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = isVerticalLayout()
                            ? mVelocityTracker.getYVelocity(mActivePointerId)
                            : mVelocityTracker.getXVelocity(mActivePointerId);
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        fling((int) -velocity);
                    } else {
                        mScrollState = SCROLL_STATE_IDLE;
                    }
                } else {
                    mScrollState = SCROLL_STATE_IDLE;
                }
                clearVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mScrollState = SCROLL_STATE_IDLE;
                clearVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    private void startDragging() {
        mScrollState = SCROLL_STATE_DRAGGING;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void fling(int velocity) {
        mScrollState = SCROLL_STATE_SETTLING;
        if (isVerticalLayout()) {
            mScroller.fling(0, mScrollOffset, 0, velocity, 0, 0, 0, maxScrollOffset());
        } else {
            mScroller.fling(mScrollOffset, 0, velocity, 0, 0, maxScrollOffset(), 0, 0);
        }
        postInvalidateOnAnimation();
    }

    private void trackVelocity(MotionEvent e) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(e);
    }

    private void clearVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // ---- layout params ----

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (mLayout != null) {
            return mLayout.generateDefaultLayoutParams();
        }
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((MarginLayoutParams) source);
        }
    }

    // ---- nested types ----

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            final VH holder = onCreateViewHolder(parent, viewType);
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            holder.mItemId = getItemId(position);
            onBindViewHolder(holder, position, Collections.<Object>emptyList());
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        private ArrayList<AdapterDataObserver> observers() {
            return new ArrayList<>(mObservers);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : observers()) {
                o.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver o : observers()) {
                o.onItemRangeChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            for (AdapterDataObserver o : observers()) {
                o.onItemRangeChanged(positionStart, itemCount, payload);
            }
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (AdapterDataObserver o : observers()) {
                o.onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            for (AdapterDataObserver o : observers()) {
                o.onItemRangeRemoved(positionStart, itemCount);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : observers()) {
                o.onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType = INVALID_TYPE;
        long mItemId = NO_ID;
        RecyclerView mOwnerRecyclerView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            if (mOwnerRecyclerView == null || mOwnerRecyclerView.mDataDirty) {
                return NO_POSITION;
            }
            return mPosition;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mItemId;
        }

        @Override
        public String toString() {
            return "ViewHolder{" + Integer.toHexString(hashCode()) + " position=" + mPosition
                    + " type=" + mItemViewType + "}";
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        public abstract LayoutParams generateDefaultLayoutParams();

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        boolean isVerticalLayout() {
            return true;
        }

        int getLayoutSpanCount() {
            return 1;
        }

        boolean isReverseLayout() {
            return false;
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
            return adapter != null ? adapter.getItemCount() : 0;
        }

        public View findViewByPosition(int position) {
            if (mRecyclerView == null) {
                return null;
            }
            ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
            return holder != null ? holder.itemView : null;
        }

        public void scrollToPosition(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.jumpToPosition(position);
            }
        }

        public int getDecoratedTop(View child) {
            return child.getTop();
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom();
        }

        public int getDecoratedLeft(View child) {
            return child.getLeft();
        }

        public int getDecoratedRight(View child) {
            return child.getRight();
        }

        public int getDecoratedMeasuredHeight(View child) {
            return child.getMeasuredHeight();
        }

        public int getDecoratedMeasuredWidth(View child) {
            return child.getMeasuredWidth();
        }
    }
}
