/*
 * Starts the app through AppRunner and opens About the author from the drawer. It checks the
 * message text, its single leading-margin span, the version label, and the intents started by the
 * link image and the e-mail button.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.customview.MyLeadingMarginSpan2;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About the author: the text beside the photo, the app's version and the links' intents. */
@RunWith(RobolectricTestRunner.class)
public class AboutAuthorTest {

    @Test
    public void showsTextAndVersionAndLinksSendIntents() throws Exception {
        MainActivity activity = AppRunner.start().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // ListView positions count header views, so the header count is added to the item index.
        shadowOf(drawer).performItemClick(MainActivity.ITEM_ABOUTAUTHOR + drawer.getHeaderViewsCount());
        // Idling lets the work posted by the click run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = activity.findViewById(R.id.message_view);
        assertTrue(message.getText().toString().startsWith("VelroTia is a darbuka player"));
        // The first 8 lines make room for the 125 dp photo.
        MyLeadingMarginSpan2[] spans = ((Spanned) message.getText()).getSpans(0, 1, MyLeadingMarginSpan2.class);
        assertEquals(1, spans.length);
        // The margin is the photo's 125 dp converted to pixels, truncated, plus 10. For example,
        // at density 2.0 it is 10 + 250 = 260.
        assertEquals(10 + (int) (activity.getResources().getDisplayMetrics().density * 125), spans[0].getLeadingMargin(true));
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtVersionApp)).getText().toString());

        activity.findViewById(R.id.imageViewFBVelroTia).performClick();
        // getNextStartedActivity consumes the intent, so the next call returns the e-mail button's
        // intent.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.facebook.com/sampleauthor", link.getDataString());

        activity.findViewById(R.id.btnSendEmail).performClick();
        // The e-mail button starts a chooser, and the SENDTO intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("app@sample-author.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Darbuka Rhythms\nVersion: 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
