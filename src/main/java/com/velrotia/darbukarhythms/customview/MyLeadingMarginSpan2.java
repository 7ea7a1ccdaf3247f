/*
 * Indents the first lines of a text by a fixed pixel margin, so the text can wrap beside an image.
 * On Lollipop and later it counts lines itself: drawLeadingMargin marks that a line was drawn, and
 * the next getLeadingMargin call increments the count when that mark is set or resets it to 0 when
 * it is not. On older versions only the first line is indented.
 */
package com.velrotia.darbukarhythms.customview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {
	private int margin;
	private int lines;
	
	public MyLeadingMarginSpan2(int lines, int margin) {
		this.margin = margin;
		this.lines = lines;
	}
	
	@Override
	public int getLeadingMargin(boolean first) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (wasDrawCalled) 
				drawLineCount++;
			else
				drawLineCount = 0;
			
			wasDrawCalled = false;
			
			// With lines = 8, every call made while the count is 0 through 8 returns margin, and
			// later calls return 0.
			return drawLineCount <= lines ? margin : 0;
		}
		
		return first ? margin : 0;
	}
	
	private boolean wasDrawCalled = false;
	private int drawLineCount = 0; 
	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
			int top, int baseline, int bottom, CharSequence text, int start,
			int end, boolean first, Layout layout) {
		
		// В этом методе фиксируем то, что для текущей строки были вызваны методы для отрисовки
		wasDrawCalled = true;
	}
	
	@Override
	public int getLeadingMarginLineCount() {
		return lines;
	}
}
