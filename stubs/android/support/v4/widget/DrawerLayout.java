// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry), built on a platform ViewGroup. Children without a
// horizontal layout_gravity fill the layout (the content); a child with layout_gravity
// start/left or end/right is a drawer, kept off screen and invisible until opened. Opening and
// closing take effect at once (no slide animation, no edge swipe); while a drawer is open the
// content is dimmed and a tap on it, or the back key, closes the drawer.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DrawerLayout extends ViewGroup {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int MIN_DRAWER_MARGIN = 64; // dp
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private final int mMinDrawerMargin;
    private final Paint mScrimPaint = new Paint();
    private final ArrayList<DrawerListener> mListeners = new ArrayList<>();
    private boolean mScrimTouched;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN * getResources().getDisplayMetrics().density
                + 0.5f);
        mScrimPaint.setColor(DEFAULT_SCRIM_COLOR);
        setFocusableInTouchMode(true);
    }

    // ---- listeners ----

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeDrawerListener(DrawerListener listener) {
        mListeners.remove(listener);
    }

    @Deprecated
    public void setDrawerListener(DrawerListener listener) {
        mListeners.clear();
        addDrawerListener(listener);
    }

    // ---- open / close ----

    public void openDrawer(int gravity) {
        openDrawer(gravity, true);
    }

    public void openDrawer(int gravity, boolean animate) {
        openDrawer(requireDrawer(gravity), animate);
    }

    public void openDrawer(View drawerView) {
        openDrawer(drawerView, true);
    }

    public void openDrawer(View drawerView, boolean animate) {
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        setDrawerOpen(drawerView, true);
    }

    public void closeDrawer(int gravity) {
        closeDrawer(gravity, true);
    }

    public void closeDrawer(int gravity, boolean animate) {
        closeDrawer(requireDrawer(gravity), animate);
    }

    public void closeDrawer(View drawerView) {
        closeDrawer(drawerView, true);
    }

    public void closeDrawer(View drawerView, boolean animate) {
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        setDrawerOpen(drawerView, false);
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child)) {
                setDrawerOpen(child, false);
            }
        }
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawerView = findDrawerWithGravity(drawerGravity);
        return drawerView != null && isDrawerOpen(drawerView);
    }

    public boolean isDrawerOpen(View drawer) {
        if (!isDrawerView(drawer)) {
            throw new IllegalArgumentException("View " + drawer + " is not a drawer");
        }
        return ((LayoutParams) drawer.getLayoutParams()).isOpen;
    }

    public boolean isDrawerVisible(int drawerGravity) {
        return isDrawerOpen(drawerGravity);
    }

    public boolean isDrawerVisible(View drawer) {
        return isDrawerOpen(drawer);
    }

    private void setDrawerOpen(View drawerView, boolean open) {
        LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
        if (lp.isOpen == open) {
            return;
        }
        lp.isOpen = open;
        drawerView.setVisibility(open ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
        for (DrawerListener l : new ArrayList<>(mListeners)) {
            l.onDrawerSlide(drawerView, open ? 1f : 0f);
        }
        for (DrawerListener l : new ArrayList<>(mListeners)) {
            if (open) {
                l.onDrawerOpened(drawerView);
            } else {
                l.onDrawerClosed(drawerView);
            }
        }
        for (DrawerListener l : new ArrayList<>(mListeners)) {
            l.onDrawerStateChanged(STATE_IDLE);
        }
        if (open) {
            drawerView.requestFocus();
        }
    }

    private View requireDrawer(int gravity) {
        View drawerView = findDrawerWithGravity(gravity);
        if (drawerView == null) {
            throw new IllegalArgumentException("No drawer view found with gravity "
                    + gravityToString(gravity));
        }
        return drawerView;
    }

    private static String gravityToString(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return "LEFT";
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return "RIGHT";
        }
        return Integer.toHexString(gravity);
    }

    private int absoluteHorizontalGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    View findDrawerWithGravity(int gravity) {
        final int wanted = absoluteHorizontalGravity(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && drawerGravityOf(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private int drawerGravityOf(View child) {
        return absoluteHorizontalGravity(((LayoutParams) child.getLayoutParams()).gravity);
    }

    boolean isDrawerView(View child) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) {
            return false;
        }
        int g = drawerGravityOf(child);
        return (g & Gravity.LEFT) != 0 || (g & Gravity.RIGHT) != 0;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && ((LayoutParams) child.getLayoutParams()).isOpen) {
                return child;
            }
        }
        return null;
    }

    // ---- measure / layout / draw ----

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child) && !((LayoutParams) child.getLayoutParams()).isOpen) {
            child.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        final int childWidthBase = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        final int childHeightBase = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (isDrawerView(child)) {
                final int drawerWidthSpec = getChildMeasureSpec(childWidthBase,
                        mMinDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width);
                final int drawerHeightSpec = getChildMeasureSpec(childHeightBase,
                        lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(drawerWidthSpec, drawerHeightSpec);
            } else {
                child.measure(
                        MeasureSpec.makeMeasureSpec(
                                Math.max(0, widthSize - lp.leftMargin - lp.rightMargin),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                Math.max(0, heightSize - lp.topMargin - lp.bottomMargin),
                                MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (isDrawerView(child)) {
                int childLeft;
                if (drawerGravityOf(child) == Gravity.LEFT) {
                    childLeft = lp.isOpen ? lp.leftMargin : -childWidth;
                } else {
                    childLeft = lp.isOpen ? width - childWidth - lp.rightMargin : width;
                }
                child.layout(childLeft, lp.topMargin, childLeft + childWidth,
                        lp.topMargin + childHeight);
                child.setVisibility(lp.isOpen ? VISIBLE : INVISIBLE);
            } else {
                child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + childWidth,
                        lp.topMargin + childHeight);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean result = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child) && findOpenDrawer() != null) {
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
                    mScrimPaint);
        }
        return result;
    }

    // ---- touch and keys ----

    private boolean isInOpenDrawer(float x, float y) {
        View drawer = findOpenDrawer();
        return drawer != null && x >= drawer.getLeft() && x < drawer.getRight()
                && y >= drawer.getTop() && y < drawer.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScrimTouched = findOpenDrawer() != null && !isInOpenDrawer(ev.getX(), ev.getY());
        }
        return mScrimTouched;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScrimTouched = findOpenDrawer() != null && !isInOpenDrawer(ev.getX(), ev.getY());
                return mScrimTouched;
            case MotionEvent.ACTION_UP:
                if (mScrimTouched && !isInOpenDrawer(ev.getX(), ev.getY())) {
                    closeDrawers();
                }
                mScrimTouched = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mScrimTouched = false;
                return true;
            default:
                return mScrimTouched;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && findOpenDrawer() != null) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final View openDrawer = findOpenDrawer();
            if (openDrawer != null) {
                closeDrawers();
            }
            return openDrawer != null;
        }
        return super.onKeyUp(keyCode, event);
    }

    // ---- layout params ----

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private static final int[] LAYOUT_ATTRS = new int[]{android.R.attr.layout_gravity};

        public int gravity = Gravity.NO_GRAVITY;
        boolean isOpen;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, LAYOUT_ATTRS);
            this.gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            this(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            this.gravity = source.gravity;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
