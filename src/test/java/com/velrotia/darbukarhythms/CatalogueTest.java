/*
 * Drives MainActivity under Robolectric against a local AccountServer on port 8089, with a
 * BillingStandIn answering the billing bind, to check the catalogue list, its preview images, and
 * the purchase dialog's login, forgotten-password and resend flows. Each test starts the app
 * through AppRunner, reaches a card through the drawer, and acts on views by id. buyAndLogIn,
 * submitForgotten and the resend test all go through openCard, which opens the first card's dialog
 * and waits for its subscriptions. Accounts are created per test through AccountTest.register.
 * Static flags on MainActivity and Video_activity are reset before each test, and billing, Glide
 * and the server are torn down after it.
 */
package com.velrotia.darbukarhythms;

import static com.velrotia.darbukarhythms.AccountTest.EMAIL;
import static com.velrotia.darbukarhythms.AccountTest.clickDrawer;
import static com.velrotia.darbukarhythms.AccountTest.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.velrotia.darbukarhythms.ui.Data_Adapter_Cat_List;
import com.velrotia.darbukarhythms.ui.MainActivity;
import com.velrotia.darbukarhythms.ui.Purch_dialog;
import com.velrotia.darbukarhythms.ui.Video_activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountServer;

/** The catalogue list with its previews, and Purch_dialog opened from a card: login inside it and the subscription check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {
    /**
     * Replaced in the resend test, which stops it and starts a fresh one, so tearDown stops
     * whichever instance is current.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // The resend test restarts the server on this same port, so the app reaches the new
        // instance without any other change.
        server = AccountServer.start(8089);
        // These static flags outlive a single activity, so they are cleared here. Otherwise a
        // login or purchase from an earlier test would carry into this one.
        MainActivity.auth_flag = false;
        Video_activity.bought = false;
        // Google Play's billing service, as a device that has it binds it
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding by intent needs a registered component and binder; without this registration
        // Robolectric has no service to hand back for that intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new BillingStandIn());
    }

    @After
    public void tearDown() {
        // Clears what setOwned marked, so the next test starts with nothing owned.
        BillingStandIn.reset();
        // Glide keeps a process-wide instance; tearing it down drops requests and caches tied to
        // this test's activity.
        Glide.tearDown();
        server.stop();
    }

    @Test
    public void catalogueShowsCategoriesWithPreviewsAndATeachersOnes() throws Exception {
        MainActivity main = AppRunner.start().get();
        clickDrawer(main, MainActivity.ITEM_CATALOGUE);
        // Waits until all three cards are laid out, so getChildAt(0) to getChildAt(2) below are
        // real rows.
        RecyclerView list = findList(main, 3);
        assertEquals("Darbuka for beginners", text(list.getChildAt(0), R.id.name));
        assertEquals("Sample Teacher", text(list.getChildAt(0), R.id.teacher));
        // The third category has no teacher, so its teacher label is hidden rather than left
        // empty.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.teacher).getVisibility());
        for (int i = 0; i < 3; i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image);
            // Glide keeps its Request in the ImageView's tag. Once it completes, the drawable read
            // below is the loaded image or the placeholder, not an empty view.
            idleUntil(() -> ((Request) image.getTag()).isComplete());
        }
        // the stand-in's previews, and the placeholder where it has none
        assertEquals(0xFF3366CC, corner(list.getChildAt(0)).getPixel(2, 2));
        assertEquals(0xFFCC6633, corner(list.getChildAt(1)).getPixel(2, 2));
        // The third card has no preview, so its pixel must equal the placeholder drawable's pixel
        // at the same point.
        assertEquals(((BitmapDrawable) main.getDrawable(R.drawable.placeholder)).getBitmap().getPixel(2, 2),
                corner(list.getChildAt(2)).getPixel(2, 2));

        // Tapping the teacher label switches the content to that teacher's categories, two of
        // them, and sets the title to the teacher's name.
        list.getChildAt(0).findViewById(R.id.teacher).performClick();
        RecyclerView teachers = findList(main, 2);
        assertEquals("Sample Teacher", main.getTitle().toString());
        assertEquals("Egyptian rhythms", text(teachers.getChildAt(1), R.id.name));

        // the first card's holder, rebound to the third category, which has no teacher
        ((Data_Adapter_Cat_List) list.getAdapter()).onBindViewHolder(
                (Data_Adapter_Cat_List.ViewHolder) list.getChildViewHolder(list.getChildAt(0)), 2);
        // A holder that showed a teacher, rebound to a category without one, must hide the label
        // again. A bind that only ever made it visible would fail here.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.teacher).getVisibility());
    }

    @Test
    public void cardOpensPurchDialogWhoseLoginChecksSubscriptionsUnpaidThenOwned() throws Exception {
        AccountTest.register(true);
        MainActivity main = AppRunner.start().get();
        // The account owns no subscription yet, so this login closes the dialog without marking
        // anything bought.
        Dialog dialog = buyAndLogIn(main, "secret1");
        idleUntil(() -> !dialog.isShowing());
        assertFalse(Video_activity.bought);
        assertEquals(EMAIL, AccountTest.drawerHeader(main));

        clickDrawer(main, MainActivity.ITEM_LOGIN); // log out
        BillingStandIn.setOwned("subs", "cat_beginners_year");
        // Captured before the wrong login, so waitForAlert waits for a newer alert instead of
        // returning this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Dialog again = buyAndLogIn(main, "wrong12"); // the earlier login does not let a wrong password in
        assertEquals(main.getString(R.string.auth_err), shadowOf(AccountTest.waitForAlert(before)).getTitle().toString());
        // A refused login leaves no user_id stored.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", ""));
        ((EditText) again.findViewById(R.id.password_reg)).setText("secret1");
        // The same dialog, now with the right password. With cat_beginners_year owned, the
        // subscription check sets bought.
        again.findViewById(R.id.button2).performClick();
        idleUntil(() -> !again.isShowing());
        assertTrue(Video_activity.bought);
    }

    @Test
    public void forgottenPasswordInPurchDialogSignsInWithTheNewOne() throws Exception {
        AccountTest.register(true);
        MainActivity main = AppRunner.start().get();
        Dialog dialog = submitForgotten(main, "newpass1");
        AlertDialog done = AccountTest.waitForAlert(null);
        assertEquals(main.getString(R.string.pass_change_p_stat), shadowOf(done).getMessage().toString());
        // Confirming the alert signs in with the new password; the drawer header and the saved
        // login both then show the email.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> EMAIL.equals(AccountTest.drawerHeader(main)));
        assertEquals(EMAIL, PreferenceManager.getDefaultSharedPreferences(main).getString("login", ""));
    }

    @Test
    public void wrongLoginAfterTheForgottenPasswordCheckIsRefused() throws Exception {
        AccountTest.register(true);
        MainActivity main = AppRunner.start().get();
        Dialog dialog = submitForgotten(main, "secret1"); // already the password
        AlertDialog same = AccountTest.waitForAlert(null);
        // The account keeps secret1, so wrong12 below must still be refused.
        assertEquals(main.getString(R.string.pass_change_n_stat), shadowOf(same).getMessage().toString());
        same.cancel();
        dialog.findViewById(R.id.textView6).performClick(); // back to log in
        ((EditText) dialog.findViewById(R.id.password_reg)).setText("wrong12");
        dialog.findViewById(R.id.button2).performClick();
        // Passing the earlier alert makes the wait skip it and return the login error's alert.
        assertEquals(main.getString(R.string.auth_err), shadowOf(AccountTest.waitForAlert(same)).getTitle().toString());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", ""));
    }

    @Test
    public void resendFromPurchDialogAfterARestartUsesTheSavedId() throws Exception {
        // The returned id is saved below with conf_flag, so the dialog resumes that pending
        // confirmation after the restart.
        String id = AccountTest.register(false);
        // left by a registration before the app was restarted
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("conf_flag", true).putString("conf_id", id).putString("conf_login", EMAIL).commit();
        MainActivity main = AppRunner.start().get();
        Dialog dialog = openCard(main);
        dialog.findViewById(R.id.purch_buy).performClick();
        server.stop(); // unreachable: the send fails with a message
        dialog.findViewById(R.id.repeat_send).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.err_send_message), ShadowToast.getTextOfLatestToast());
        // A fresh server on the same port; the account is registered on it again before the resend
        // is retried.
        server = AccountServer.start(8089);
        AccountTest.register(false);
        dialog.findViewById(R.id.repeat_send).performClick();
        // Success shows a toast naming the email, and the resend button is then disabled.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().contains(EMAIL));
        assertFalse(dialog.findViewById(R.id.repeat_send).isEnabled());
    }

    // ---- helpers

    /** The catalogue's list, the last view in content_main, once it shows count cards. */
    private static RecyclerView findList(MainActivity main, int count) throws Exception {
        ViewGroup content = main.findViewById(R.id.content_main);
        // The check runs afresh on each poll, because the last child changes as screens switch. It
        // must be a RecyclerView that already holds count rows.
        idleUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof RecyclerView
                && ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildCount() == count);
        return (RecyclerView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Taps the first card; returns the Purch_dialog's dialog, which lists the card's subscriptions. */
    private static Dialog openCard(MainActivity main) throws Exception {
        clickDrawer(main, MainActivity.ITEM_CATALOGUE);
        findList(main, 3).getChildAt(0).performClick();
        // The dialog fragment is added under the tag purchase after the click, so it is waited for
        // before its dialog is read.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("purchase") != null);
        Dialog dialog = ((Purch_dialog) main.getSupportFragmentManager().findFragmentByTag("purchase")).getDialog();
        RecyclerView subs = dialog.findViewById(R.id.purch_list);
        // The first card lists two subscriptions; the asserts pin one title and one price.
        idleUntil(() -> subs.getChildCount() == 2);
        assertEquals("Beginners, 1 month", text(subs.getChildAt(0), R.id.purch_title));
        assertEquals("14.99 $", text(subs.getChildAt(1), R.id.purch_price));
        return dialog;
    }

    /** Nobody logged in: the buy button turns the dialog to its login, where the user logs in. */
    private static Dialog buyAndLogIn(MainActivity main, String password) throws Exception {
        Dialog dialog = openCard(main);
        // With nobody logged in, the buy button switches the dialog to its login form, whose
        // fields are then filled and submitted with button2.
        dialog.findViewById(R.id.purch_buy).performClick();
        ((EditText) dialog.findViewById(R.id.log_reg)).setText(EMAIL);
        ((EditText) dialog.findViewById(R.id.password_reg)).setText(password);
        dialog.findViewById(R.id.button2).performClick();
        return dialog;
    }

    /** From the buy button's login to its forgotten-password screen, which is sent with this password. */
    private static Dialog submitForgotten(MainActivity main, String password) throws Exception {
        Dialog dialog = openCard(main);
        dialog.findViewById(R.id.purch_buy).performClick();
        // forget_click switches to the forgotten-password form, which reuses the login's email and
        // password fields and its submit button.
        dialog.findViewById(R.id.forget_click).performClick();
        ((EditText) dialog.findViewById(R.id.log_reg)).setText(EMAIL);
        ((EditText) dialog.findViewById(R.id.password_reg)).setText(password);
        dialog.findViewById(R.id.button2).performClick();
        return dialog;
    }

    private static String text(View row, int id) {
        // Unchecked cast: the id must name a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Bitmap corner(View row) {
        // The image must be a BitmapDrawable. Under NATIVE graphics mode its pixels hold real
        // colours, which the preview asserts compare.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap();
    }
}
