// Stand-in for the Android Support Library (design) class of the same name (the support library
// is not served by any reachable registry), built on a horizontal platform LinearLayout:
// setupWithViewPager makes one equally wide text tab per page of the pager's adapter, with an
// indicator line under the selected tab; the selected tab follows the pager's current page and a
// tap on a tab shows its page.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends LinearLayout {
    private View mSelectedTab;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabMinHeight;
    private final int mTabPadding;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (2 * density + 0.5f);
        mTabMinHeight = (int) (48 * density + 0.5f);
        mTabPadding = (int) (12 * density + 0.5f);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mIndicatorPaint.setColor(a.getColor(0, 0xFFFF4081));
        a.recycle();
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        // A null pager throws here, while the design library's setupWithViewPager accepts null. No
        // adapter observer is kept, and a second call appends tabs instead of replacing them,
        // unlike the library.
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setAllCaps(true);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setMinHeight(mTabMinHeight);
            view.setPadding(mTabPadding, 0, mTabPadding, 0);
            view.setClickable(true);
            view.setFocusable(true);
            view.setAlpha(0.7f);
            view.setText(adapter.getPageTitle(i));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void selectTab(int position) {
        if (mSelectedTab != null) {
            mSelectedTab.setSelected(false);
            mSelectedTab.setAlpha(0.7f);
        }
        mSelectedTab = getChildAt(position);
        mSelectedTab.setSelected(true);
        mSelectedTab.setAlpha(1f);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSelectedTab != null) {
            View v = mSelectedTab;
            canvas.drawRect(v.getLeft(), getHeight() - mIndicatorHeight, v.getRight(), getHeight(),
                    mIndicatorPaint);
        }
    }
}
