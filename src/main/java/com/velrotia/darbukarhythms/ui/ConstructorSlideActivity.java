/*
 * Runs a three-page wizard for building a new rhythm. onCreate makes sure the shared Player
 * singleton is initialised, has a Constructor create a fresh rhythm and makes it the player's
 * current one, then hands that Constructor and the ViewPager to the page adapter. On first view,
 * each page shows a hint dialog whose checkbox can store a per-page flag in the player's
 * SharedPreferences so the hint stays hidden, and an info icon reopens the current page's hint on
 * demand. Leaving from the first page or with the system back key stops playback. If the new
 * rhythm is not stored, it asks for confirmation and switches the player back to the first
 * available menu rhythm before closing.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.adapter.AdapterConstructorPage;
import com.velrotia.darbukarhythms.player.Constructor;
import com.velrotia.darbukarhythms.player.Player;

/**
 * Extends FragmentActivity so the page adapter can be given getSupportFragmentManager(). Every
 * field is set in onCreate and then read by the listeners created there, so none of them is valid
 * before onCreate runs.
 */
public class ConstructorSlideActivity extends FragmentActivity {

    /**
     * Process-wide Player singleton; this activity reads its preferences and DB manager and
     * replaces its current rhythm.
     */
    private Player player;
    private ViewPager viewPager;
    /**
     * Given the constructor and the pager before setItems, so its pages work on this activity's
     * rhythm.
     */
    private AdapterConstructorPage adapterConstructorPage;

    /** Текущая страница */
    private int currentItem;

    /**
     * Holds the rhythm being built (newRhythm). The same instance is passed to the adapter and
     * queried on exit to learn whether the rhythm was stored under its Index.
     */
    private Constructor constructor;

    /** Настройки приложения */
    private SharedPreferences sharedPreferences;

    private LinearLayout.LayoutParams layoutParams;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // can load vector drawables referenced from resources such as the info icon.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The player may still be uninitialised if this activity is the first to run in the
        // process; in that case it is initialised with this activity's private preferences.
        player = Player.getInstance();
        if (player.isNull()){
            player.init(this, getPreferences(MODE_PRIVATE));
        }

        player.IsFromListRhythms = true;

        // The new rhythm must exist and be current before the adapter builds its pages from the
        // constructor further down.
        constructor = new Constructor(this, player.getDBManager());
        constructor.createNewRhythm();
        player.setCurrentRhythm(constructor.newRhythm);

        // The layout is set only after the player and rhythm are ready; every findViewById below
        // depends on it.
        setContentView(R.layout.fragment_constructor);

        // Hint flags live in the player's preferences, not this activity's own; the editor is
        // created here so the close handler can capture it.
        sharedPreferences = player.sharedPreferences;
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // A missing key reads as 0, so the page-0 hint shows on a fresh install; only a stored 1
        // suppresses it.
        if (sharedPreferences.getInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_1", 0) == 0){

            final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyleConstructor);
            alert.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the dialog attaches the view itself through
            // setView.
            View layout = inflater.inflate(R.layout.constructor_about,null,false);

            TextView textViewAbout = (TextView) layout.findViewById(R.id.textViewAboutConstructor);
            textViewAbout.setText(Html.fromHtml(getResources().getString(R.string.constructor_about_1)));

            final CheckBox checkboxAbout = (CheckBox) layout.findViewById(R.id.checkBoxAboutConstructor);
            checkboxAbout.setText(getResources().getString(R.string.constructor_about_checkbox));

            alert.setView(layout);
            alert.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only a ticked box stores the flag; closing with it unticked leaves the hint
                    // to show again next time. commit writes synchronously before the dialog is
                    // cancelled.
                    if (checkboxAbout.isChecked()){
                        sharedPreferencesEditor.putInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_1", 1);
                        sharedPreferencesEditor.commit();
                    }
                    dialog.cancel();
                }
            });

            AlertDialog dialog = alert.create();

            // Button styling waits for onShow because the dialog's buttons are available only once
            // it is shown.
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                    negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                    negativeButton.invalidate();
                }
            });

            dialog.show();

        }

        // The info icon always shows the current page's hint, ignoring the stored flags and
        // offering no checkbox.
        ImageView imageAbout = (ImageView) findViewById(R.id.imageViewAboutConstructor);
        imageAbout.setImageResource(R.drawable.info);
        imageAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext(), R.style.MyAlertDialogStyleConstructor);
                alert.setCancelable(true);

                // currentItem is 0 until a page change, which matches the pager's first page. A
                // value outside 0..2 would leave the dialog without a message.
                switch (currentItem){
                    case 0:
                        alert.setMessage(Html.fromHtml(getResources().getString(R.string.constructor_about_1)));
                        break;
                    case 1:
                        alert.setMessage(Html.fromHtml(getResources().getString(R.string.constructor_about_2)));
                        break;
                    case 2:
                        alert.setMessage(Html.fromHtml(getResources().getString(R.string.constructor_about_3)));
                        break;
                }

                //добавляем список кнопок
                alert.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});

                //Создаем AlertDialog
                AlertDialog dialog = alert.create();

                dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                        negativeButton.invalidate();
                    }
                });

                //и отображаем его на экране
                dialog.show();
            }
        });

        /*------------------------------------Настройка вьюпейджера-------------------------------------------*/
        adapterConstructorPage = new AdapterConstructorPage(getSupportFragmentManager());

        // The listener is attached before the adapter is set, so page selections after setup
        // update currentItem and trigger the hints.
        viewPager = (ViewPager) findViewById(R.id.pagerConstructor);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Stores the selected position for the info icon and the back button logic that
                // reads it.
                currentItem = viewPager.getCurrentItem();
                // Asks the adapter to re-evaluate its pages after every page change, then redraws
                // the pager.
                adapterConstructorPage.notifyDataSetChanged();
                viewPager.invalidate();

                // Each page has its own flag key (INTERVAL_1, _2, _3) and hint string
                // (constructor_about_1, _2, _3), so dismissing one page's hint leaves the others
                // in place. Case 0 repeats onCreate's check, so returning to the first page shows
                // its hint again until the box is ticked.
                switch (currentItem){
                    case 0:
                        sharedPreferences = player.sharedPreferences;
                        // A fresh editor is made for each selection; this page's close handler
                        // commits through it.
                        final SharedPreferences.Editor sharedPreferencesEditor1 = sharedPreferences.edit();

                        if (sharedPreferences.getInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_1", 0) == 0){

                            // Built on the pager's context; the layout and checkbox are inflated
                            // anew because each dialog needs its own view.
                            final AlertDialog.Builder alert = new AlertDialog.Builder(viewPager.getContext(), R.style.MyAlertDialogStyleConstructor);
                            alert.setCancelable(true);

                            LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout1 = inflater1.inflate(R.layout.constructor_about,null,false);

                            TextView textViewAbout = (TextView) layout1.findViewById(R.id.textViewAboutConstructor);
                            textViewAbout.setText(Html.fromHtml(getResources().getString(R.string.constructor_about_1)));

                            final CheckBox checkboxAbout = (CheckBox) layout1.findViewById(R.id.checkBoxAboutConstructor);
                            checkboxAbout.setText(getResources().getString(R.string.constructor_about_checkbox));

                            alert.setView(layout1);
                            alert.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (checkboxAbout.isChecked()){
                                        sharedPreferencesEditor1.putInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_1", 1);
                                        sharedPreferencesEditor1.commit();
                                    }
                                    dialog.cancel();
                                }
                            });

                            AlertDialog dialog = alert.create();

                            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                    negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                                    negativeButton.invalidate();
                                }
                            });

                            dialog.show();

                        }
                        break;
                    case 1:
                        sharedPreferences = player.sharedPreferences;
                        // Same flow as case 0, but keyed on INTERVAL_2 with the second hint text.
                        final SharedPreferences.Editor sharedPreferencesEditor2 = sharedPreferences.edit();

                        if (sharedPreferences.getInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_2", 0) == 0){

                            final AlertDialog.Builder alert = new AlertDialog.Builder(viewPager.getContext(), R.style.MyAlertDialogStyleConstructor);
                            alert.setCancelable(true);

                            LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout1 = inflater1.inflate(R.layout.constructor_about,null,false);

                            TextView textViewAbout = (TextView) layout1.findViewById(R.id.textViewAboutConstructor);
                            textViewAbout.setText(Html.fromHtml(getResources().getString(R.string.constructor_about_2)));

                            final CheckBox checkboxAbout = (CheckBox) layout1.findViewById(R.id.checkBoxAboutConstructor);
                            checkboxAbout.setText(getResources().getString(R.string.constructor_about_checkbox));

                            alert.setView(layout1);
                            alert.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (checkboxAbout.isChecked()){
                                        sharedPreferencesEditor2.putInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_2", 1);
                                        sharedPreferencesEditor2.commit();
                                    }
                                    dialog.cancel();
                                }
                            });

                            AlertDialog dialog = alert.create();

                            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                    negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                                    negativeButton.invalidate();
                                }
                            });

                            dialog.show();

                        }
                        break;
                    case 2:
                        sharedPreferences = player.sharedPreferences;
                        // Same flow again, keyed on INTERVAL_3 with the third hint text.
                        final SharedPreferences.Editor sharedPreferencesEditor3 = sharedPreferences.edit();

                        if (sharedPreferences.getInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_3", 0) == 0){

                            final AlertDialog.Builder alert = new AlertDialog.Builder(viewPager.getContext(), R.style.MyAlertDialogStyleConstructor);
                            alert.setCancelable(true);

                            LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout1 = inflater1.inflate(R.layout.constructor_about,null,false);

                            TextView textViewAbout = (TextView) layout1.findViewById(R.id.textViewAboutConstructor);
                            textViewAbout.setText(Html.fromHtml(getResources().getString(R.string.constructor_about_3)));

                            final CheckBox checkboxAbout = (CheckBox) layout1.findViewById(R.id.checkBoxAboutConstructor);
                            checkboxAbout.setText(getResources().getString(R.string.constructor_about_checkbox));

                            alert.setView(layout1);
                            alert.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (checkboxAbout.isChecked()){
                                        sharedPreferencesEditor3.putInt("MESSAGE_ABOUT_CONSTRUCTOR_INTERVAL_3", 1);
                                        sharedPreferencesEditor3.commit();
                                    }
                                    dialog.cancel();
                                }
                            });

                            AlertDialog dialog = alert.create();

                            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                    negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                                    negativeButton.invalidate();
                                }
                            });

                            dialog.show();

                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // setItems runs after the adapter has the constructor and pager, and before setAdapter,
        // which asks the adapter for its page count.
        adapterConstructorPage.constructor = constructor;
        adapterConstructorPage.viewPager = viewPager;
        // установка позиции текущего объекта, который является активной вкладкой всего ViewPager'а
        adapterConstructorPage.fragment_position = 0;

        adapterConstructorPage.setItems();

        viewPager.setAdapter(adapterConstructorPage);
        // Starts on page 0, in step with currentItem's default value.
        viewPager.setCurrentItem(0);

        Button buttonBack = (Button)findViewById(R.id.buttonConstructorBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back button steps back one page at a time and runs the exit check
                // only from the first page.
                int item = viewPager.getCurrentItem();

                // Traced by page: on page 2 the case only breaks, so the step after the switch
                // selects page 1. On page 1 the pager is set to page 0 here and again after the
                // switch. On page 0 the exit check runs, then control falls into case 1 and both
                // calls pass item - 1 = -1. Any other position returns with no change.
                switch (item){
                    case 0:
                        // Playback is stopped before either leaving or prompting, so no sound
                        // continues behind the dialog.
                        if (player.IsPlay)
                            player.stop();
                        // A rhythm already stored under newRhythm.Index needs no confirmation. The
                        // superclass back handling is called directly, bypassing this class's
                        // onBackPressed so its prompt is not shown.
                        if (constructor.userRhythmExist(constructor.newRhythm.Index)){
                            ConstructorSlideActivity.super.onBackPressed();
                        } else {
                            // The rhythm is not stored, so the user must confirm leaving; cancel
                            // keeps the wizard open.
                            AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyleConstructor);
                            alert.setMessage(getResources().getString(R.string.delete_rhythm_alert));

                            //добавляем список кнопок
                            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }});
                            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming moves the player off the unsaved rhythm:
                                    // findFirstAvailableRhythm gives an index into the menu array,
                                    // and that entry's rhythm becomes current before the activity
                                    // closes.
                                    player.setCurrentRhythm(player.getRhythm(player.getMenuRhythmsArray()[player.findFirstAvailableRhythm()]));
                                    ConstructorSlideActivity.super.onBackPressed();
                                }
                            });

                            //Создаем AlertDialog
                            AlertDialog dialog = alert.create();

                            // Both buttons are restyled in onShow, once the dialog has created
                            // them.
                            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {

                                    Button positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                                    positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                    positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                                    positiveButton.invalidate();

                                    Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                                    negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                                    negativeButton.invalidate();
                                }
                            });

                            //и отображаем его на экране
                            dialog.show();
                        }
                        // falls through
                    case 1:
                        viewPager.setCurrentItem(item - 1);
                        break;
                    case 2:
                        break;
                    default:
                        return;
                }

                // Shared final step: for page 2 this selects page 1, and for pages 1 and 0 it
                // repeats the call made in case 1.
                viewPager.setCurrentItem(item - 1);
            }
        });
    }

    /**
     * Empty override; pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}

    /*********************************** OVERRIDES FOR ACTIVITY OF PAGER ON BUTTON "BACK" **********************************/

    @Override
    public void onBackPressed() {
        // The system back key works from any page. It skips the page-by-page stepping of the
        // on-screen button and goes straight to the exit check.
        if (player.IsPlay)
            player.stop();
        // A stored rhythm leaves at once, and the return keeps the confirmation dialog from being
        // built.
        if (constructor.userRhythmExist(constructor.newRhythm.Index)){
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyleConstructor);
        alert.setMessage(this.getResources().getString(R.string.delete_rhythm_alert));

        //добавляем список кнопок
        alert.setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }});
        // Confirming restores a menu rhythm as current, then calls the superclass directly so this
        // override is not re-entered and the prompt does not return.
        alert.setPositiveButton(this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                player.setCurrentRhythm(player.getRhythm(player.getMenuRhythmsArray()[player.findFirstAvailableRhythm()]));
                ConstructorSlideActivity.super.onBackPressed();
            }
        });

        //Создаем AlertDialog
        AlertDialog dialog = alert.create();

        // Buttons are styled in onShow because they exist only once the dialog is shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
                positiveButton.invalidate();

                Button negativeButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
                negativeButton.invalidate();
            }
        });

        //и отображаем его на экране
        dialog.show();
    }
}
