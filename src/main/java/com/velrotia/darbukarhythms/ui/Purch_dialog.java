package com.velrotia.darbukarhythms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purch_dialog extends DialogFragment {


    private static TextView []titles;
    private static TextView[] descrs;
    private static Button []purch_buts;
    private static Fragment root_fragment;
    RecyclerView recyclerView;
    /**
     * Read from the "subs" argument; it feeds the purchase list and, in checkSubs, is searched for
     * any id the user already owns.
     */
    ArrayList<Subscription> subscriptions;
    /**
     * Static, so one list is shared by every instance and outlives the dialog; checkSubs clears
     * and refills it, and listeners receive this same list object.
     */
    private static ArrayList<String> user_subscriptions = new ArrayList<>();
    /**
     * Set when the billing service connects and nulled on disconnect; checkSubs does nothing while
     * it is null.
     */
    IInAppBillingService mPurchaseService;
    /**
     * Static and replaced by a new connection on every log_process call.
     */
    private static ServiceConnection mServiceConn;
    View v;
    private SegmentedGroup sg;
    private RadioButton log_but;
    private RadioButton reg_but;
    /**
     * Static credentials, overwritten by each login or registration click before the request is
     * built; log_in and registration read them from here, not from the views.
     */
    static String email = "";
    static String password = "";
    private static boolean reg_flag = false;
    /**
     * Static user id: FetchData.onPostExecute empties it and sets it only on a successful answer,
     * so callbacks treat "" as refused or failed; onCreateView also clears it on each open.
     */
    static String id = "";
    /**
     * Static activation state, taken from the login JSON or from the EmailConfirmed response body;
     * callers compare it with "true", and some also accept "True".
     */
    static String isActive = "";
    Button log_reg;
    private Progress_dialog p_dialog;
    private OnlogInFinishedListener onloglistener;
    String AUTH = "auth";
    String BUY = "buy";
    /**
     * Starts as BUY, but onCreateView overwrites it with the "status" argument, which may be null.
     */
    String status = BUY;
    TextView forget_pass;
    TextView info;
    Context context;
    /**
     * From the "video_dialog" argument; when true, login success looks for an owned subscription
     * among subscriptions; when false, the owned list is only passed on and MainActivity.auth_flag
     * is cleared.
     */
    boolean  video_dialog = true;
    TextView manage;
    Dialog dialog;
    /**
     * One toggle state shared by every eye-button handler this class installs.
     */
    boolean pass_show = false;
    private OnDismissListener listener;

    /**
     * ID and LOGIN hold the logged-in user; CONF_ID, CONF_LOGIN and CONF_FLAG hold a registration
     * that still waits for e-mail confirmation.
     */
    final String ID = "user_id";
    final String LOGIN = "login";
    final String CONF_ID = "conf_id";
    final String CONF_LOGIN = "conf_login";
    final String CONF_FLAG = "conf_flag";



    /**
     * onDismiss is called when a video-mode login finds no owned subscription in the offered list;
     * send is called with the owned SKUs in non-video mode.
     */
    public interface OnDismissListener {
        void onDismiss();
        void send(ArrayList<String> subs);
    }

    public void setOnDismissListener(OnDismissListener listener){
        this.listener = listener;
    }

    /**
     * Called with true and the owned SKU list when video-mode login finds an owned subscription
     * among those offered.
     */
    public interface OnlogInFinishedListener {
        void success(boolean video_dialog, ArrayList<String> subs);
    }

    public void setOnlogInFinishedListener(OnlogInFinishedListener listener){
        this.onloglistener = listener;
    }


    /**
     * Stores the host context that resendToEmail uses for its toasts.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

    }

    /**
     * The support Fragment's onAttach(Context) forwards to this Activity overload when a host
     * activity exists, so the field is set either way.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        this.context = context;

    }


    /**
     * The framework re-creates fragments through a public no-argument constructor, so state comes
     * only from the arguments bundle.
     */
    public Purch_dialog() {

    }

    /**
     * Arguments must be set: with none, b is null and the first read throws NullPointerException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle b = getArguments();
        p_dialog = new Progress_dialog();
        // Clears an id left in the static field by an earlier instance, so no callback takes it
        // for a fresh result.
        id = "";

        subscriptions = b.getParcelableArrayList("subs");
        status = b.getString("status");
        video_dialog = b.getBoolean("video_dialog");

        // Only the exact string "buy" inflates a layout here; null or any other status falls
        // through to the login form.
        if(status!=null && status.equals(BUY)) {

            v = inflater.inflate(R.layout.purchase_dialog, container, false);
            getDialog().setTitle(R.string.purchase);
            final FragmentActivity fa = getActivity();

            recyclerView = (RecyclerView) v.findViewById(R.id.purch_list);
            // The adapter gets the subscription list, the attached context and the hosting
            // activity.
            Data_Adapter_Purch adapter_purch = new Data_Adapter_Purch(subscriptions, context, fa);
            recyclerView.setAdapter(adapter_purch);
        }
        else{
            // AUTH is not "reg", so setWindow shows the login form; v is not inflated on this
            // path, so the dialog keeps the content that setWindow put on it.
            setWindow(AUTH);
        }

        return v;
    }

    /**
     * AUTH, like any status other than "reg", selects the login form.
     */
    public void onlogClick(View v){
        setWindow(AUTH);
    }

    /**
     * Rebuilds the dialog with the registration form.
     */
    public void onregClick(View v){
        setWindow("reg");
    }

    /**
     * Replaces the dialog's content view; a pending confirmation stored in preferences overrides
     * the requested form, and any status other than "reg" (such as "auth" or "log") gives the
     * login form.
     */
    public void setWindow(String status){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());;

        // CONF_FLAG is set by confirmationCheck and cleared by log_process, so it is true only
        // between registration and a confirmed login.
        boolean flag = sharedPreferences.getBoolean(CONF_FLAG,false);
        if(!flag) {

                // setContentView swaps the whole layout, so every view reference and listener
                // below must be fetched and bound again on each call.
                dialog.setContentView(R.layout.activity_reg);
                sg = (SegmentedGroup) dialog.findViewById(R.id.segmented);
                info = (TextView) dialog.findViewById(R.id.textView4);
                log_but = (RadioButton) sg.findViewById(R.id.button_log);
                reg_but = (RadioButton) sg.findViewById(R.id.button_reg);
                log_reg = (Button) dialog.findViewById(R.id.button2);

                // The segment buttons call back into setWindow, which rebuilds the layout for the
                // chosen form.
                log_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setWindow("log");
                    }
                });


                reg_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setWindow("reg");
                    }
                });

                forget_pass = (TextView) dialog.findViewById(R.id.forget_click);

                // Registration form: it shows reg_info, hides the forgot-password link, and its
                // button runs registration.
                if (status.equals("reg")) {
                     sg.check(R.id.button_reg);
                    dialog.setTitle(R.string.registration);
                    info.setVisibility(View.VISIBLE);
                    info.setText(R.string.reg_info);
                    forget_pass.setVisibility(View.GONE);

                    log_reg.setText(R.string.registration);



                    AppBarLayout tool_bar = (AppBarLayout)dialog.findViewById(R.id.appBarLayout2);
                    tool_bar.setVisibility(View.GONE);

                    final ImageButton eye_but = (ImageButton)dialog.findViewById(R.id.eye_but);
                    eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                    final EditText password_reg = (EditText)dialog.findViewById(R.id.password_reg);



                    // Each tap flips pass_show and swaps the icon: HideReturnsTransformationMethod
                    // shows the password as plain text, and PasswordTransformationMethod masks it
                    // again.
                    eye_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!pass_show){
                                pass_show = true;
                                eye_but.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                                password_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            }
                            else{
                                pass_show = false;
                                eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                                password_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }
                        }
                    });

                    log_reg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without an active network only conn_err is shown and no field is
                            // read.
                            if (isOnline()) {

                                EditText buf = (EditText) dialog.findViewById(R.id.password_reg);
                                email = String.valueOf(((EditText) dialog.findViewById(R.id.log_reg)).getText());
                                password = String.valueOf(buf.getText());

                                // Either field empty gives input_err; otherwise the password needs
                                // at least 6 characters and the e-mail must match
                                // Patterns.EMAIL_ADDRESS, so "abc12" fails even with a valid
                                // address.
                                if (!email.equals("") && !password.equals("")) {
                                    if (password.length()>=6 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                                        // The progress dialog goes on the activity's framework
                                        // FragmentManager; registration's callback dismisses it.
                                        p_dialog.show(getActivity().getFragmentManager(), "");
                                        registration();
                                    } else {
                                        // Both checks run separately, so a short password with a
                                        // bad address raises two toasts.
                                        if (password.length()<6) {
                                            Toast toast = Toast.makeText(getActivity(), R.string.pass_err, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                        if(email.length()==0||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                                            Toast toast = Toast.makeText(getActivity(),R.string.email_err, Toast.LENGTH_LONG);
                                            toast.show();
                                        }

                                    }
                                } else {
                                    Toast toast = Toast.makeText(getActivity(), R.string.input_err, Toast.LENGTH_LONG);
                                    toast.show();


                                }
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.conn_err, Toast.LENGTH_LONG);
                                toast.show();

                            }

                        }
                    });


                } else {
                    // Login form: it shows auth_info and the forgot-password link, and its button
                    // runs log_in.
                    dialog.setTitle(R.string.authorization);
                    sg.check(R.id.button_log);
                    info.setText(R.string.auth_info);
                    forget_pass.setVisibility(View.VISIBLE);
                    // The link turns this same layout into the change-password form without
                    // reloading it.
                    forget_pass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onForgetPass(view);
                        }
                    });
                    log_reg.setText(R.string.log_in);

                    AppBarLayout tool_bar = (AppBarLayout)dialog.findViewById(R.id.appBarLayout2);
                    tool_bar.setVisibility(View.GONE);

                    final ImageButton eye_but = (ImageButton)dialog.findViewById(R.id.eye_but);
                    eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                    final EditText password_reg = (EditText)dialog.findViewById(R.id.password_reg);



                    eye_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(!pass_show){
                                pass_show = true;
                                eye_but.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                                password_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            }
                            else{
                                pass_show = false;
                                eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                                password_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }
                        }
                    });




                    log_reg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same checks as the registration button; only a valid pair shows
                            // progress and calls log_in.
                            if (isOnline()) {

                                EditText buf = (EditText) dialog.findViewById(R.id.password_reg);
                                email = String.valueOf(((EditText) dialog.findViewById(R.id.log_reg)).getText());
                                password = String.valueOf(buf.getText());

                                if (!email.equals("") && !password.equals("")) {
                                    if (password.length()>=6 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                                        p_dialog.show(getActivity().getFragmentManager(), "");
                                        log_in();
                                    } else {
                                        if (password.length()<6) {
                                            Toast toast = Toast.makeText(getActivity(), R.string.pass_err, Toast.LENGTH_LONG);
                                            toast.show();
                                        }

                                        if(email.length()==0||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                                            Toast toast = Toast.makeText(getActivity(),R.string.email_err, Toast.LENGTH_LONG);
                                            toast.show();
                                        }

                                    }
                                } else {
                                    Toast toast = Toast.makeText(getActivity(), R.string.input_err, Toast.LENGTH_LONG);
                                    toast.show();


                                }
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.conn_err, Toast.LENGTH_LONG);
                                toast.show();

                            }
                        }
                    });


                }
            }
            else{

                // Reached while a registration waits for confirmation: confirm_layout is rebuilt
                // from the e-mail and id stored by confirmationCheck, so reopening the dialog
                // resumes here.
                dialog.setTitle(R.string.confirmation);
                dialog.setContentView(R.layout.confirm_layout);
                AppBarLayout tool_bar = (AppBarLayout)dialog.findViewById(R.id.appBarLayout2);
                tool_bar.setVisibility(View.GONE);
                // Missing keys give "", and tryReg and the resend task make no request for an
                // empty id.
                final String buf_email = sharedPreferences.getString(CONF_LOGIN, "");
                final String buf_id = sharedPreferences.getString(CONF_ID,"");

                TextView activation_info = (TextView) dialog.findViewById(R.id.activation_info);
                activation_info.setText(getString(R.string.activation_info1) + " " + buf_email + " " + getString(R.string.activation_info2));

                Button continue_but = (Button) dialog.findViewById(R.id.continue_but);
                continue_but.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        // Asks the server whether the stored id has been activated.
                        tryReg( buf_id,buf_email);
                    }
                });

                Button repeat_send = (Button) dialog.findViewById(R.id.repeat_send);
                repeat_send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests another confirmation mail for the stored e-mail.
                        resendToEmail(buf_id, buf_email);
                    }
                });

                TextView cancel_btn = (TextView) dialog.findViewById(R.id.cancel);
                cancel_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing keeps CONF_FLAG in preferences, so the next open shows this
                        // screen again.
                        dialog.dismiss();
                    }
                });

            }

    }

    /**
     * Seconds left on the resend countdown; the Timer thread decrements it and the main thread
     * reads it through Handler posts.
     */
    int count = 0;

    /**
     * ReceiveConfirmationData writes isActive before this callback runs; only the exact text
     * "true" leads to log_process, and any other value, including an unchanged one after an error,
     * shows the activation reminder.
     */
    private void tryReg(String buf_id, final String buf_email){
        ReceiveConfirmationData reg_connection = new ReceiveConfirmationData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String response) {
                if(isActive.equals("true")){
                    log_process();
                }
                else{
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.registration)
                            .setMessage(R.string.activation)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The reminder's button only closes the alert; the confirmation
                                // screen stays.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

            }
        }, buf_id);
        reg_connection.execute();
    }

    /**
     * Counts the device as online whenever any active network exists, and returns false when the
     * fragment is not attached to an activity.
     */
    protected boolean isOnline() {
        if (getActivity() != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                return true;
            }
            return false;
        }
        else
            return false;
    }
    /**
     * FetchData with reg_flag true posts to the registration endpoint; a non-empty id afterwards
     * means the account was created, and the dialog moves to the confirmation screen.
     */
    private void registration(){

        FetchData interconnection = new FetchData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String response) {


                // Progress is closed before either branch, so the alert never sits under it.
                p_dialog.dismiss();
                // id is set only when the response's first key is neither "Message" nor "Error"
                // and an "Id" value is present.
                if (!id.equals("")) {
                   confirmationCheck();
                } else {


                    AlertDialog.Builder builder;
                    // android.R.style.Theme_Material_Dialog_Alert exists from API 21 (LOLLIPOP),
                    // so older releases use the builder's default theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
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
        }, true);

        interconnection.setEmail(email);
        interconnection.setPassword(password);
        interconnection.execute();

    }

    /**
     * Hides the soft keyboard before the normal dismissal; any exception, such as getActivity()
     * being null after detach, is printed and super.onDismiss is then not reached.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            m.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            super.onDismiss(dialog);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Finishes login: stores id and e-mail, clears any pending confirmation, marks MainActivity as
     * authenticated, then binds billing so checkSubs runs once the service connects.
     */
    private void log_process(){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(ID, id);
        ed.putString(LOGIN, email);
        // Emptying the confirmation keys together with CONF_FLAG false makes setWindow show the
        // normal forms again.
        ed.putString(CONF_ID,"");
        ed.putString(CONF_LOGIN,"");
        ed.putBoolean(CONF_FLAG, false);
        MainActivity.auth_flag = true;
        ed.apply();
        MainActivity.finishAuth(email);

        // onServiceConnected runs on the main thread, so checkSubs can touch the dialog and start
        // AsyncTasks directly.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mPurchaseService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mPurchaseService = IInAppBillingService.Stub.asInterface(service);
                checkSubs();
            }
        };
        // Only the bind call runs on this worker thread; the connection callbacks still arrive on
        // the main thread.
        Thread service_thread = new Thread(){
            public void run(){
                Log.d("1", "service connection");
                // 10 is Thread.MAX_PRIORITY.
                setPriority(10);
                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                // Setting the package turns the implicit action into an explicit intent, which
                // bindService requires from API 21.
                serviceIntent.setPackage("com.android.vending");
                getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            }
        };

        service_thread.start();
    }

    /**
     * Must run while the login or registration layout is still set, because it reads the e-mail
     * from R.id.log_reg before replacing the content with confirm_layout.
     */
    private void confirmationCheck(){
        final String buf_email =  String.valueOf(((TextView) dialog.findViewById(R.id.log_reg)).getText());
        dialog.setTitle(R.string.confirmation);
        dialog.setContentView(R.layout.confirm_layout);
        AppBarLayout tool_bar = (AppBarLayout)dialog.findViewById(R.id.appBarLayout2);
        tool_bar.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor ed = sharedPreferences.edit();
        // Stores e-mail and id with CONF_FLAG true so setWindow reopens this screen until
        // log_process clears them.
        ed.putString(CONF_LOGIN, buf_email);
        ed.putString(CONF_ID,id);
        ed.putBoolean(CONF_FLAG,true);
        ed.apply();
        // MainActivity is told of the login by e-mail before the account is confirmed.
        MainActivity.auth_flag = true;
        MainActivity.finishAuth(buf_email);

        TextView activation_info = (TextView) dialog.findViewById(R.id.activation_info);
        activation_info.setText(getString(R.string.activation_info1)+" "+buf_email+" "+getString(R.string.activation_info2));


        Button continue_but = (Button) dialog.findViewById(R.id.continue_but);
        continue_but .setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Reads the static id at the moment of the tap, not a copy taken when the screen
                // was built.
                tryReg(id, buf_email);
            }
        });

        Button repeat_send = (Button) dialog.findViewById(R.id.repeat_send);
        repeat_send .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendToEmail(id, buf_email);
            }
        });

        TextView cancel_btn = (TextView) dialog.findViewById(R.id.cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Asks the server to resend the confirmation mail; on HTTP 200 it disables the resend button
     * and runs a 60-second countdown in textView_resend.
     */
    private void resendToEmail(final String buf_id, final String buf_email){
        ResendEmailConfirm sendMessage = new ResendEmailConfirm(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String response) {
                // response is the status code as decimal text, "" when no request was made, or an
                // exception message; only exactly "200" counts as sent.
                if(response.equals("200")){
                    String message = String.format("%s %s %s",getString(R.string.activation_info1), buf_email, getString(R.string.confirm_message));
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    final Button resend_btn = (Button) dialog.findViewById(R.id.repeat_send);
                    resend_btn.setEnabled(false);
                    final TextView text = (TextView) dialog.findViewById(R.id.textView_resend);
                    // Created in onPostExecute, which runs on the main thread, so posts to it
                    // update the views there.
                    final Handler handler = new Handler();
                    text.setBackground(null);
                    text.setText("60");
                    final Timer timer = new Timer();
                    // Starting at 60 with ticks after 1000 ms and every 1000 ms after that, the
                    // first tick shows 59 and the sixtieth reaches 0, re-enabling the button and
                    // restoring the icon.
                    count = 60;
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            count--;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(count<=0){
                                        resend_btn.setEnabled(true);
                                        text.setBackgroundResource(R.drawable.ic_repeat_send);
                                        text.setText("");
                                    }
                                    else{
                                        text.setText(String.valueOf(count));
                                    }
                                }
                            });
                            // The task cancels its own Timer once the count reaches zero, so no
                            // further ticks run.
                            if(count<=0) {
                                timer.cancel();
                            }
                        }
                    };

                    timer.scheduleAtFixedRate(tt,1000,1000);
                } else {
                    Toast.makeText(context, R.string.err_send_message, Toast.LENGTH_SHORT).show();
                }
            }
        },buf_email, buf_id);
        sendMessage.execute();

    }

    /**
     * Static nested task holding only the callback and the two values it was given.
     */
    private static class ResendEmailConfirm extends AsyncTask<Void,Void,String> {

        private String link = API_String.api_str + "RegUsers/SendRegistrationEmail/";
        private OnTaskComplete mCallBack;
        private String email;
        private String userID;

        ResendEmailConfirm(OnTaskComplete listener, String email, String userID){
            mCallBack = listener;
            this.email = email;
            this.userID = userID;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String data = "";
            try{
                // userID only decides whether to send; the body carries just the e-mail, and an
                // empty id returns "" without a request.
                if(!userID.equals("")) {
                    JSONObject json = new JSONObject();
                    json.put("email", email);
                    URL url   = new URL(link);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod ( "POST" );
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection. setRequestProperty("Content-Type", " application/json;charset=utf-8" );
                    urlConnection.connect();
                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outputStream, "UTF-8" ));
                    writer.write(json.toString());
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    // Only the status code is returned; the response body is never read.
                    int responseCode = urlConnection.getResponseCode();
                    data = Integer.toString(responseCode);
                }
                return data;
            }
            catch (MalformedURLException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }

            catch (JSONException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (ProtocolException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (IOException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }


        }

        @Override
        protected void onPostExecute(String response) {
            mCallBack.onTaskCompleted(response);
        }
    }

    /**
     * Fetches EmailConfirmed/<userID> and stores the response body in the static isActive; the
     * callback's string only reports errors.
     */
    private class ReceiveConfirmationData extends AsyncTask<Void,Void,String>{

        private OnTaskComplete mCallBack;

        private String link = API_String.api_str + "RegUsers/EmailConfirmed/";
        private String userID = "";

        ReceiveConfirmationData(OnTaskComplete listener, String buf_id) {
                    mCallBack = listener;
            userID = buf_id;

        }

        @Override
        protected String doInBackground(Void... voids) {

            try {
                if(!userID.equals("")) {
                    // The id is appended to the path as given, with no encoding.
                    URL url = new URL(link + userID);


                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    // getInputStream throws for status 400 and above, so those end in the catch;
                    // the else branch sees only other non-error codes.
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder strbuffer = new StringBuilder();
                    String line = "";
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        while ((line = reader.readLine()) != null) {
                            strbuffer.append(line);
                        }
                        // Lines are joined with no separator, and the whole body becomes isActive.
                        isActive = strbuffer.toString();
                        // Success returns ""; the caller decides from isActive, not from this
                        // string.
                        return new String("");
                    } else {

                        return new String("false : " + responseCode);
                    }
                }
                else
                    return new String("");

            }
            catch (Exception e){
                // Any failure returns its message and leaves isActive holding its earlier value.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mCallBack.onTaskCompleted(result);
        }
    }


    /**
     * Posts {"email","Password"} JSON to RegUsers when reg_flag is true, or to RegUsers/login when
     * false; it returns the first body line on 200 or "false : <code>", and onPostExecute turns
     * that into id and isActive.
     */
    private static class FetchData extends AsyncTask<Void,Void,String> {


        private String login = "";
        private String password = "";
        private String email = "";
        private OnTaskComplete mCallBack;
        private boolean reg_flag;

        FetchData(OnTaskComplete listener, boolean reg_flag) {
            mCallBack = listener;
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

        String link = API_String.api_str + "RegUsers/login";
        String link2 = API_String.api_str + "RegUsers";

        @Override
        protected String doInBackground(Void... voids) {

            try{
                URL url;
                if(reg_flag) {
                     url = new URL(link2);
                }
                else
                {
                    url = new URL(link);
                }

                    // The keys are sent exactly as written, "email" in lower case and "Password"
                    // with a capital P.
                    JSONObject json = new JSONObject();
                        json.put("email", email);
                        json.put("Password", password);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod ( "POST" );
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection. setRequestProperty("Content-Type", " application/json;charset=utf-8" );
                    // Getting the output stream already opens the connection, so the later
                    // connect() call does nothing further.
                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outputStream, "UTF-8" ));
                    writer.write(json.toString());
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    urlConnection.connect();
                    int responceCode = urlConnection.getResponseCode();
                        if (responceCode == 200) {

                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuffer buffer = new StringBuffer("");
                            // The server answers with a single line
                            String line = reader.readLine();
                            if (line != null) {
                                buffer.append(line);
                            }
                            reader.close();
                            return buffer.toString();
                        } else {

                            // getResponseCode does not throw for error statuses, so a 401 arrives
                            // here as "false : 401".
                            return new String("false : " + responceCode);
                        }
                    }

            catch (MalformedURLException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }

            catch (JSONException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (ProtocolException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (IOException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }

        }

        /**
         * Resets id first, so every result that is not a success object leaves it empty; Android's
         * org.json keeps keys in insertion order, so keys().next() is the response's first key.
         */
        @Override
        protected void onPostExecute(String result) {
            id = "";
            try {
                // Non-JSON results such as "false : 401" or an exception message throw here and go
                // to the catch, which still runs the callback with id empty.
                JSONObject json = new JSONObject(result);
                String buf = (String) json.keys().next();
                if (mCallBack != null && !result.equals("")) {
                    if (!buf.equals("Message") && !buf.equals("Error")) {
                        // If "Id" is missing, getString throws, id stays "", and the catch reports
                        // the result as a failure.
                        id = json.getString("Id");
                        // Registration answers are not read for isActive, so it keeps whatever
                        // value it had before.
                        if (!reg_flag) {
                            isActive = json.getString("isActive");
                        }
                    }
                    mCallBack.onTaskCompleted(result);
                }
                else {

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
     * Turns the login form into a change-password form in place: it hides the segment switch and
     * forgot link, shows textView6 as an underlined link back to login, and rebinds log_reg to the
     * change flow.
     */
    public void onForgetPass(View v){

        sg.setVisibility(View.GONE);
        manage = (TextView)dialog.findViewById(R.id.textView6);
        manage.setVisibility(View.VISIBLE);
        manage.setText(R.string.log_in);
        manage.setPaintFlags(manage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Going back restores the login state on the same views instead of calling setWindow, so
        // forget_pass, the eye toggle and log_reg are bound again by hand.
        manage.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sg.setVisibility(View.VISIBLE);
                sg.check(R.id.button_log);
                dialog.setTitle(R.string.authorization);
                manage.setVisibility(View.VISIBLE);
                info.setText(R.string.auth_info);
                forget_pass.setVisibility(View.VISIBLE);
                forget_pass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onForgetPass(v);
                    }
                });
                log_reg.setText(R.string.log_in);

                AppBarLayout tool_bar = (AppBarLayout)dialog.findViewById(R.id.appBarLayout2);
                tool_bar.setVisibility(View.GONE);
                final ImageButton eye_but = (ImageButton)dialog.findViewById(R.id.eye_but);
                eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                final EditText password_reg = (EditText)dialog.findViewById(R.id.password_reg);

                eye_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!pass_show){
                            pass_show = true;
                            eye_but.setImageResource(R.drawable.ic_visibility_off_white_24dp);
                            password_reg.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }
                        else{
                            pass_show = false;
                            eye_but.setImageResource(R.drawable.ic_visibility_white_24dp);
                            password_reg.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });



                // Same validation as the login form, ending in log_in.
                log_reg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {

                            EditText buf = (EditText) dialog.findViewById(R.id.password_reg);
                            email = String.valueOf(((EditText) dialog.findViewById(R.id.log_reg)).getText());
                            password = String.valueOf(buf.getText());

                            if (!email.equals("") && !password.equals("")) {
                                if (password.length()>=6 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                                    p_dialog.show(getActivity().getFragmentManager(), "");
                                    log_in();
                                } else {
                                    if (password.length()<6) {
                                        Toast toast = Toast.makeText(getActivity(), R.string.pass_err, Toast.LENGTH_LONG);
                                        toast.show();
                                    }

                                    if(email.length()==0||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                                        Toast toast = Toast.makeText(getActivity(),R.string.email_err, Toast.LENGTH_LONG);
                                        toast.show();
                                    }

                                }
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.input_err, Toast.LENGTH_LONG);
                                toast.show();


                            }
                        } else {
                            Toast toast = Toast.makeText(getActivity(), R.string.conn_err, Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
                });
            }
        });


        // INVISIBLE keeps the link's space in the layout, so the form does not shift.
        forget_pass.setVisibility(View.INVISIBLE);
        log_reg.setText(R.string.change_pass);
        log_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText et1 = (EditText) dialog.findViewById(R.id.log_reg);
                final EditText et2 = (EditText) dialog.findViewById(R.id.password_reg);
                final String buf_email = String.valueOf(et1.getText());
                final String buf_pas = String.valueOf(et2.getText());
                // The new password follows the same rules as login: a valid e-mail and at least 6
                // characters.
                if ((et1.getText().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(et1.getText()).matches())&&(et2.getText().length()>=6)) {

                    // First tries a normal login with the entered pair: if it already works, id is
                    // set and no change is sent; only a refused login goes on to ChangePassword.
                    FetchData autor = new FetchData(new OnTaskComplete() {
                        @Override
                        public void onTaskCompleted(String response) {
                            if(id.equals("")){

                                ChangePassword change_password = new ChangePassword(new OnTaskComplete() {
                                    @Override
                                    public void onTaskCompleted(String response) {
                                        // Non-numeric results such as an exception message count
                                        // as 404, e.g. "timeout" becomes 404 and shows auth_err;
                                        // any other code, such as 200, goes on to tryAuth.
                                        int responseCode = response.matches("\\d+") ? Integer.valueOf(response) : HttpURLConnection.HTTP_NOT_FOUND;
                                        if(responseCode==HttpURLConnection.HTTP_NOT_FOUND){
                                            AlertDialog.Builder builder;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                                            } else {
                                                builder = new AlertDialog.Builder(getActivity());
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
                                        else{
                                            // tryAuth's callback dismisses this progress dialog.
                                            p_dialog.show(getActivity().getFragmentManager(), "");
                                            tryAuth(buf_email, buf_pas);
                                        }

                                    }
                                });
                                change_password.setEmail(buf_email);
                                change_password.setPassword(buf_pas);
                                change_password.execute();
                            }
                            else{


                                // The pair already logs in, so the user is told the password is
                                // unchanged, and pressing OK stores the session.
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(getActivity() );
                                }
                                builder.setTitle(R.string.authorization)
                                        .setMessage(R.string.pass_change_n_stat)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                                SharedPreferences.Editor ed = sharedPreferences.edit();
                                                ed.putString(ID, id);
                                                ed.putString(LOGIN, buf_email);
                                                ed.apply();

                                                getString(R.string.log_out);
                                                MainActivity.finishAuth(buf_email);
                                                // The login response may spell the value either way,
                                                // so both cases are accepted.
                                                if(isActive.equals("True")||isActive.equals("true")) {
                                                    // The dialog closes before log_process, whose
                                                    // checkSubs callback dismisses it again later.
                                                    Purch_dialog.this.dialog.dismiss();
                                                    log_process();
                                                }
                                                else{
                                                    // confirmationCheck reads R.id.log_reg, which this
                                                    // change form still holds.
                                                    confirmationCheck();
                                                }


                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }
                    }, false);

                    // Отправка запроса на сервер
                    autor.setEmail(buf_email);
                    autor.setPassword(buf_pas);
                    autor.execute();
                } else {
                    if(et2.getText().length()<6) {

                        Toast toast = Toast.makeText(getActivity(), R.string.pass_err, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if(et1.getText().length()==0||!Patterns.EMAIL_ADDRESS.matcher(et1.getText()).matches()){
                        Toast toast = Toast.makeText(getActivity(),R.string.email_err, Toast.LENGTH_LONG);
                        toast.show();
                    }

                }
            }
        });
    }

    /**
     * Logs in with the new pair after a change request; success saves it and tells MainActivity,
     * and failure shows change_pass_info, whose OK retries the login.
     */
    private void tryAuth(final String buf_email, final String buf_pas){

        FetchData autor = new FetchData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String response) {
                p_dialog.dismiss();
                // A set id means the server now accepts the new password.
                if (!id.equals("")) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle(R.string.authorization)
                            .setMessage(R.string.pass_change_p_stat)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                    SharedPreferences.Editor ed = sharedPreferences.edit();
                                    ed.putString(ID, id);
                                    ed.putString(LOGIN, buf_email);
                                    ed.apply();
                                    // Hides the keyboard left open by the password field.
                                    InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    m.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    getString(R.string.log_out);
                                    MainActivity.finishAuth(buf_email);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.authorization)
                            .setMessage(R.string.change_pass_info)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // The alert's own interface is named dialogint, so dialog below
                                // refers to this fragment's dialog field.
                                public void onClick(final DialogInterface dialogint, int which) {
                                    p_dialog.show(getActivity().getFragmentManager(), "");
                                    FetchData autor_repeat = new FetchData(new OnTaskComplete() {
                                        @Override
                                        public void onTaskCompleted(String response) {
                                            p_dialog.dismiss();
                                            // A retry that succeeds for an inactive account only
                                            // closes the progress dialog.
                                            if (!id.equals("")) {
                                                if (isActive.equals("True") || isActive.equals("true")) {
                                                    log_process();
                                                    p_dialog.dismiss();
                                                    dialogint.dismiss();
                                                    dialog.dismiss();
                                                }
                                            } else {
                                                // A retry that fails goes through tryAuth again, so
                                                // the user keeps getting the alert until the login
                                                // works or they leave it.
                                                tryAuth(buf_email, buf_pas);
                                            }
                                        }
                                    }, false);
                                    autor_repeat.setEmail(buf_email);
                                    autor_repeat.setPassword(buf_pas);
                                    autor_repeat.execute();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }
        }, false);

        autor.setEmail(buf_email);
        autor.setPassword(buf_pas);
        autor.execute();
    }


    /**
     * Sends the static email and password set by the click handler; an active account runs
     * log_process, an inactive one moves to confirmation, and a refusal or error (id empty) shows
     * auth_err.
     */
    private void log_in(){

        FetchData autor = new FetchData(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String response) {
                p_dialog.dismiss();
                if (!id.equals("")) {
                    if(isActive.equals("True")||isActive.equals("true")){
                        log_process();
                    }
                    else{
                        confirmationCheck();
                    }
                } else {

                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity() );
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
        }, false);

        // Отправка запроса на сервер
        autor.setEmail(email);
        autor.setPassword(password);
        autor.execute();
    }

    /**
     * Posts the same JSON shape to RegUsers/ChangePassword and returns only the status code as
     * text, or an exception message.
     */
    private static class ChangePassword extends AsyncTask<Void,Void,String> {


        private String login = "";
        private String password = "";
        private String email = "";
        private OnTaskComplete mCallBack;
        private boolean reg_flag;

        ChangePassword (OnTaskComplete listener) {
            mCallBack = listener;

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

        String link = API_String.api_str + "RegUsers/ChangePassword";


        @Override
        protected String doInBackground(Void... voids) {

            try{


                URL url = new URL(link);
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("Password", password);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod ( "POST" );
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection. setRequestProperty("Content-Type", " application/json;charset=utf-8" );
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( outputStream, "UTF-8" ));
                writer.write(json.toString());
                writer.flush();
                writer.close();
                outputStream.close();

                urlConnection.connect();
                // The body is not read, so e.g. a 200 answer reaches the callback as the string
                // "200".
                int responceCode = urlConnection.getResponseCode();
                return new String(Integer.toString(responceCode));
            }

            catch (MalformedURLException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }

            catch (JSONException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (ProtocolException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }
            catch (IOException e){
                Log.d("err",e.getMessage());
                return e.getMessage();
            }

        }
        @Override
        protected void onPostExecute(String result) {
            mCallBack.onTaskCompleted(result);

        }
    }


    /**
     * Fetches the blocked subscriptions for the static id and parses their SubscriptionId values;
     * the callback receives only "" or an error text.
     */
    private class ReceiveUserData extends AsyncTask<Void,Void,String> {

        private OnTaskComplete mCallBack;

        ReceiveUserData(OnTaskComplete listener){
            mCallBack = listener;
        }

        String link = API_String.api_str + "Subscriptions/GetBlockedSubscriptionsForUser/";

        @Override
        protected String doInBackground(Void... voids) {

            try {
                // With no id there is no request, and the callback receives "".
                if(!id.equals("")) {
                    URL url = new URL(link + id);


                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder strbuffer = new StringBuilder();
                    String line = "";
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        while ((line = reader.readLine()) != null) {
                            // Lines are kept apart with newlines before the text is parsed as a
                            // JSON array.
                            strbuffer.append(line).append("\n");

                        }

                        try {
                            ArrayList<String> member_subs = new ArrayList<>();
                            JSONArray newRequest = new JSONArray(strbuffer.toString());
                            for (int i = 0; i < newRequest.length(); i++) {
                                Log.d("1", "loading");
                                JSONObject jsonObject_user = newRequest.getJSONObject(i);
                                member_subs.add(jsonObject_user.getString("SubscriptionId"));
                            }

                            // Entries not among the owned SKUs in user_subscriptions become null,
                            // so list positions are kept.
                            for (int i = 0; i<member_subs.size(); i++){
                                if(!user_subscriptions.contains(member_subs.get(i))){
                                    member_subs.set(i,null);
                                }
                            }
                        }

                        catch (Exception e){
                            e.printStackTrace();
                        }


                        return new String("");
                    } else {
                        return new String("false : " + responseCode);
                    }
                }
                else
                    return new String("");

            }
            catch (Exception e){
                return e.getMessage();
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(mCallBack!=null) {
                mCallBack.onTaskCompleted(result);
            }

        }
    }


    /**
     * Runs from onServiceConnected; offline it does nothing and leaves user_subscriptions
     * untouched, and otherwise it refills that list and lets ReceiveUserData's callback decide how
     * the dialog ends.
     */
    private void checkSubs(){
        if(isOnline()) {

            user_subscriptions.clear();

            if (mPurchaseService != null) {

                Bundle ownedItems;
                try {
                    // Billing API version 3, type "subs", and a null continuation token ask for
                    // the first page of owned subscriptions.
                    ownedItems = mPurchaseService.getPurchases(3, getActivity().getPackageName(), "subs", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the billing API's OK code; other codes skip both the list and the
                    // callback.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // The item and data lists are parallel, so index i gives the SKU of the
                        // i-th purchase.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {

                            user_subscriptions.add(ownedSkus.get(i));

                        }

                        ReceiveUserData wwwPrefix = new ReceiveUserData(new OnTaskComplete() {


                            @Override
                            public void onTaskCompleted(String response) {


                                // Video mode: closes with success only if some offered
                                // subscription is owned.
                                if (video_dialog) {
                                    boolean flag = false;

                                    try {
                                        // With owned ["a"] and offered ids ["b","a"], the loop
                                        // sets flag at the second item and stops.
                                        if (user_subscriptions.size()!=0) {
                                            for (int i = 0; i < subscriptions.size(); i++) {
                                                if (user_subscriptions.contains(subscriptions.get(i).getSubscriptionId())) {
                                                    flag =true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (flag) {
                                            // Video_activity.bought is set before the dialog
                                            // closes and the listener is told.
                                            Video_activity.bought = true;
                                            dialog.dismiss();
                                            if(onloglistener!=null) {
                                                onloglistener.success(true, user_subscriptions);
                                            }

                                        } else {
                                            dialog.dismiss();
                                            if(listener!=null)
                                                listener.onDismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d("1", "ERROR!!!!");
                                    }
                                } else {
                                    // Outside video mode the dialog always closes, auth_flag is
                                    // cleared, and the owned list is handed on.
                                    dialog.dismiss();
                                    MainActivity.auth_flag = false;
                                    if (listener!=null) {
                                        listener.send(user_subscriptions);
                                    }
                                }
                            }

                        });

                        wwwPrefix.execute();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Support DialogFragment calls this before onCreateView, so dialog is set by the time
     * setWindow replaces its content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
         dialog = super.onCreateDialog(savedInstanceState);
        // Default title; each screen sets its own later.
        dialog.setTitle(R.string.authorization);

        return dialog;
    }

    /**
     * Width is always 20 px less than the display; screens up to 800 px tall lose a fourteenth of
     * the height, e.g. 800 gives 800 - 57 = 743, and taller ones lose 30 px, e.g. 1920 gives 1890.
     */
    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(metrics.heightPixels<=800) {
            getDialog().getWindow().setLayout(metrics.widthPixels - 20, metrics.heightPixels - metrics.heightPixels / 14);
        }
        else if(metrics.heightPixels>800&&metrics.heightPixels<=1280) {
            getDialog().getWindow().setLayout(metrics.widthPixels - 20 , metrics.heightPixels - 30);
        }
        else if(metrics.heightPixels>1280) {
            getDialog().getWindow().setLayout(metrics.widthPixels - 20, metrics.heightPixels - 30);
        }
    }


    /**
     * Outside video mode, destruction clears the auth_flag that log_process and confirmationCheck
     * set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!video_dialog){
            MainActivity.auth_flag = false;
        }
    }
}
