package com.velrotia.darbukarhythms.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrotia.darbukarhythms.other.Data;

/**
 * One line of a rhythm's notes: a mark per step (dum, tek, other strokes, rest), the current
 * step highlighted while playing, and in the constructor form a frame on the step being edited.
 */
public class IconViewRhythm extends View {

    /**
     * Colours are ARGB. The beat lines and the playing highlight are partly transparent (alpha
     * 0x55 and 0x88), so marks and the background show through them.
     */
    private static final int COLOR_DUM = 0xffe53935;
    private static final int COLOR_TEK = 0xff1e88e5;
    private static final int COLOR_OTHER = 0xffffb300;
    private static final int COLOR_REST = 0xff9e9e9e;
    private static final int COLOR_BEAT = 0x55888888;
    private static final int COLOR_ACTIVE = 0xff00c853;
    private static final int COLOR_HIGHLIGHT = 0x8800e676;
    private static final int COLOR_CURSOR = 0xff00e676;
    private static final int COLOR_LABEL = 0xffffffff;

    /** Set by the note editor when only the cursor moved: that draw leaves out the playing highlight. */
    public boolean notDraw;
    /** Step under the editor's cursor (constructor form). */
    public int currentCursor = -1;

    private int sizeCount;
    private int countNotes;
    private boolean mainFlag;
    private String notes = "";
    private int notesMode = Data.NOTESMODE_DANCERS;
    private boolean constructorMode;
    private boolean isPlaying;
    private int currentNote = -1;
    /** What is drawn: one character a mark. */
    private char[] steps = new char[0];

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Factor from dp to pixels. Every size below is given in dp and multiplied by this.
     */
    private final float density;

    public IconViewRhythm(Context context) {
        this(context, null);
    }

    public IconViewRhythm(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setRhythm(String name, int sizeCount, int countNotes, boolean mainFlag) {
        setContentDescription(name);
        this.sizeCount = sizeCount;
        this.countNotes = countNotes;
        this.mainFlag = mainFlag;
        refresh();
    }

    /** instrumentIndex -1 is the main line. */
    public void setNotesForIcon(int instrumentIndex, String notes, int notesMode) {
        setNotes(notes, notesMode, false);
    }

    public void setNotesForConstructorIcon(int instrumentIndex, String notes, int notesMode) {
        setNotes(notes, notesMode, true);
    }

    private void setNotes(String notes, int notesMode, boolean constructorMode) {
        this.notes = notes == null ? "" : notes;
        this.notesMode = notesMode;
        this.constructorMode = constructorMode;
        refresh();
    }

    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        postInvalidate();
    }

    public void setCurrentNote(int currentNote) {
        this.currentNote = currentNote;
        postInvalidate();
    }

    public void refresh() {
        // The main line keeps its own length (it is not tied to the step count) and is scaled
        // to the width; any other line has one mark per step, missing steps drawn as rests.
        int n = mainFlag || countNotes <= 0 ? notes.length() : countNotes;
        // One char a mark. With countNotes 8 and notes "DT", a non-main line becomes "DT------".
        // Notes longer than countNotes are cut off.
        steps = new char[n];
        for (int i = 0; i < n; i++)
            steps[i] = i < notes.length() ? notes.charAt(i) : '-';
        postInvalidate();
    }

    /** Mark under the player's current step, or -1. */
    private int highlightedStep() {
        if (!isPlaying || notDraw || currentNote < 0 || steps.length == 0)
            return -1;
        // The main line has its own length, so the player's step is scaled to it. For example, 4
        // marks, countNotes 16 and currentNote 6 give mark 6 * 4 / 16 = 1.
        int i = mainFlag && countNotes > 0 ? currentNote * steps.length / countNotes : currentNote;
        // A step past the end of the line gets no highlight.
        return i < steps.length ? i : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 16 dp a mark and at least 8 marks, so an empty or short line still gets 128 dp
        // plus padding.
        int w = (int) (Math.max(steps.length, 8) * 16 * density) + getPaddingLeft() + getPaddingRight();
        int h = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = steps.length;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        if (n == 0 || w <= 0 || h <= 0) {
            // notDraw is cleared after every draw, even one that draws nothing, so it only affects
            // the draw that follows the moment it was set.
            notDraw = false;
            return;
        }
        float cell = w / n;
        float cy = top + h / 2;
        // The radius is 35% of the smaller of the cell width and the height, so a disc 70% across
        // stays inside its cell.
        float r = Math.min(cell, h) * 0.35f;

        paint.setStyle(Paint.Style.FILL);
        int hi = highlightedStep();
        if (hi >= 0) {
            paint.setColor(COLOR_HIGHLIGHT);
            // The highlight is drawn before the marks so it sits underneath them.
            rect.set(left + hi * cell, top, left + (hi + 1) * cell, top + h);
            canvas.drawRoundRect(rect, 3 * density, 3 * density, paint);
        }
        // A thin line between beats.
        paint.setStrokeWidth(density);
        paint.setColor(COLOR_BEAT);
        // A sizeCount of 0 or 1 draws no beat lines.
        for (int b = 1; b < sizeCount; b++) {
            float x = left + w * b / sizeCount;
            canvas.drawLine(x, top + h * 0.15f, x, top + h * 0.85f, paint);
        }
        // The baseline turns green while playing.
        paint.setColor(isPlaying ? COLOR_ACTIVE : COLOR_REST);
        canvas.drawLine(left, top + h - density, left + w, top + h - density, paint);

        if (constructorMode && currentCursor >= 0) {
            // The cursor is clamped to the last mark, so it still shows when it sits past the end
            // of a shorter line.
            int c = Math.min(currentCursor, n - 1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(COLOR_CURSOR);
            rect.set(left + c * cell + density, top + density, left + (c + 1) * cell - density, top + h - density);
            canvas.drawRect(rect, paint);
            // drawMark sets only the colour, so the fill style must be restored here or its discs
            // and squares would come out as outlines.
            paint.setStyle(Paint.Style.FILL);
        }
        for (int i = 0; i < n; i++)
            drawMark(canvas, steps[i], left + (i + 0.5f) * cell, cy, r);
        notDraw = false;
    }

    /** Dum: a big red disc; tek: a small blue disc; other strokes: an amber square; rest: a grey dash. */
    private void drawMark(Canvas canvas, char c, float cx, float cy, float r) {
        if (c == '-' || c == ' ') {
            paint.setColor(COLOR_REST);
            // The rest dash is at least 1 dp thick.
            paint.setStrokeWidth(Math.max(density, r / 4));
            canvas.drawLine(cx - r / 2, cy, cx + r / 2, cy, paint);
            return;
        }
        if (c == 'D') {
            paint.setColor(COLOR_DUM);
            canvas.drawCircle(cx, cy, r, paint);
        } else if (c == 'T') {
            paint.setColor(COLOR_TEK);
            canvas.drawCircle(cx, cy, r * 0.7f, paint);
        } else {
            paint.setColor(COLOR_OTHER);
            rect.set(cx - r * 0.6f, cy - r * 0.6f, cx + r * 0.6f, cy + r * 0.6f);
            canvas.drawRect(rect, paint);
        }
        // Drummers read the stroke letters; dancers get the shapes alone.
        if (notesMode == Data.NOTESMODE_DRUMMERS && r >= 4 * density) {
            paint.setColor(COLOR_LABEL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(r);
            // ascent is negative, so this moves the baseline down by half the glyph height and
            // centres the letter on cy.
            canvas.drawText(String.valueOf(c), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
