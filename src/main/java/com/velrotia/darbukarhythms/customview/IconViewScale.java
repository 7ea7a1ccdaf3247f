/*
 * Draws a ruler of countNotes equal cells across the padded width: a short grey tick at each cell
 * centre and, where a new beat begins, a taller, thicker, darker tick labelled with the beat
 * number counted from 1. setRhythm stores the beat count (sizeCount) and the step count
 * (countNotes) and asks for a redraw. onMeasure asks for 16 dp per step, with at least 8 steps, by
 * 20 dp high. onDraw works out each step's beat with beatOf, using integer division.
 */
package com.velrotia.darbukarhythms.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Beat ruler over the instrument lines: a tick per step, a longer one with the beat number where
 * a beat starts. Steps sit at the same places as IconViewRhythm's marks.
 */
public class IconViewScale extends View {

    private static final int COLOR_TICK = 0xff9e9e9e;
    private static final int COLOR_BEAT = 0xff546e7a;

    private int sizeCount;
    private int countNotes;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public IconViewScale(Context context) {
        this(context, null);
    }

    public IconViewScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setRhythm(String name, int sizeCount, int countNotes, boolean mainFlag) {
        setContentDescription(name);
        this.sizeCount = sizeCount;
        this.countNotes = countNotes;
        invalidate();
    }

    /** Beat number (from 0) that step i falls in. */
    private int beatOf(int i) {
        // Integer division spreads the steps evenly over the beats. With 12 steps and 4 beats,
        // step 2 gives 2*4/12 = 0 and step 3 gives 12/12 = 1, so beat 2 starts at step 3.
        return sizeCount > 0 ? i * sizeCount / countNotes : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (Math.max(countNotes, 8) * 16 * density) + getPaddingLeft() + getPaddingRight();
        int h = (int) (20 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        // Nothing is drawn when there are no steps or no room. This guard also keeps beatOf, which
        // divides by countNotes, from being reached with zero steps.
        if (countNotes <= 0 || w <= 0 || h <= 0)
            return;
        float cell = w / countNotes;
        float bottom = top + h;
        paint.setStrokeWidth(density);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(h * 0.45f);
        paint.setColor(COLOR_TICK);
        canvas.drawLine(left, bottom - density / 2, left + w, bottom - density / 2, paint);
        for (int i = 0; i < countNotes; i++) {
            float x = left + (i + 0.5f) * cell;
            // The first step always opens a beat. After that, a beat starts wherever beatOf
            // differs from its value for the previous step.
            boolean beatStart = i == 0 || beatOf(i) != beatOf(i - 1);
            paint.setColor(beatStart ? COLOR_BEAT : COLOR_TICK);
            paint.setStrokeWidth(beatStart ? 2 * density : density);
            canvas.drawLine(x, bottom - (beatStart ? h * 0.5f : h * 0.2f), x, bottom, paint);
            // The label sits 2 dp right of its tick, with its baseline at 45% of the height, the
            // same as the text size. The tall tick only reaches up to the middle, so the label
            // stays above it.
            if (beatStart)
                canvas.drawText(String.valueOf(beatOf(i) + 1), x + 2 * density, top + h * 0.45f, paint);
        }
    }
}
