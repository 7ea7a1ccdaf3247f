// Stand-in for the Android Support Library class of the same name (the support library is not
// served by any reachable registry), built on a platform ViewGroup. Children without a
// horizontal layout_gravity fill the layout (the content); a child with layout_gravity
// start/left or end/right is a drawer, kept off screen and invisible until opened. Opening and
// closing take effect at once (no slide animation, no edge swipe); while a drawer is open the
// content is dimmed and a tap on it closes the drawer.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class DrawerLayout extends ViewGroup {
    private static final int MIN_DRAWER_MARGIN = 64; // dp
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    private final int mMinDrawerMargin;
    private final Paint mScrimPaint = new Paint();
    private boolean mScrimTouched;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN * getResources().getDisplayMetrics().density
                + 0.5f);
        mScrimPaint.setColor(DEFAULT_SCRIM_COLOR);
    }

    // ---- open / close ----

    public void openDrawer(int gravity) {
        // Where no drawer has that gravity, the library throws IllegalArgumentException; here
        // setDrawerOpen gets null and a NullPointerException follows, for closeDrawer too.
        setDrawerOpen(findDrawerWithGravity(gravity), true);
    }

    public void closeDrawer(int gravity) {
        setDrawerOpen(findDrawerWithGravity(gravity), false);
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
        return drawerView != null && ((LayoutParams) drawerView.getLayoutParams()).isOpen;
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
        // The library throws IllegalArgumentException unless both specs are EXACTLY; here any mode
        // is accepted and its size used as is.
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
                // Drawers always sit at their top margin here; the library also honours a vertical
                // layout_gravity such as bottom or center_vertical.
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

    // ---- touch ----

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

    // ---- layout params ----

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Only the XML constructor exists, and generateDefaultLayoutParams and the params checks
        // are not overridden as in the library, so a child added from code without these params
        // fails the casts to LayoutParams.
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
    }
}
