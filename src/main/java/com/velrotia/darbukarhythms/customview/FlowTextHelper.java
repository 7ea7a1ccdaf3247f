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
	
	/* Does nothing unless LeadingMarginSpan2 is available. Measures 'imageView' against the screen,
	 * sets the text on 'textView' and clears the RIGHT_OF rule of its RelativeLayout params. */
	public static void tryFlowText(String text, View imageView, TextView textView, Display display, int add) {
		if (!mNewClassAvailable) return;
		
		/* Get the screen's width and height */
		int w = display.getWidth();
		int h = display.getHeight();
		
		// Raw pixel sizes are passed as measure specs, so the mode bits come from the high bits of
		// these numbers.
		imageView.measure(w, h);
		int ht = imageView.getMeasuredHeight();
		
		// The text view is measured at the image's width plus the extra offset and the same height.
		textView.measure(imageView.getMeasuredWidth() + add, ht);
		
		/* How many lines would fit alongside the measured view (result is not used) */
		int lineCount = Math.round((ht - textView.getTotalPaddingTop()) / textView.getPaint().getTextSize());
		SpannableString ss = new SpannableString(text);
		textView.setText(ss);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		int[] rules = lp.getRules();
		// Writes into the params' own rules array; it takes effect on the next layout pass, as no
		// requestLayout is made here.
		rules[RelativeLayout.RIGHT_OF] = 0;
	}
}
