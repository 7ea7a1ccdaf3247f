/*
 * Drives sign-in, registration, password reset and account confirmation against a remote RegUsers
 * API. It switches one screen between these modes by rewiring the same views. Button handlers
 * check the email and password fields, then start an AsyncTask whose background step does the HTTP
 * request and whose main-thread onPostExecute hands the outcome to an OnTaskComplete callback
 * defined here. The tasks report back mostly through the static fields id and isActive rather than
 * the result string, so each callback reads them after its own task has written them. Success
 * saves the user in the default SharedPreferences and closes the activity, usually also calling
 * MainActivity.finishAuth. A pending confirmation is kept under the CONF_ keys so a later launch
 * in registration mode opens the confirmation screen directly.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.OnTaskComplete;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    /**
     * True while the registration form is shown and false for sign-in; it also picks the endpoint
     * FetchData posts to. setWindow reads it as the mode being left, so before a setWindow call
     * its value is the opposite of the mode wanted.
     */
    private boolean reg_flag;
    private boolean change_pass;
    /**
     * Shared with the static tasks: FetchData.onPostExecute clears it, then fills it with the
     * server's Id on success, so an empty string after a request means refusal or failure. Being
     * static it outlives an activity instance, which is why onCreate resets it.
     */
    private static String id = "";
    private RadioButton reg_but;
    private RadioButton log_but;
    /**
     * Whether the password field currently shows plain text; the eye button toggles it together
     * with its icon.
     */
    private boolean pass_show;
    /**
     * Preference keys for the signed-in user, written once sign-in or confirmation succeeds.
     */
    final String ID = "user_id";
    final String LOGIN = "login";
    /**
     * CONF_FLAG true marks a created account still waiting for confirmation; CONF_ID and
     * CONF_LOGIN hold that account's id and email until tryReg clears them.
     */
    final String CONF_FLAG = "conf_flag";
    final String CONF_ID = "conf_id";
    final String CONF_LOGIN = "conf_login";
    /**
     * Activation state from the server, kept as text. FetchData sets it from a sign-in reply, and
     * ReceiveConfirmationData overwrites it with the raw body of a successful check. It starts
     * null, and tryReg compares with the literal first so a null value counts as not active.
     */
    private static String isActive;
    /**
     * Progress dialog shown by the click handlers before a request starts; their early exits and
     * the FetchData callbacks in onlogButClick, onregButClick and tryAuth dismiss it.
     */
    Progress_dialog p_dialog;
    /**
     * Seconds left before the resend button is enabled again. The resend Timer thread decrements
     * it and the UI thread displays it, and it is carried across recreation through the instance
     * state.
     */
    int count;


    /**
     * Starts in sign-in mode with the password hidden and no countdown running; onCreate then
     * overrides reg_flag from the Intent.
     */
    public AuthActivity(){
        reg_flag = false;
        change_pass = false;
        pass_show = false;
        count = 0;
   }

    /**
     * Returns true whenever the system has an active network record. It does not ask whether that
     * network is connected, so a request can still fail later and end in a task's IOException
     * branch.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no network the activity shows a toast and finishes without inflating any layout.
        if (isOnline()) {
            // The launching Intent must carry a reg_flag boolean extra; getExtras() returns null
            // when there are no extras, and this call would then throw.
            reg_flag = getIntent().getExtras().getBoolean("reg_flag");
            // Clears an id left in the static field by an earlier instance, so an old id cannot be
            // read as a fresh server answer.
            id = "";
            setContentView(R.layout.activity_reg);
            final SegmentedGroup sg = (SegmentedGroup) findViewById(R.id.segmented);

            p_dialog = new Progress_dialog();
            log_but = (RadioButton) findViewById(R.id.button_log);
            // The segment listeners set reg_flag to the mode being left, and setWindow then flips
            // it. For example, tapping sign-in sets reg_flag true, setWindow takes its else
            // branch, shows the login form and stores false.
            log_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reg_flag = true;
                    setWindow();
                }
            });
            reg_but = (RadioButton) findViewById(R.id.button_reg);
            reg_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reg_flag = false;
                    setWindow();
                }
            });
            // Registration mode. If a confirmation is pending, the confirmation layout replaces
            // the form; otherwise the registration form is wired up.
            if (reg_flag) {
                reg_but.setChecked(true);

                // The default SharedPreferences file is the same whichever context is used to get
                // it, so the CONF_ keys written by the callbacks through the application context
                // are read here.
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

                if (!sPref.getBoolean(CONF_FLAG, false)) {
                    Button btn = (Button) findViewById(R.id.button2);
                    btn.setText(R.string.registration);
                    // The progress dialog is shown before onregButClick runs its checks, so each
                    // failure path of that method dismisses it again.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            p_dialog.show(getFragmentManager(), "");
                            onregButClick(v);
                        }
                    });
                    TextView txt = (TextView) findViewById(R.id.textView4);
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(R.string.reg_info);
                    TextView forget = (TextView) findViewById(R.id.forget_click);
                    forget.setVisibility(View.GONE);
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    this.setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setTitle(R.string.registration);

                    final ImageButton eye_but = (ImageButton) findViewById(R.id.eye_but);
                    eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                    final EditText password_reg = (EditText) findViewById(R.id.password_reg);
                    eye_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Switches the password between plain and masked text. Only one form
                            // is wired per onCreate, so one pass_show flag serves both eye-button
                            // listeners.
                            if (!pass_show) {
                                pass_show = true;
                                eye_but.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                                password_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            } else {
                                pass_show = false;
                                eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                                password_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }


                        }
                    });
                } else {
                    // A pending confirmation replaces the form entirely. The email and id come
                    // from the CONF_ keys stored when the account was created, and fall back to
                    // empty strings if either key is missing.
                    setContentView(R.layout.confirm_layout);
                    final String buf_email = sPref.getString(CONF_LOGIN, "");
                    final String buf_id = sPref.getString(CONF_ID, "");

                    TextView t = (TextView) findViewById(R.id.activation_info);

                    // The confirmation text is built from two string resources around the stored
                    // email.
                    t.setText(getString(R.string.activation_info1) + " " + buf_email + " " + getString(R.string.activation_info2));

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    this.setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setTitle(R.string.registration);

                    Button continue_but = (Button) findViewById(R.id.continue_but);
                    // Continue asks the server whether the stored id is active now, and resend
                    // asks it to send the confirmation again. Both use the values read from
                    // preferences above, not the static id.
                    continue_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tryReg(buf_id, buf_email);
                        }
                    });

                    Button resend_btn = (Button) findViewById(R.id.repeat_send);
                    resend_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resendToEmail(buf_id, buf_email);
                        }
                    });

                }

            } else {
                // Sign-in mode: the same button and texts are rewired for login, and the
                // forgot-password link is shown and wired.
                Button btn = (Button) findViewById(R.id.button2);
                btn.setText(R.string.log_in);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p_dialog.show(getFragmentManager(), "");
                        onlogButClick(v);
                    }
                });
                TextView txt = (TextView) findViewById(R.id.textView4);
                txt.setText(R.string.auth_info);
                TextView forget = (TextView) findViewById(R.id.forget_click);
                forget.setVisibility(View.VISIBLE);
                forget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onForgetClick(view);
                    }
                });
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                this.setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.log_in);

                final ImageButton eye_but = (ImageButton) findViewById(R.id.eye_but);
                eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                final EditText password_reg = (EditText) findViewById(R.id.password_reg);
                eye_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!pass_show) {
                            pass_show = true;
                            eye_but.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                            password_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            pass_show = false;
                            eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                            password_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }


                    }
                });
            }

        }else{
            Toast toast = Toast.makeText(this, R.string.conn_err, Toast.LENGTH_LONG);
            toast.show();
            finish();
        }

    }


    /**
     * Up in the toolbar behaves like Back, which closes the activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Respond to the action bar's Up/Home button
        onBackPressed();
        return true;
    }

    /**
     * Back finishes the activity directly, so it also leaves the reset and confirmation views
     * without returning to the form.
     */
    @Override
    public void onBackPressed() {
            finish();
   }



    /**
     * Flips between the registration and sign-in forms, reading reg_flag as the mode currently
     * shown and storing the new one. Switching to registration while CONF_FLAG is set loads the
     * confirmation layout instead, and in that case reg_flag stays false.
     */
    public void setWindow(){

        if (!reg_flag) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

            // The eye button keeps the listener set in onCreate, since both forms share the same
            // views.
            if (!sPref.getBoolean(CONF_FLAG, false)) {
                reg_flag = true;
                Button btn = (Button) findViewById(R.id.button2);
                btn.setText(R.string.registration);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        p_dialog.show(getFragmentManager(), "");
                        onregButClick(v);
                    }
                });
                TextView txt = (TextView) findViewById(R.id.textView4);
                txt.setVisibility(View.VISIBLE);
                txt.setText(R.string.reg_info);
                TextView forget = (TextView) findViewById(R.id.forget_click);
                forget.setVisibility(View.GONE);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                this.setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.registration);



            } else {


                // From here the screen shows the confirmation layout, wired the same way as in
                // onCreate with the stored email and id.
                setContentView(R.layout.confirm_layout);
                final String buf_email = sPref.getString(CONF_LOGIN, "");
                final String buf_id = sPref.getString(CONF_ID, "");

                TextView t = (TextView) findViewById(R.id.activation_info);

                t.setText(getString(R.string.activation_info1) + " " + buf_email + " " + getString(R.string.activation_info2));

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                this.setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.registration);

                Button continue_but = (Button) findViewById(R.id.continue_but);
                continue_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tryReg(buf_id, buf_email);
                    }
                });

                Button resend_btn = (Button) findViewById(R.id.repeat_send);
                resend_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendToEmail(buf_id, buf_email);
                    }
                });


            }

        } else {

            // Leaving registration. reg_flag becomes false before the button is rewired, so the
            // FetchData built on the next click posts to the login endpoint.
            reg_flag = false;
            Button btn = (Button) findViewById(R.id.button2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p_dialog.show(getFragmentManager(), "");
                    onlogButClick(v);
                }
            });
            btn.setText(R.string.log_in);
            TextView txt = (TextView) findViewById(R.id.textView4);
            txt.setText(R.string.auth_info);
            TextView forget = (TextView) findViewById(R.id.forget_click);
            forget.setVisibility(View.VISIBLE);
            forget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onForgetClick(view);
                }
            });

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            this.setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.log_in);




        }
    }

    /**
     * Turns the form into a password-reset form: the segment control is hidden, a link back to
     * sign-in appears, and the main button submits an email plus a new password. The button first
     * checks whether that pair already signs in; if so, the user is signed in directly. Otherwise
     * ChangePassword asks the server to set the password, and tryAuth then keeps offering to retry
     * login until it succeeds.
     */
    public void onForgetClick(View view) {
        final SegmentedGroup sg = (SegmentedGroup) findViewById(R.id.segmented);
        sg.setVisibility(View.GONE);
        final TextView manage = (TextView) findViewById(R.id.textView6);
        manage.setVisibility(View.VISIBLE);
        manage.setText(R.string.log_in);
        manage.setPaintFlags(manage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The back link sets reg_flag true so that setWindow takes its sign-in branch, and it
        // shows the segment control hidden above again.
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sg.setVisibility(View.VISIBLE);
                manage.setVisibility(View.GONE);
                reg_flag = true;
                setWindow();
            }
        });
        TextView forget = (TextView) findViewById(R.id.forget_click);
        forget.setVisibility(View.GONE);
        TextView txt = (TextView) findViewById(R.id.textView4);
        txt.setText(R.string.forget_info);
        final Button btn = (Button) findViewById(R.id.button2);
        btn.setText(R.string.change_pass);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fields are looked up at click time, so their values are whatever is typed
                // when the button is pressed.
                final EditText log_reg = (EditText) findViewById(R.id.log_reg);
                final EditText password_reg = (EditText) findViewById(R.id.password_reg);
                final String buf_email = String.valueOf(log_reg.getText());
                final String buf_pas = String.valueOf(password_reg.getText());
                // Same check as the other forms: a non-empty string matching
                // Patterns.EMAIL_ADDRESS and a password of at least six characters. Unlike the
                // login and registration buttons, this one shows no progress dialog before its
                // first request.
                if (log_reg.getText().length()> 0&& Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches() && password_reg.getText().length() >= 6) {
                    // Tries the new credentials with a login request first (reg_flag false); if
                    // they already work, no change request is sent.
                    FetchData data = new FetchData(new OnTaskComplete() {
                        @Override
                        public void onTaskCompleted(String result) {

                            // An empty id means the login was refused, so a change request is sent
                            // with the same email and new password.
                            if (id.equals("")) {
                                ChangePassword changeData = new ChangePassword(new OnTaskComplete() {
                                    @Override
                                    public void onTaskCompleted(String result) {


                                        // ChangePassword returns the HTTP status as digits, or an
                                        // exception message on failure. A non-numeric result or a
                                        // 404 shows the error dialog; any other numeric status,
                                        // for example 200, shows the progress dialog and goes on
                                        // to tryAuth.
                                        if(!result.matches("\\d+") || Integer.valueOf(result) == HttpURLConnection.HTTP_NOT_FOUND){
                                            AlertDialog.Builder builder;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                builder = new AlertDialog.Builder(AuthActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                            } else {
                                                builder = new AlertDialog.Builder(AuthActivity.this);
                                            }
                                            builder.setTitle(R.string.auth_err)
                                                    .setMessage(R.string.auth_err_text)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                        }else {
                                            p_dialog.show(getFragmentManager(), "");
                                            tryAuth(buf_email, buf_pas);
                                        }
                                    }
                                });
                                changeData.setLogin(buf_email);
                                changeData.setPassword(buf_pas);
                                changeData.execute();
                            }else{
                                // The new password already signs in. After the user acknowledges,
                                // the id and email are saved as the signed-in user, and
                                // MainActivity is told before the activity closes.
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(AuthActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(AuthActivity.this);
                                }
                                builder.setTitle(R.string.authorization)
                                        .setMessage(R.string.pass_change_n_stat)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                                SharedPreferences.Editor ed = sPref.edit();
                                                ed.putString(ID, id);
                                                ed.putString(LOGIN, buf_email);
                                                ed.apply();
                                                String m = getString(R.string.log_out);
                                                MainActivity.finishAuth(buf_email);
                                                finish();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                            }
                    }, false);
                    data.setLogin(buf_email);
                    data.setPassword(buf_pas);

                    data.execute();

                }else{
                    // Both checks run separately, so a bad email together with a short password
                    // produces two toasts.
                    if (password_reg.getText().length() < 6)
                    {
                        Toast toast = Toast.makeText(AuthActivity.this, R.string.pass_err, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if(log_reg.getText().length()== 0 || !Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches()){
                        Toast toast = Toast.makeText(AuthActivity.this, R.string.email_err, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });

    }



    /**
     * Logs in with the given credentials. While the server still refuses them, it shows a dialog
     * whose OK button tries again; a second refusal calls tryAuth itself, which shows the same
     * dialog, so the cycle repeats until login succeeds or the dialog is dismissed without OK. On
     * success the user is saved and MainActivity.finishAuth runs before the activity closes. The
     * endpoint follows reg_flag as it is when each FetchData is built.
     */
    private void tryAuth(final String buf_email, final String buf_pas) {

        FetchData data = new FetchData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String result) {

                // Both callers show the progress dialog right before calling tryAuth, so it is
                // dismissed first whatever the outcome.
                p_dialog.dismiss();

                if (!id.equals("")) {

                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(AuthActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(AuthActivity.this);
                    }
                    builder.setTitle(R.string.authorization)
                            .setMessage(R.string.pass_change_p_stat)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                    SharedPreferences.Editor ed = sPref.edit();
                                    ed.putString(ID, id);
                                    ed.putString(LOGIN, buf_email);
                                    ed.apply();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the soft keyboard with the token of the window's root
                                    // view before the activity closes.
                                    imm.hideSoftInputFromWindow(AuthActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    String m = getString(R.string.log_out);
                                    MainActivity.finishAuth(buf_email);
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }else{
                    AlertDialog.Builder builder;
                    // This dialog uses the default theme on every API level, unlike the other
                    // alert dialogs here.
                    builder = new AlertDialog.Builder(AuthActivity.this );
                    builder.setTitle(R.string.authorization)
                            .setMessage(R.string.change_pass_info)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {

                                    p_dialog.show(getFragmentManager(), "");
                                    FetchData data = new FetchData(new OnTaskComplete() { // auth
                                        @Override
                                        public void onTaskCompleted(String result) {
                                            p_dialog.dismiss();

                                            // A success on the retry saves the user straight away
                                            // with no further dialog, and dismisses the retry
                                            // dialog as well.
                                            if (!id.equals("")) {
                                                dialog.dismiss();
                                                SharedPreferences sPref1 = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                                SharedPreferences.Editor ed1 = sPref1.edit();

                                                ed1.putString(ID, id);
                                                ed1.putString(LOGIN, buf_email);
                                                ed1.apply();
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(AuthActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                                String m = getString(R.string.log_out);
                                                MainActivity.finishAuth(buf_email);
                                                finish();
                                            }else{
                                                // Still refused: the progress dialog is shown again
                                                // and tryAuth repeats the whole cycle, including its
                                                // own first login attempt.
                                                p_dialog.show(getFragmentManager(), "");
                                                tryAuth(buf_email,buf_pas);
                                            }
                                        }
                                    },reg_flag);
                                    data.setLogin(buf_email);
                                    data.setPassword(buf_pas);
                                    data.execute();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

            }
        }, reg_flag);
        data.setLogin(buf_email);
        data.setPassword(buf_pas);

        data.execute();
    }

    /**
     * Checks the form, logs in through FetchData and branches on the outcome. An active account is
     * saved and the activity closes. An account not yet active is stored as pending and the
     * confirmation layout is shown. A refusal shows an error dialog. The progress dialog is
     * expected to be showing already.
     */
    public void onlogButClick(View view) {

        final EditText log_reg = (EditText) findViewById(R.id.log_reg);
        final EditText password_reg = (EditText) findViewById(R.id.password_reg);
        String m = getString(R.string.log_out);
                if (log_reg.getText().length() > 0 && password_reg.getText().length() >= 6 && Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches()) {
            // Going offline after the checks passed shows a toast and also closes the activity, so
            // what was typed is lost.
            if (isOnline()) {

                final String buf_email = String.valueOf(log_reg.getText());
                final String buf_pas = String.valueOf(password_reg.getText());

                if (!buf_email.equals("") && !buf_pas.equals("")) {

                    FetchData data = new FetchData(new OnTaskComplete() {
                        @Override
                        public void onTaskCompleted(String result) {
                            p_dialog.dismiss();
                            // Hiding the keyboard is wrapped in try/catch, so a missing service or
                            // window token only prints a stack trace and the result is still
                            // handled.
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(AuthActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!id.equals("")) {
                                // Accepts the activation flag as either True or true; any other
                                // value leads to the confirmation screen.
                                if(isActive.equals("True")||isActive.equals("true")) {
                                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                    SharedPreferences.Editor ed = sPref.edit();

                                    ed.putString(ID, id);
                                    ed.putString(LOGIN, buf_email);
                                    ed.apply();

                                    MainActivity.finishAuth(buf_email);
                                    finish();
                                }else{
                                    // The account exists but is not active. Its email and id go
                                    // under the CONF_ keys with CONF_FLAG true, so a later launch
                                    // in registration mode reopens this screen.
                                    // MainActivity.finishAuth is called here too, before
                                    // confirmation.
                                    setContentView(R.layout.confirm_layout);

                                    SharedPreferences sPref1 = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                    SharedPreferences.Editor ed = sPref1.edit();
                                    ed.putString(CONF_LOGIN, buf_email);
                                    ed.putString(CONF_ID, id);
                                    ed.putBoolean(CONF_FLAG, true);
                                    MainActivity.finishAuth(buf_email);

                                    ed.apply();
                                    final Toolbar toolbar =(Toolbar)findViewById(R.id.toolbar);
                                    AuthActivity.this.setSupportActionBar(toolbar);
                                    AuthActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                    AuthActivity.this.getSupportActionBar().setTitle(R.string.confirmation);

                                    final Button continue_but = (Button) findViewById(R.id.continue_but);
                                    TextView t = (TextView) findViewById(R.id.activation_info);

                                    t.setText(getString(R.string.activation_info1) + " " + buf_email + " " + getString(R.string.activation_info2));

                                    continue_but.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Continue and resend read the static id when they are
                                            // clicked; no FetchData runs on this screen, so it
                                            // still holds the id from this login.
                                            tryReg( id, buf_email);
                                        }
                                    });

                                    // Cancel closes the activity but leaves the CONF_ keys set, so
                                    // the pending confirmation survives.
                                    TextView cancel = (TextView) findViewById(R.id.cancel);
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            finish();
                                        }
                                    });


                                    Button resend_btn = (Button) findViewById(R.id.repeat_send);
                                    resend_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resendToEmail(id, buf_email);
                                        }
                                    });

                                }

                            } else {
                                // An empty id covers every failure FetchData reports: a non-200
                                // status, a body that does not parse, a network error, or a reply
                                // led by Message or Error.
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(AuthActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(AuthActivity.this);
                                }
                                builder.setTitle(R.string.auth_err)
                                        .setMessage(R.string.auth_err_text)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                    }, reg_flag);


                    data.setLogin(buf_email);
                    data.setPassword(buf_pas);

                    data.execute();



                } else {
                    p_dialog.dismiss();
                    Toast toast = Toast.makeText(this, R.string.input_err, Toast.LENGTH_LONG);
                    toast.show();

                }
            } else {
                p_dialog.dismiss();
                Toast toast = Toast.makeText(this, R.string.conn_err, Toast.LENGTH_LONG);
                toast.show();
                finish();
            }
        }else{
            p_dialog.dismiss();
            if (password_reg.getText().length() < 6)
            {
                Toast toast = Toast.makeText(this, R.string.pass_err, Toast.LENGTH_LONG);
                toast.show();
            }
            if(log_reg.getText().length()== 0 || !Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches()){
                Toast toast = Toast.makeText(this, R.string.email_err, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Checks the form and posts a registration. A returned id moves straight to the confirmation
     * layout: the account is stored as pending under the CONF_ keys, MainActivity.auth_flag is set
     * true and MainActivity.finishAuth is called. Any failure shows the registration error dialog.
     * Like onlogButClick, it expects the caller to have shown the progress dialog.
     */
    public void onregButClick(View view) {
        final EditText log_reg = (EditText) findViewById(R.id.log_reg);
        final EditText password_reg = (EditText) findViewById(R.id.password_reg);


        if (password_reg.getText().length() >= 6 && log_reg.getText().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches()) {
            if (isOnline()) {
                final String buf_email = String.valueOf(log_reg.getText());
                final String buf_pas = String.valueOf(password_reg.getText());

                if (!buf_email.equals("") && !buf_pas.equals("")) {

                    // reg_flag is true in registration mode, so this FetchData posts to RegUsers
                    // rather than RegUsers/login, and its onPostExecute skips reading isActive.
                    FetchData data = new FetchData(new OnTaskComplete() {
                        @Override
                        public void onTaskCompleted(String result) {
                            p_dialog.dismiss();

                            if (!id.equals("")) {

                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(AuthActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // setContentView replaces the registration form, so the listeners
                                // below attach to the confirmation layout's views.
                                setContentView(R.layout.confirm_layout);

                                SharedPreferences sPref1 = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                                SharedPreferences.Editor ed = sPref1.edit();
                                ed.putString(CONF_LOGIN, buf_email);
                                ed.putString(CONF_ID, id);
                                ed.putBoolean(CONF_FLAG, true);
                                ed.apply();
                                MainActivity.auth_flag = true;
                                MainActivity.finishAuth(buf_email);
                                final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                                AuthActivity.this.setSupportActionBar(toolbar);
                                AuthActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                AuthActivity.this.getSupportActionBar().setTitle(R.string.confirmation);

                                final Button continue_but = (Button) findViewById(R.id.continue_but);
                                TextView t = (TextView) findViewById(R.id.activation_info);

                                t.setText(getString(R.string.activation_info1) + " " + buf_email + " " + getString(R.string.activation_info2));

                                continue_but.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tryReg(id, buf_email);
                                    }
                                });

                                TextView cancel = (TextView) findViewById(R.id.cancel);
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });

                                Button resend_btn = (Button) findViewById(R.id.repeat_send);
                                resend_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        resendToEmail(id, buf_email);
                                    }
                                });
                            } else {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(AuthActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(AuthActivity.this);
                                }
                                builder.setTitle(R.string.reg_err)
                                        .setMessage(R.string.reg_err_text)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }

                        }
                    }, reg_flag);


                    data.setLogin(buf_email);
                    data.setPassword(buf_pas);

                    data.execute();
                } else {
                    p_dialog.dismiss();
                    Toast toast = Toast.makeText(this, R.string.input_err, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                p_dialog.dismiss();
                Toast toast = Toast.makeText(this, R.string.conn_err, Toast.LENGTH_LONG);
                toast.show();
                finish();
            }
        } else {
            p_dialog.dismiss();
            if (password_reg.getText().length() < 6) {
                Toast toast = Toast.makeText(this, R.string.pass_err, Toast.LENGTH_LONG);
                toast.show();
            }
            if(log_reg.getText().length()== 0 || !Patterns.EMAIL_ADDRESS.matcher(log_reg.getText()).matches()){
                Toast toast = Toast.makeText(this, R.string.email_err, Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }

    /**
     * count is saved only while a countdown has state; 0 means none is running.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (count != 0) {
            outState.putInt("timer_count", count);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is missing, which means no countdown was running at save
        // time. Restoring only puts the number back into count; no timer is started here.
        count = savedInstanceState.getInt("timer_count");
    }


    /**
     * Posts email, password and a device description as JSON to RegUsers for registration or to
     * RegUsers/login for sign-in, chosen by the reg_flag given at construction. The background
     * step returns the first line of a 200 body, or "false : " plus the status, or an exception
     * message. onPostExecute turns that into the static id and isActive, then calls the callback.
     */
    private static class FetchData extends AsyncTask<Void, Void, String> {

        private String login = "";
        private String password = "";
        private String email = "";
        private OnTaskComplete mCallBack;
        /**
         * Decides both the endpoint and whether onPostExecute reads isActive. It is copied at
         * construction, so later changes to the activity's reg_flag do not affect a task already
         * built.
         */
        private boolean reg_flag;

        FetchData(OnTaskComplete c, boolean reg_flag) {
            this.mCallBack = c;
            this.reg_flag = reg_flag;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        @Override
        protected String doInBackground(Void... voids) {

            String link = API_String.api_str + "RegUsers/login";
            String link_reg = API_String.api_str + "RegUsers";
            String date = "";

            // DeviceInfo combines the model name and the SDK level; for example, model M1 on API
            // 28 gives "M1, version SDK: 28".
            String model =  Build.MODEL;
            String  version = String.valueOf(Build.VERSION.SDK_INT);
            String information = String.format("%s, version SDK: %s", model, version);


            URL url;
            try {
                if (reg_flag) {
                    url = new URL(link_reg);
                } else {
                    url = new URL(link);
                }
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("email", login);
                postDataParams.put("Password", password);
                postDataParams.put("DeviceInfo", information);


                // The body is written before connect(); getOutputStream already opens the
                // connection, so the later connect() has no further effect.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", " application/json;charset=utf-8");

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(postDataParams.toString());
                writer.flush();
                writer.close();
                os.close();


                conn.connect();

                // Because of the break, only the first line of a 200 body is kept. A JSON reply
                // spread over several lines arrives cut short, and parsing it in onPostExecute
                // then fails.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuffer sb = new StringBuffer();
                    String line;

                    while ((line = in.readLine()) != null) {

                        sb.append(line);
                        break;
                    }


                    in.close();


                    date = sb.toString();
                } else {
                    // A non-200 answer becomes text such as "false : 401", which is not JSON, so
                    // onPostExecute leaves id empty.
                    date = "false : " + conn.getResponseCode();
                }
            } catch (MalformedURLException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();

            } catch (JSONException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();

            } catch (ProtocolException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();

            } catch (IOException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();

            }


            return date;
        }


        @Override
        protected void onPostExecute(String result) {
            // Cleared first, so a failed request never leaves the id from an earlier one.
            id = "";
            try {

                JSONObject jsonObject = new JSONObject(result);
                // The reply counts as a refusal when the first key the JSONObject yields is
                // Message or Error. Otherwise Id must be present; getString throws if it is not,
                // which lands in the catch with id still empty.
                String firstWord = jsonObject.keys().next();
                if (mCallBack != null && !result.equals("")) {
                    if (!firstWord.equals("Message") && !firstWord.equals("Error")) {
                        id = jsonObject.getString("Id");
                        // isActive is read only from sign-in replies; in registration mode it
                        // keeps its previous value.
                        if (!reg_flag) {
                            isActive = jsonObject.getString("isActive");
                        }
                    }
                    mCallBack.onTaskCompleted(result);
                } else {
                    mCallBack.onTaskCompleted(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // No answer, or not JSON: the callback still runs, and the caller shows its refusal.
                mCallBack.onTaskCompleted(result);
            }

        }
    }



    /**
     * Posts email and new password to RegUsers/ChangePassword and reports only the HTTP status as
     * a decimal string, such as "200" or "404"; the response body is never read. On an exception
     * it reports the exception's message.
     */
    private static class ChangePassword extends AsyncTask<Void, Void, String> {

        private String login = "";
        private String password = "";
        private String email = "";
        private OnTaskComplete mCallBack;
        private boolean reg_flag;

        ChangePassword(OnTaskComplete c) {
            this.mCallBack = c;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }

        @Override
        protected String doInBackground(Void... voids) {

            String link = API_String.api_str + "RegUsers/ChangePassword";


            URL url;
            try {


                     url = new URL(link);
                 JSONObject postDataParams = new JSONObject();
                 postDataParams.put("email", login);
                 postDataParams.put("Password", password);


                 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                 conn.setRequestMethod("POST");
                 conn.setDoInput(true);
                 conn.setDoOutput(true);
                 conn.setRequestProperty("Content-Type", " application/json;charset=utf-8");

                 OutputStream os = conn.getOutputStream();

                 BufferedWriter writer = new BufferedWriter(
                         new OutputStreamWriter(os, "UTF-8"));

                 writer.write(postDataParams.toString());
                 writer.flush();
                 writer.close();
                 os.close();

                conn.connect();



                // getResponseCode sends the request and waits for the status line, and the number
                // is all the caller receives.
                return Integer.toString(conn.getResponseCode());
            } catch (MalformedURLException e) {
                Log.d("err", e.getMessage());
                return e.getMessage();

            }  catch (JSONException e) {
                Log.d("err", e.getMessage());
                return e.getMessage();

            } catch (ProtocolException e) {
                Log.d("err", e.getMessage());
                return e.getMessage();

            } catch (IOException e) {
                Log.d("err", e.getMessage());
                return e.getMessage();

            }



        }


        @Override
        protected void onPostExecute(String result) {

                // Hands the raw status string to the caller without parsing it, unlike FetchData;
                // the caller checks it for digits.
                mCallBack.onTaskCompleted(result);

        }
    }

    /**
     * Asks the server to send the confirmation again and reads the reply. A Message JSON is shown
     * as a toast, using a localized text for Email_confirmed_already. "200" confirms the send and
     * locks the resend button for 60 seconds. Anything else shows a generic error toast.
     */
    private void resendToEmail(final String userId, final String buf_email) {
        ResendEmailConfirm data = new ResendEmailConfirm(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String result) {


                // The Message check comes first because ResendEmailConfirm passes on the server's
                // error JSON with an added code field; a plain "200" never contains that word.
                if(result.contains("Message")){

                    try {
                        JSONObject json_data = new JSONObject(result);
                        String res = json_data.getString("Message");
                        if(res.equals("Email_confirmed_already")){
                            Toast toast = Toast.makeText(AuthActivity.this, getResources().getString(R.string.email_confirmed_already), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(AuthActivity.this, res, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(result.equals("200")) {
                    String message = String.format("%s %s %s", getString(R.string.activation_info1), buf_email, getString(R.string.confirm_message));
                    Toast toast = Toast.makeText(AuthActivity.this, message, Toast.LENGTH_SHORT);
                    toast.show();

                    //set timer to press "send" btn
                    final Button resend_btn = (Button) findViewById(R.id.repeat_send);
                    // The button stays disabled while the text next to it counts down from 60; the
                    // text's icon background is removed for the count and put back at the end.
                    resend_btn.setEnabled(false);
                    final TextView text = (TextView) findViewById(R.id.textView_resend);
                    text.setBackground(null);
                    text.setText("60");

                    final Timer timer = new Timer();
                    count = 60;
                    // The first tick comes after one second, then one each second. count changes
                    // on the Timer thread and is shown through runOnUiThread; after 60 ticks count
                    // is 0, the button is enabled again and the timer stops. Since the button is
                    // disabled meanwhile, it cannot start a second timer.
                    timer.scheduleAtFixedRate(new TimerTask() {

                        @Override
                        public void run() {
                            count--;
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    text.setText(String.valueOf(count));

                                    if (count <= 0) {
                                        resend_btn.setEnabled(true);
                                        text.setText("");
                                        text.setBackgroundResource(R.drawable.ic_repeat_send);
                                    }
                                }
                            });
                            // The cancel runs on the Timer thread right after the final UI update
                            // is posted, so count stops at 0.
                            if (count <= 0) {
                                timer.cancel();
                            }
                        }

                    }, 1000, 1000);
                }
                else{
                    // Reached for any other status digits, for the empty result returned when
                    // userId is empty, and for an exception message.
                    Toast toast = Toast.makeText(AuthActivity.this, R.string.err_send_message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }, buf_email, userId);
        data.execute();
    }


    /**
     * POSTs {"Email": email} to RegUsers/SendRegistrationEmail/ when a user id is known; the id
     * only decides whether the request is made and is not sent. It returns "200" on success. On an
     * error status it returns the error body as JSON with a code field added if the body contains
     * Message, or the bare status otherwise. With an empty id it returns an empty string.
     */
    private static class ResendEmailConfirm extends AsyncTask<Void, Void, String> {

        private String email = "";
        private String userID = "";
        private OnTaskComplete mCallBack;
        private String link;

        ResendEmailConfirm(OnTaskComplete c, String email, String userID) {
            this.mCallBack = c;
            this.email = email;
            this.userID = userID;
            // The user id is not appended to this URL, unlike the one in ReceiveConfirmationData.
            this.link = API_String.api_str + "RegUsers/SendRegistrationEmail/";
        }

        @Override
        protected String doInBackground(Void... voids) {
            String date = "";
            try {
                if (!this.userID.equals("")) {

                    URL url;

                    JSONObject postDataParams = new JSONObject();
                    postDataParams.put("Email", email);
                    url = new URL(link);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", " application/json;charset=utf-8");

                    // Here connect() runs before getOutputStream, the reverse of the other tasks;
                    // either way the body written below is sent with the request.
                    conn.connect();

                    OutputStream os = conn.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    writer.write(postDataParams.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        date = Integer.toString(responseCode);
                    }else {

                        // Non-200 replies are read from getErrorStream, which holds the server's
                        // error body, and all its lines are joined.
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                        StringBuffer response = new StringBuffer();
                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        date = response.toString();
                        // Example: the error body {"Message":"Email_confirmed_already"} with
                        // status 400 becomes the same object plus "code":400, which resendToEmail
                        // then parses.
                        if(date.contains("Message")){
                            JSONObject json_data = new JSONObject(date);
                            json_data.put("code", responseCode);
                            date = json_data.toString();
                        }else{
                            date = Integer.toString(responseCode);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();
            } catch (JSONException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();
            } catch (ProtocolException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();
            } catch (IOException e) {
                Log.d("err", e.getMessage());
                date = e.getMessage();
            }
            return date;
        }


        @Override
        protected void onPostExecute(String result) {
            mCallBack.onTaskCompleted(result);
        }
    }

    /**
     * Asks the server whether the account is active now. If it is, the account becomes the
     * signed-in user: ID and LOGIN get the id and email, the CONF_ values are cleared, CONF_FLAG
     * is set false, and the activity closes. Otherwise a dialog says the account is not active
     * yet. The decision reads the static isActive that ReceiveConfirmationData sets, not the
     * callback's result.
     */
    private void tryReg(final String id, final String buf_email) {
        ReceiveConfirmationData data = new ReceiveConfirmationData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String result) {

                // Only the exact lowercase text true counts here, whereas the sign-in check also
                // accepts True. If the check request failed, isActive keeps its earlier value.
                if ("true".equals(isActive)) {
                    // Local copies of the activity's key constants with the same values; the
                    // parameter id shadows the static field.
                    String LOGIN = "login";
                    String ID = "user_id";
                    final String CONF_ID = "conf_id";
                    final String CONF_LOGIN = "conf_login";
                    final String CONF_FLAG = "conf_flag";
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(AuthActivity.this.getApplicationContext());
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString(ID, id);
                    ed.putString(LOGIN, buf_email);
                    // With the CONF_ keys and flag cleared, the next launch in registration mode
                    // shows the registration form again instead of the confirmation screen.
                    ed.putString(CONF_ID, "");
                    ed.putString(CONF_LOGIN, "");
                    ed.putBoolean(CONF_FLAG, false);
                    ed.apply();
                    finish();
                } else {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(AuthActivity.this);
                    builder.setTitle(R.string.registration)
                            .setMessage(R.string.activation)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }, id);
        data.execute();
    }

    /**
     * GETs RegUsers/EmailConfirmed/ followed by the user id and, on 200, writes the whole body
     * into the static isActive from the background thread. Its returned string stays empty on
     * success and otherwise holds "false : " plus the status or an exception message; tryReg does
     * not read it.
     */
    private class ReceiveConfirmationData extends AsyncTask<Void, Void, String>{

        private OnTaskComplete mCallBack;
        private String userID;
        private String link;

        ReceiveConfirmationData(OnTaskComplete c, String id) {
            this.mCallBack = c;
            this.userID = id;
            // The user id is appended directly after the trailing slash when the request is built.
            this.link = API_String.api_str + "RegUsers/EmailConfirmed/";
        }


        @Override
        protected String doInBackground(Void... voids) {
            String date = "";
            try
            {
                // An empty id skips the request, returns an empty string and leaves isActive
                // unchanged.
                if(!this.userID.equals("")){
                    URL url;
                    url = new URL(link + this.userID);

                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();

                    conn.setRequestMethod("GET");

                    // getInputStream is called before getResponseCode, and for a 4xx or 5xx status
                    // it throws an IOException. Such replies therefore end in the catch, and only
                    // other non-200 codes reach the "false : " branch.
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));


                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        String line, result = "";
                        // Lines are joined without separators, so a trailing newline does not
                        // become part of the value.
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                        isActive = result;
                    }else {
                        date = "false : " + responseCode;
                    }
                }
            }catch (Exception e)
            {
                date = e.getMessage();
            }

            return date;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the background step has written isActive, so the
            // callback sees the updated value.
            mCallBack.onTaskCompleted(result);
        }
    }
}
