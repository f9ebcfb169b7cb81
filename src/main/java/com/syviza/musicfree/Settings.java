/*
 * Lets the user choose a default sort order and format from two spinners and preview background
 * themes, saving only the spinner choices to the default SharedPreferences. onCreate applies the
 * current theme through App.getTheme, reads "sort" and "format" to preselect the spinners, and
 * wires every listener. The save button calls saveState and then returns to Main. Theme buttons
 * behave as one radio group through clearThemeButtons and change only this screen's background
 * without writing preferences; every theme but the first also opens the upgrade dialog held in
 * myAlertDialog, which onPause and onDestroy dismiss.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Settings extends Activity {

    private static final String TAG = Settings.class.getName();

    private ToggleButton btnTheme0;
    private ToggleButton btnTheme1;
    private ToggleButton btnTheme2;
    private ToggleButton btnTheme3;
    private ToggleButton btnTheme4;
    private ToggleButton btnTheme5;
    private ToggleButton btnTheme6;
    private SharedPreferences prefs;
    /**
     * Position in the sort_prefs array. It is read from "sort" (default 0) and rewritten from the
     * spinner position in saveState.
     */
    private int intSort;
    private Spinner chcSort;
    private Spinner chcFormat;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Display text of the chosen format. It is stored under "format" and matched back by string
     * equality, not by index.
     */
    private String strFormat;
    /**
     * The most recent upgrade dialog. Each showUpgrade call replaces it, and the lifecycle methods
     * dismiss whatever it holds if it is still showing.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * Loaded from the same R.array.formats resource as the format spinner's adapter, so index i
     * here is spinner position i.
     */
    String[] arrFormats;
    RelativeLayout baselayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags crash reports with this activity's class name.
        Crashlytics.setString("activity", TAG);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.settings);

        baselayout = (RelativeLayout)findViewById(R.id.baselayout);
        // The theme is applied to the root layout before any theme button exists, so it reflects
        // whatever App.getTheme decides rather than the toggles below.
        App.getTheme(this, baselayout);

        // This relies on setContentView having run, because it looks up the tab views by id.
        setListeners();
        arrFormats = getResources().getStringArray(R.array.formats);

        btnTheme0 = (ToggleButton)findViewById(R.id.btnTheme0);
        btnTheme1 = (ToggleButton)findViewById(R.id.btnTheme1);
        btnTheme2 = (ToggleButton)findViewById(R.id.btnTheme2);
        btnTheme3 = (ToggleButton)findViewById(R.id.btnTheme3);
        btnTheme4 = (ToggleButton)findViewById(R.id.btnTheme4);
        btnTheme5 = (ToggleButton)findViewById(R.id.btnTheme5);
        btnTheme6 = (ToggleButton)findViewById(R.id.btnTheme6);

        // saveState reuses this instance, so it must be set before the save button can be pressed.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intSort = prefs.getInt("sort", 0);
        strFormat = prefs.getString("format", "");

        chcSort = (Spinner)findViewById(R.id.chcSort);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcSort.setAdapter(adapter);
        // The saved index is applied directly; for example, a stored 2 selects the third sort
        // entry.
        chcSort.setSelection(intSort);

        chcFormat = (Spinner)findViewById(R.id.format);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
        this, R.array.formats, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcFormat.setAdapter(adapter2);

        // Linear scan over the format entries. If the stored text equals arrFormats[3], position 3
        // is selected. The loop has no break, so a duplicated entry resolves to its last index,
        // and with no match the spinner keeps its initial selection.
        for (int i=0; i<arrFormats.length; i++) {
            if (strFormat.equals(arrFormats[i])) {
                chcFormat.setSelection(i);
            }
        }

        // The first theme is marked on every open because nothing here reads back a theme choice.
        btnTheme0.setChecked(true);

        Button btnSaveSettings = (Button)findViewById(R.id.save_settings);
        // State is persisted before Main is started. With CLEAR_TOP, an existing Main in the task
        // is brought forward and the activities above it, this one included, are finished.
        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveState();
                Intent i = new Intent(Settings.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // The first theme only swaps the background and never shows the upgrade dialog.
        btnTheme0.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme0.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
            }
        });

        // The other themes are only offered in the paid version
        btnTheme1.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme1.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_white);
                showUpgrade();
            }
        });

        btnTheme2.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme2.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_gray);
                showUpgrade();
            }
        });

        btnTheme3.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme3.setChecked(true);
                baselayout.setBackgroundResource(R.drawable.back_gradient_green);
                showUpgrade();
            }
        });

        btnTheme4.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme4.setChecked(true);
                // The dialog is created before the background changes. show() does not block, so
                // the preview still appears behind the dialog.
                showUpgrade();
                baselayout.setBackgroundResource(R.drawable.back_gradient_purple);
            }
        });

        btnTheme5.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme5.setChecked(true);
                showUpgrade();
                baselayout.setBackgroundResource(R.drawable.back_gradient_pink);
            }
        });

        btnTheme6.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                clearThemeButtons();
                btnTheme6.setChecked(true);
                showUpgrade();
                baselayout.setBackgroundResource(R.drawable.back_gradient_orange);
            }
        });
    }

    /**
     * The toggles are independent views, so each theme handler calls this first and then checks
     * its own button to keep exactly one selected.
     */
    private void clearThemeButtons() {
        btnTheme0.setChecked(false);
        btnTheme1.setChecked(false);
        btnTheme2.setChecked(false);
        btnTheme3.setChecked(false);
        btnTheme4.setChecked(false);
        btnTheme5.setChecked(false);
        btnTheme6.setChecked(false);
    }

    /**
     * Builds a fresh dialog on each call and keeps it in the field so onPause and onDestroy can
     * reach it. The positive button closes the dialog, and the negative button opens a store
     * listing.
     */
    private void showUpgrade() {
        myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("Selecting a new theme is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your music data. Just backup your movies from the free version under Tools and restore them in the paid version.");
        myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog may already be closed, so dismiss is called only while it is showing.
                if(myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }
        });
        myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the details page for another package through the market: URI scheme with
                // ACTION_VIEW.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + "com.syviza.music"));
                startActivity(goToMarket);
            }
        });
        myAlertDialog.show();
    }

    /**
     * Copies the current spinner state into the cached fields and the preferences. commit writes
     * synchronously, so the values are stored before Main is started by the caller.
     */
    private void saveState() {
        SharedPreferences.Editor editor = prefs.edit();
        intSort = chcSort.getSelectedItemPosition();
        editor.putInt("sort", intSort);

        // Saves the entry's text, which is what onCreate compares against when it restores the
        // selection.
        strFormat = chcFormat.getSelectedItem().toString();
        editor.putString("format", strFormat);
        editor.commit();

    }

    /**
     * All four tab views share one listener, which dispatches on the clicked view's id.
     */
    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    /**
     * tab1 returns to Main with CLEAR_TOP so an existing instance is reused. The other tabs push a
     * new activity, and all of them use NO_ANIMATION.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            switch(id) {
                case R.id.tab1:
                Intent i1 = new Intent(Settings.this, Main.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                break;

                case R.id.tab2:
                Intent i2 = new Intent(Settings.this, Search.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i2);
                break;

                case R.id.tab3:
                Intent i3 = new Intent(Settings.this, Dashboard.class);
                i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i3);
                break;

                case R.id.tab4:
                Intent i4 = new Intent(Settings.this, Wishlist.class);
                i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i4);
                break;
            }
        }

    };

    /**
     * The item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 0: {
                Intent i = new Intent(Settings.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            }

            case 1: {
                // Starts a new Settings on top of this one.
                Intent i = new Intent(Settings.this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            }

            case 2: {
                Intent i = new Intent(Settings.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Passes mode=exit to Main and finishes this activity as well.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
            }
        }
        // Unknown ids return false so that the framework's default handling continues.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissing on pause keeps the dialog from staying attached to a window that is going
        // away.
        if (myAlertDialog != null)
        if (myAlertDialog.isShowing()) {myAlertDialog.dismiss();}
    }

    @Override
    public void onDestroy() {

        // The dialog is dismissed before the superclass tears the activity down.
        if (myAlertDialog != null)
        if (myAlertDialog.isShowing()) {myAlertDialog.dismiss();}
        super.onDestroy();
    }

}
