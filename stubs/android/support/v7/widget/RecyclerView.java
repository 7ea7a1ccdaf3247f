// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry), built on a platform ViewGroup. Unlike the real one it does
// not recycle: at layout time every adapter item gets a ViewHolder, is bound and stays a child,
// in adapter order. The items stand in one vertical list (LinearLayoutManager) or in rows of
// spanCount equal cells (GridLayoutManager); the view scrolls them vertically by touch (drag and
// fling). notifyDataSetChanged rebinds everything at the next layout.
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

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mDataDirty;

    private int mScrollOffset;
    private int mContentSize;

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

    /** Reads app:layoutManager (a full class name) as the real one does. */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setScrollContainer(true);
        setFocusableInTouchMode(true);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("layoutManager".equals(attrs.getAttributeName(i))) {
                String className = attrs.getAttributeValue(i);
                try {
                    setLayoutManager((LayoutManager) context.getClassLoader().loadClass(className)
                            .getConstructor(Context.class, AttributeSet.class, int.class, int.class)
                            .newInstance(context, attrs, 0, 0));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to create LayoutManager " + className, e);
                }
            }
        }
    }

    // ---- configuration ----

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        mScrollOffset = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerViews.remove(this);
        }
        for (ViewHolder holder : mHolders) {
            dropHolder(holder);
        }
        mHolders.clear();
        removeAllViews();
        mScrollOffset = 0;
        mAdapter = adapter;
        adapter.mRecyclerViews.add(this);
        dataSetChanged();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    void dataSetChanged() {
        mDataDirty = true;
        requestLayout();
        invalidate();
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
        return holder != null ? holder.mPosition : NO_POSITION;
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (mDataDirty || position < 0 || position >= mHolders.size()) {
            return null;
        }
        return mHolders.get(position);
    }

    private void dropHolder(ViewHolder holder) {
        holder.mOwnerRecyclerView = null;
        holder.mPosition = NO_POSITION;
    }

    /** One holder per item, its view a child in adapter order, all bound anew. */
    @SuppressWarnings("unchecked")
    private void rebuildHolders() {
        mDataDirty = false;
        final int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        while (mHolders.size() > count) {
            ViewHolder holder = mHolders.remove(mHolders.size() - 1);
            dropHolder(holder);
            removeViewInLayout(holder.itemView);
        }
        while (mHolders.size() < count) {
            ViewHolder holder = mAdapter.onCreateViewHolder(this, 0);
            holder.mOwnerRecyclerView = this;
            addViewInLayout(holder.itemView, mHolders.size(), holder.itemView.getLayoutParams(), true);
            mHolders.add(holder);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = mHolders.get(i);
            holder.mPosition = i;
            mAdapter.onBindViewHolder(holder, i);
        }
    }

    // ---- measure and layout ----

    private int spanCount() {
        return mLayout == null ? 1 : Math.max(1, mLayout.getLayoutSpanCount());
    }

    /** LayoutManager.getChildMeasureSpec of the real library. */
    private static int childMeasureSpec(int parentSize, int parentMode, int padding,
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

    private static int height(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getVisibility() == GONE ? 0
                : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mDataDirty) {
            rebuildHolders();
        }
        final int span = spanCount();
        final int wMode = MeasureSpec.getMode(widthSpec);
        final int wSize = MeasureSpec.getSize(widthSpec);
        final int hMode = MeasureSpec.getMode(heightSpec);
        final int hSize = MeasureSpec.getSize(heightSpec);
        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();
        final int widthAvail = Math.max(0, wSize - padH);

        int content = 0;
        int maxWidth = 0;
        int rowHeight = 0;
        final int count = mHolders.size();
        for (int i = 0; i < count; i++) {
            View child = mHolders.get(i).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int column = i % span;
            if (child.getVisibility() != GONE) {
                int cellWidth = span > 1 ? cellStart(column + 1, widthAvail, span)
                        - cellStart(column, widthAvail, span) : widthAvail;
                child.measure(childMeasureSpec(cellWidth, span > 1 ? MeasureSpec.EXACTLY : wMode,
                                lp.leftMargin + lp.rightMargin, lp.width, false),
                        childMeasureSpec(Math.max(0, hSize - padV), hMode,
                                lp.topMargin + lp.bottomMargin, lp.height, true));
                maxWidth = Math.max(maxWidth,
                        child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            }
            rowHeight = Math.max(rowHeight, height(child));
            if (column == span - 1 || i == count - 1) {
                content += rowHeight;
                rowHeight = 0;
            }
        }
        mContentSize = content;

        int measuredHeight;
        if (hMode == MeasureSpec.EXACTLY) {
            measuredHeight = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(content + padV, hSize);
        } else {
            measuredHeight = content + padV;
        }
        int measuredWidth;
        if (wMode == MeasureSpec.EXACTLY || (span > 1 && wMode == MeasureSpec.AT_MOST)) {
            measuredWidth = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(maxWidth + padH, wSize);
        } else {
            measuredWidth = maxWidth + padH;
        }
        setMeasuredDimension(Math.max(measuredWidth, getSuggestedMinimumWidth()),
                Math.max(measuredHeight, getSuggestedMinimumHeight()));
    }

    private static int cellStart(int column, int total, int span) {
        return (int) ((long) column * total / span);
    }

    private int viewportLength() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int maxScrollOffset() {
        return Math.max(0, mContentSize - viewportLength());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));
        final int span = spanCount();
        final int widthAvail = getWidth() - getPaddingLeft() - getPaddingRight();
        final int count = mHolders.size();
        int rowTop = 0;
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = mHolders.get(i).itemView;
            int column = i % span;
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = getPaddingLeft() + cellStart(column, widthAvail, span) + lp.leftMargin;
                int top = getPaddingTop() + rowTop - mScrollOffset + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());
            }
            rowHeight = Math.max(rowHeight, height(child));
            if (column == span - 1 || i == count - 1) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
        }
    }

    // ---- scrolling ----

    /** Moves the children by delta pixels; returns the pixels consumed. */
    private int scrollByInternal(int delta) {
        int target = Math.max(0, Math.min(mScrollOffset + delta, maxScrollOffset()));
        int consumed = target - mScrollOffset;
        if (consumed == 0) {
            return 0;
        }
        mScrollOffset = target;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(-consumed);
        }
        awakenScrollBars();
        invalidate();
        return consumed;
    }

    @Override
    public void computeScroll() {
        if (mScrollState == SCROLL_STATE_SETTLING && mScroller.computeScrollOffset()) {
            scrollByInternal(mScroller.getCurrY() - mScrollOffset);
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
        return mContentSize;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mScrollOffset;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return viewportLength();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (maxScrollOffset() <= 0) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = e.getPointerId(0);
                mInitialTouch = mLastTouch = e.getY(0);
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
                float pos = e.getY(index);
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
        if (maxScrollOffset() <= 0) {
            return false;
        }
        trackVelocity(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = e.getPointerId(0);
                mInitialTouch = mLastTouch = e.getY(0);
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation();
                    startDragging();
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return true;
                }
                float pos = e.getY(index);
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
                    float velocity = mVelocityTracker.getYVelocity(mActivePointerId);
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScrollState = SCROLL_STATE_SETTLING;
                        mScroller.fling(0, mScrollOffset, 0, (int) -velocity, 0, 0, 0,
                                maxScrollOffset());
                        postInvalidateOnAnimation();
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

    /** Items inflated with this view as parent keep their margins. */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    // ---- nested types ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) {
                rv.dataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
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
    }

    public abstract static class LayoutManager {
        int getLayoutSpanCount() {
            return 1;
        }

        public int getDecoratedTop(View child) {
            return child.getTop();
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom();
        }

        public int getDecoratedMeasuredHeight(View child) {
            return child.getMeasuredHeight();
        }
    }
}
