/*
 * Drives AuthActivity through registration with e-mail confirmation, log in, log out and password
 * reset against a local AccountServer on port 8089, which is started fresh for each test. Each
 * test starts the app through AppRunner. The network calls finish off the main thread, so the
 * helpers idle the main looper while polling a condition. register and post create users directly
 * on the server over HTTP. Results are checked through toasts, alert dialogs, the default shared
 * preferences and the drawer header.
 */
package com.velrotia.darbukarhythms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.ui.AuthActivity;
import com.velrotia.darbukarhythms.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.AccountServer;

/** AuthActivity against the server stand-in: register and confirm, log in, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "drummer@example.com";
    /**
     * The port here must match the one passed to AccountServer.start in setUp and in the
     * forgotten-password test.
     */
    static final String API = "http://127.0.0.1:8089/api/";
    private AccountServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new server per test means users created by other tests do not exist.
        server = AccountServer.start(8089);
        MainActivity.auth_flag = false; // a static: the process is shared by the tests
        main = AppRunner.start().get();
    }

    @After
    public void tearDown() {
        // When a test restarts the server, this stops the newer instance held in the field.
        server.stop();
    }

    @Test
    public void registerConfirmThroughPrintedLinkContinueThenLogOut() throws Exception {
        AuthActivity auth = openAuth(main);
        // Switches the form to registration before submitting.
        auth.findViewById(R.id.button_reg).performClick();
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured because the server prints the confirmation link there. The
        // finally block restores it and echoes the captured text.
        System.setOut(new PrintStream(console, true)); // the stand-in's console
        try {
            submit(auth, EMAIL, "secret1");
            // The continue button appears only after registration succeeds.
            idleUntil(() -> auth.findViewById(R.id.continue_but) != null);
        } finally {
            System.setOut(out);
            out.print(console);
        }
        assertTrue(text(auth, R.id.activation_info).contains(EMAIL));

        // Not confirmed yet: continue says to activate
        auth.findViewById(R.id.continue_but).performClick();
        // Passing null accepts any alert dialog.
        AlertDialog activation = waitForAlert(null);
        assertEquals(auth.getString(R.string.activation), shadowOf(activation).getMessage().toString());
        assertFalse(auth.isFinishing());

        // Pattern.quote keeps the dot in the e-mail literal, and the group takes the token of
        // non-whitespace characters after it.
        Matcher link = Pattern.compile("confirmation link for " + Pattern.quote(EMAIL) + ": (\\S+)")
                .matcher(console.toString(StandardCharsets.UTF_8));
        assertTrue(link.find());
        // Opening the link with a GET confirms the account.
        assertEquals(200, ((HttpURLConnection) new URL(link.group(1)).openConnection()).getResponseCode());

        auth.findViewById(R.id.continue_but).performClick();
        idleUntil(auth::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Both values must be set after confirmation: conf_flag defaults to true here, so a
        // missing flag also fails.
        assertFalse(prefs.getString("user_id", "").isEmpty() || prefs.getBoolean("conf_flag", true));
        assertEquals(EMAIL, drawerHeader(main));
        ListView drawer = main.findViewById(R.id.drawer_list);
        // In the wrapped adapter, the header takes position 0, so the login item sits one place
        // later.
        assertEquals(main.getString(R.string.log_out), drawer.getAdapter().getItem(MainActivity.ITEM_LOGIN + 1));

        // After log in, the same drawer item logs out.
        clickDrawer(main, MainActivity.ITEM_LOGIN);
        assertEquals(main.getString(R.string.main_drawer_guest), drawerHeader(main));
        assertEquals("", prefs.getString("user_id", ""));
        assertFalse(MainActivity.auth_flag);
    }

    @Test
    public void logInWithEmptyFieldThenWrongPasswordThenRightOne() throws Exception {
        // A confirmed user is created first so that a correct log in can finish.
        register(true);
        AuthActivity auth = openAuth(main);

        // An empty e-mail is rejected with a toast before any request is made.
        submit(auth, "", "secret1");
        assertTrue(ShadowToast.showedToast(auth.getString(R.string.email_err)));
        android.app.Fragment spinner = auth.getFragmentManager().findFragmentByTag("");
        assertFalse(spinner != null && spinner.isAdded()); // no spinner left over the screen

        // The server refuses the wrong password, and the dialog title says so.
        submit(auth, EMAIL, "wrong12");
        AlertDialog err = waitForAlert(null);
        assertEquals(auth.getString(R.string.auth_err), shadowOf(err).getTitle().toString());

        submit(auth, EMAIL, "secret1");
        idleUntil(auth::isFinishing); // a confirmed user is not asked to confirm again
        assertEquals(EMAIL, drawerHeader(main));

        clickDrawer(main, MainActivity.ITEM_LOGIN); // "Log out" logs out
        assertEquals(main.getString(R.string.main_drawer_guest), drawerHeader(main));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", ""));
    }

    @Test
    public void forgottenPasswordSetsTheNewOneAndLogsIn() throws Exception {
        register(true);
        AuthActivity auth = openAuth(main);
        auth.findViewById(R.id.forget_click).performClick();
        // The forgotten-password link relabels the submit button to the change-password text.
        assertEquals(auth.getString(R.string.change_pass), text(auth, R.id.button2));

        // the server unreachable: the same error, and the screen stays
        server.stop();
        submit(auth, EMAIL, "newpass1");
        AlertDialog down = waitForAlert(null);
        assertEquals(auth.getString(R.string.auth_err), shadowOf(down).getTitle().toString());
        // A restarted server holds no users, so the user is registered and confirmed again.
        server = AccountServer.start(8089);
        register(true);

        // an unknown e-mail: the server has no such user
        submit(auth, "nobody@example.com", "newpass1");
        // getLatestAlertDialog still returns the old dialog, so the wait is for one that differs
        // from it.
        AlertDialog err = waitForAlert(down);
        assertEquals(auth.getString(R.string.auth_err), shadowOf(err).getTitle().toString());

        submit(auth, EMAIL, "newpass1");
        AlertDialog done = waitForAlert(err);
        assertEquals(auth.getString(R.string.pass_change_p_stat), shadowOf(done).getMessage().toString());
        // Confirming the success dialog finishes the screen and logs the user in.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(auth::isFinishing);
        assertEquals(EMAIL, drawerHeader(main));
    }

    @Test
    public void wrongLoginAfterTheForgottenPasswordCheckIsRefused() throws Exception {
        register(true);
        AuthActivity auth = openAuth(main);
        auth.findViewById(R.id.forget_click).performClick();
        submit(auth, EMAIL, "secret1"); // already the password
        AlertDialog same = waitForAlert(null);
        assertEquals(auth.getString(R.string.pass_change_n_stat), shadowOf(same).getMessage().toString());
        // Cancelling dismisses the dialog; it is still passed to the next wait so a new alert can
        // be told apart from it.
        same.cancel();
        auth.findViewById(R.id.textView6).performClick(); // back to log in
        submit(auth, EMAIL, "wrong12");
        assertEquals(auth.getString(R.string.auth_err), shadowOf(waitForAlert(same)).getTitle().toString());
        // A refused log in must leave no stored user.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("user_id", ""));
    }

    // ---- helpers

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds, each advancing 20 ms of looper time and sleeping 10 ms of real time so
        // background threads can progress.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // If the condition is still false after the last round, the test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog waitForAlert(AlertDialog previous) throws InterruptedException {
        // Dialogs are compared by identity, so only a newly shown one ends the wait.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AuthActivity openAuth(MainActivity main) {
        clickDrawer(main, MainActivity.ITEM_LOGIN);
        // AuthActivity is built from the intent MainActivity started when the drawer item was
        // clicked.
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void submit(AuthActivity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.log_reg)).setText(email);
        ((EditText) auth.findViewById(R.id.password_reg)).setText(password);
        // The same button logs in, registers or changes the password, depending on the form's
        // current mode.
        auth.findViewById(R.id.button2).performClick();
        // This runs only the work already posted to the main looper; callers wait separately for
        // network results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AuthActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickDrawer(MainActivity main, int item) {
        ListView list = main.findViewById(R.id.drawer_list);
        list.performItemClick(null, item + list.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String drawerHeader(MainActivity main) {
        ListView list = main.findViewById(R.id.drawer_list);
        // The header view sits at adapter position 0.
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    /** A user made straight on the stand-in, as set-up; returns its id. */
    static String register(boolean confirm) throws Exception {
        // Every non-digit is stripped from the reply to get the id; for example, a body of
        // {"id":42} gives 42.
        String id = post("RegUsers", "{\"email\":\"" + EMAIL + "\",\"Password\":\"secret1\"}").replaceAll("\\D", "");
        if (confirm)
            assertEquals(200, ((HttpURLConnection) new URL(API + "RegUsers/Confirm/" + id).openConnection()).getResponseCode());
        return id;
    }

    static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // For an error status, getInputStream throws IOException, so a refused request fails the
        // calling test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
