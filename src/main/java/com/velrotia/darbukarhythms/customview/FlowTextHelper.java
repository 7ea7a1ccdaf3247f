package com.velrotia.darbukarhythms.customview;

import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FlowTextHelper {
	private static boolean mNewClassAvailable;
	
	static {
		// Not the best way to determine, but it works
		try {
			// Probes by class name; any failure, including a missing class, disables the flow
			// logic for the process.
			Class.forName("android.text.style.LeadingMarginSpan$LeadingMarginSpan2");
			mNewClassAvailable = true;
		} catch (Exception ex) {
			mNewClassAvailable = false;
		}
	}
	
	/* Does nothing unless LeadingMarginSpan2 is available. Measures 'tv' against the screen,
	 * sets the text on 'icon' and clears the RIGHT_OF rule of its RelativeLayout params. */
	public static void tryFlowText(String text, View tv, TextView icon, Display display, int add) {
		if (!mNewClassAvailable) return;
		
		/* Get the screen's width and height */
		int w = display.getWidth();
		int h = display.getHeight();
		
		// Raw pixel sizes are passed as measure specs, so the mode bits come from the high bits of
		// these numbers.
		tv.measure(w, h);
		int ht = tv.getMeasuredHeight();
		
		// The icon is measured at the view's width plus the extra offset and the same height.
		icon.measure(tv.getMeasuredWidth() + add, ht);
		
		/* How many lines would fit alongside the measured view (result is not used) */
		int lineCount = Math.round((ht - icon.getTotalPaddingTop()) / icon.getPaint().getTextSize());
		SpannableString ss = new SpannableString(text);
		icon.setText(ss);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		int[] rules = lp.getRules();
		// Writes into the params' own rules array; it takes effect on the next layout pass, as no
		// requestLayout is made here.
		rules[RelativeLayout.RIGHT_OF] = 0;
	}
}
