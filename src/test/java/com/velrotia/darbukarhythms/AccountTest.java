package com.velrotia.darbukarhythms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.AccountServer;

/** Account jobs in AuthActivity against the server stand-in: register and confirm, log in, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "drummer@example.com";
    private AccountServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(8089);
        MainActivity.auth_flag = false; // a static: the process is shared by the tests
        main = AppRunner.start().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerConfirmThroughPrintedLinkContinueThenLogOut() throws Exception {
        AuthActivity auth = openAuth(main);
        auth.findViewById(R.id.button_reg).performClick();
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new Tee(out, console), true));
        try {
            submit(auth, EMAIL, "secret1");
            idleUntil(() -> auth.findViewById(R.id.continue_but) != null);
        } finally {
            System.setOut(out);
        }
        assertTrue(text(auth, R.id.activation_info).contains(EMAIL));

        // Not confirmed yet: continue says to activate
        auth.findViewById(R.id.continue_but).performClick();
        AlertDialog activation = waitForAlert(null);
        assertEquals(auth.getString(R.string.activation), shadowOf(activation).getMessage().toString());
        assertFalse(auth.isFinishing());

        Matcher link = Pattern.compile("confirmation link for " + Pattern.quote(EMAIL) + ": (\\S+)")
                .matcher(console.toString(StandardCharsets.UTF_8));
        assertTrue(link.find());
        HttpURLConnection c = (HttpURLConnection) new URL(link.group(1)).openConnection();
        assertEquals(200, c.getResponseCode());

        auth.findViewById(R.id.continue_but).performClick();
        idleUntil(auth::isFinishing);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(EMAIL, prefs.getString("login", ""));
        assertFalse(prefs.getString("user_id", "").isEmpty());
        assertFalse(prefs.getBoolean("conf_flag", true));
        assertEquals(EMAIL, drawerHeader(main));
        assertEquals(main.getString(R.string.log_out), drawerItem(main, MainActivity.ITEM_LOGIN));

        clickDrawer(main, MainActivity.ITEM_LOGIN);
        assertEquals(main.getString(R.string.main_drawer_guest), drawerHeader(main));
        assertEquals(main.getString(R.string.log_in), drawerItem(main, MainActivity.ITEM_LOGIN));
        assertEquals("", prefs.getString("user_id", ""));
        assertFalse(MainActivity.auth_flag);
    }

    @Test
    public void logInWithEmptyFieldThenWrongPasswordThenRightOne() throws Exception {
        registerConfirmed(EMAIL, "secret1");
        AuthActivity auth = openAuth(main);

        submit(auth, "", "secret1");
        assertTrue(ShadowToast.showedToast(auth.getString(R.string.email_err)));
        android.app.Fragment spinner = auth.getFragmentManager().findFragmentByTag("");
        assertFalse(spinner != null && spinner.isAdded()); // no spinner left over the screen

        submit(auth, EMAIL, "wrong12");
        AlertDialog err = waitForAlert(null);
        assertEquals(auth.getString(R.string.auth_err), shadowOf(err).getTitle().toString());
        assertFalse(auth.isFinishing());

        submit(auth, EMAIL, "secret1");
        idleUntil(auth::isFinishing);
        // a confirmed user is logged in at once, not asked to confirm again
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("conf_flag", false));
        assertEquals(EMAIL, PreferenceManager.getDefaultSharedPreferences(main).getString("login", ""));
        assertEquals(EMAIL, drawerHeader(main));
    }

    @Test
    public void forgottenPasswordSetsTheNewOneAndLogsIn() throws Exception {
        registerConfirmed(EMAIL, "secret1");
        AuthActivity auth = openAuth(main);
        auth.findViewById(R.id.forget_click).performClick();
        assertEquals(auth.getString(R.string.change_pass), text(auth, R.id.button2));

        // an unknown e-mail: the server has no such user
        submit(auth, "nobody@example.com", "newpass1");
        AlertDialog err = waitForAlert(null);
        assertEquals(auth.getString(R.string.auth_err), shadowOf(err).getTitle().toString());

        submit(auth, EMAIL, "newpass1");
        AlertDialog done = waitForAlert(err);
        assertEquals(auth.getString(R.string.pass_change_p_stat), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(auth::isFinishing);
        assertEquals(EMAIL, drawerHeader(main));
        assertEquals("{\"Message\":\"Invalid_email_or_password\"}", post("RegUsers/login",
                "{\"email\":\"" + EMAIL + "\",\"Password\":\"secret1\"}"));
    }

    // ---- helpers

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog waitForAlert(AlertDialog previous) throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AuthActivity openAuth(MainActivity main) {
        clickDrawer(main, MainActivity.ITEM_LOGIN);
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void submit(AuthActivity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.log_reg)).setText(email);
        ((EditText) auth.findViewById(R.id.password_reg)).setText(password);
        auth.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickDrawer(MainActivity main, int item) {
        ListView list = main.findViewById(R.id.drawer_list);
        list.performItemClick(null, item + list.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String drawerHeader(MainActivity main) {
        ListView list = main.findViewById(R.id.drawer_list);
        return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
    }

    static String drawerItem(MainActivity main, int item) {
        ListView list = main.findViewById(R.id.drawer_list);
        return (String) list.getAdapter().getItem(item + list.getHeaderViewsCount());
    }

    /** A user made and confirmed straight on the stand-in, as set-up. */
    static void registerConfirmed(String email, String password) throws Exception {
        String id = post("RegUsers", "{\"email\":\"" + email + "\",\"Password\":\"" + password + "\"}").replaceAll("\\D", "");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/RegUsers/Confirm/" + id).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int x) throws java.io.IOException {
            a.write(x);
            b.write(x);
        }
    }
}
