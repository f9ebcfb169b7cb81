/*
 * Acts as the app's hub screen. onCreate first sets up Fabric crash reporting and Answers, then
 * Firebase Analytics, inflates the dashboard layout and applies the theme to its root view. It
 * then wires the tab bar and a grid of tool buttons, and each button opens another activity with
 * no transition animation. The categories button is the exception: it opens an upgrade dialog
 * through showUpgrade. An options menu adds Home, Settings and Exit, and Exit relaunches Main with
 * a "mode" extra before closing this screen. Every findViewById call runs after setContentView,
 * because views can only be found once the layout is inflated.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

// Dashboard
public class Dashboard extends Activity {

    /**
     * Holds the fully qualified class name, used as the value of the Crashlytics "activity" key in
     * onCreate.
     */
    private static final String TAG = Dashboard.class.getName();
    /**
     * Assigned in onCreate from FirebaseAnalytics.getInstance for this activity's context.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // alert dialog
    private AlertDialog myAlertDialog = null;

    // theme
    int intTheme 			= 0;

    // error
    private boolean isError	= false;

    /**
     * The order here matters: the window feature comes first, then the reporting setup, then the
     * layout, and only then the view lookups and listeners that depend on that layout.
     */
    @Override
    protected void onCreate(Bundle b) {

        super.onCreate(b);
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added, so moving it lower would crash on launch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // fabric
        Fabric.with(this, new Crashlytics());
        // Answers is registered in its own Fabric.with call. The Crashlytics.setString call below
        // depends on the Crashlytics kit initialized on the line above.
        Fabric.with(this, new Answers());
        // Crash reports are tagged with the full class name, "com.syviza.musicfree.Dashboard".
        Crashlytics.setString("activity", TAG);

        // firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // display dashboard
        setContentView(R.layout.dashboard);

        // get theme
        RelativeLayout r = (RelativeLayout)findViewById(R.id.baselayout);
        // The root layout can only be looked up here, after setContentView; before inflation
        // findViewById returns null and the theme call would receive no view.
        App.getTheme(this, r);

        // clicks
        setListeners();

        // buttons
        Button btnSettings = (Button)findViewById(R.id.btn_settings);
        // Each cast assumes the ID exists in R.layout.dashboard as a Button. If an ID is missing,
        // the lookup returns null and the setOnClickListener call on it below throws a
        // NullPointerException.
        Button btnStats = (Button)findViewById(R.id.btn_stats);
        Button btnExport = (Button)findViewById(R.id.btn_export);
        Button btnImport = (Button)findViewById(R.id.btn_import);
        Button btnBulk = (Button)findViewById(R.id.btn_bulkscan);
        Button btnCsvExport = (Button)findViewById(R.id.btn_csvexport);
        Button btnCsvImport = (Button)findViewById(R.id.btn_csvimport);
        Button btnAbout = (Button)findViewById(R.id.btn_about);
        Button btnDelete = (Button)findViewById(R.id.btn_delete);
        Button btnFilter = (Button)findViewById(R.id.btn_filter);
        Button btnRandom = (Button)findViewById(R.id.btn_random);
        Button btnCategories = (Button)findViewById(R.id.btn_categories);
        Button btnWhy = (Button)findViewById(R.id.btn_why);

        // why
        btnWhy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every tool button follows this pattern: an explicit intent to one screen, and
                // setFlags with FLAG_ACTIVITY_NO_ANIMATION so the switch happens without a
                // transition. setFlags replaces any flags already on the intent.
                Intent i = new Intent(Dashboard.this, Why.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // categories - not available
        btnCategories.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Unlike the other buttons, this one starts no activity and only shows the upgrade
               // dialog over this screen.
               showUpgrade();
           }
       });

        // random
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, PickRandom.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // filter
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, Filter.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // delete
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete button only opens the Delete screen, so nothing is removed from this
                // activity directly.
                Intent i = new Intent(Dashboard.this, Delete.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // settings
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // stats
        btnStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, Stats.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // export
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Export opens Backup, the same backup step the upgrade dialog tells users to run
                // before moving to the paid version.
                Intent i = new Intent(Dashboard.this, Backup.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // import
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Import opens Restore, the counterpart of the Backup screen opened by the export
                // button.
                Intent i = new Intent(Dashboard.this, Restore.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // bulk
        btnBulk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, Bulk.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // CSV export
        btnCsvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, CsvExport.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // CSV import
        btnCsvImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, CsvImport.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });

        // about
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Dashboard.this, About.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }


        });
    }

    /**
     * Builds a new AlertDialog on every call and overwrites myAlertDialog, so the field always
     * refers to the most recently created dialog.
     */
    private void showUpgrade() {

        myAlertDialog 		= new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Not Available in Free Version");
        myAlertDialog.setMessage("This feature is not available in the free version of this app." +
                "\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)" +
                "\n\nNote: If you buy the full version, you don't need to re-enter your music data. Just backup your music data from the free version under Tools and restore them in the paid version." );
        // The positive slot carries the dismissive "No Thanks" label. Its handler reads the field
        // rather than the dialog parameter and dismisses only while the dialog is showing.
        myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(myAlertDialog.isShowing()) {
                    myAlertDialog.dismiss();
                }
            }
        });

        // The negative slot holds "More Info", which leaves the app for the store listing instead
        // of closing the dialog first.
        myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The market: URI targets the package id "com.syviza.music", which differs from
                // this app's own package "com.syviza.musicfree". Opening it requires an installed
                // app that handles market: URIs.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syviza.music"));
                startActivity(browserIntent);
            }
        });
        // The dialog appears only after both buttons are set, so each button shows up with its
        // label and handler already in place.
        myAlertDialog.show();
    }

    /**
     * Attaches one shared listener, onClickListener, to all four tab views. That listener tells
     * the tabs apart by view ID.
     */
    private void setListeners() {

        // tabs
        TextView t1 = (TextView)findViewById(R.id.tab1);
        t1.setOnClickListener(onClickListener);
        TextView t2 = (TextView)findViewById(R.id.tab2);
        t2.setOnClickListener(onClickListener);
        TextView t3 = (TextView)findViewById(R.id.tab3);
        t3.setOnClickListener(onClickListener);
        TextView t4 = (TextView)findViewById(R.id.tab4);
        t4.setOnClickListener(onClickListener);
    }

    /**
     * Assigned at field initialization, so it already exists by the time setListeners runs from
     * onCreate.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            // listener
            switch (v.getId()) {
                case R.id.tab1:
                    Intent i1 = new Intent(Dashboard.this, Main.class);
                    i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP is added after setFlags, because setFlags would have wiped it. If
                    // Main is already in the task, every activity above it, including this one, is
                    // finished and the existing Main comes forward instead of a new copy being
                    // stacked.
                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i1);
                    break;
                case R.id.tab2:
                    Intent i2 = new Intent(Dashboard.this, Search.class);
                    i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i2);
                    break;
                case R.id.tab3:
                    // This tab targets the current class with no CLEAR_TOP, so each tap pushes a
                    // fresh Dashboard on top of this one.
                    Intent i3 = new Intent(Dashboard.this, Dashboard.class);
                    i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i3);
                    break;
                case R.id.tab4:
                    Intent i4 = new Intent(Dashboard.this, Wishlist.class);
                    i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i4);
                    break;
            }
        }
    };

    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // attach items
        menu.add(0, 0, 0 , "Home");
        // The item IDs 0, 1 and 2 are the values onOptionsItemSelected switches on, so changing
        // one here means changing its case there. All items share group 0 and order 0, so they
        // appear in the order they are added.
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        // return
        return true;
    }

    // menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Dispatches on the integer IDs assigned in onCreateOptionsMenu; any other ID falls
        // through and returns false.
        switch (item.getItemId()) {

            // home
            case 0:
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Returning true marks the selection as consumed, so no other handler processes
                // it.
                return true;

            // settings
            case 1:
                Intent i_set = new Intent(this, Settings.class);
                i_set.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i_set);
                return true;

            // exit
            case 2:
                Intent exit = new Intent(this, Main.class);
                exit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives the string extra "mode" with the value "exit".
                exit.putExtra("mode", "exit");
                startActivity(exit);
                // finish closes this Dashboard explicitly, in addition to any clearing that
                // CLEAR_TOP performs when Main is already below it in the task.
                finish();
                return true;
        }

        // not handled
        return false;
    }

}
