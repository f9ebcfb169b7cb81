/*
 * Entry screen for three ways of finding items: a local keyword search, an online keyword search
 * and a barcode scan, each handing its input to another activity. Both text fields trim their
 * input and run on a button tap or on the keyboard's go action, while an empty query shows an
 * alert dialog instead. A scan goes through the ZXing IntentIntegrator, and its result comes back
 * in onActivityResult, which forwards the scanned contents to MySearch. The alert is kept in a
 * field so onPause can dismiss it before the screen leaves.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

/**
 * class: Search
 *
 * - keyword search of the collection
 * - online keyword search
 * - barcode scanner support
 */

public class Search extends Activity {

    private static final String TAG = Search.class.getName();
    private static boolean bOnline;
    private AdView mAdView;
    int randomAd = 1;
    /**
     * Holds whichever empty-query alert was created last, shared by both searches so onPause can
     * reach it.
     */
    private AlertDialog myAlertDialog = null;
    protected static RadioGroup mRadioGroup;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.search);

        RelativeLayout mLayout = (RelativeLayout) this.findViewById(R.id.baselayout);
        App.getTheme(this, mLayout);
        // The divider colour is applied in code from App after the theme is set on the base
        // layout.
        findViewById(R.id.divider).setBackgroundColor(App.getDivider(this));
        setListeners();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Google Admob banner
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Buttons
        Button btnSearchMusic = (Button) findViewById(R.id.btnSearch);
        ImageButton btnBarcode = (ImageButton) findViewById(R.id.barcode);
        Button btnSearchAlt = (Button) findViewById(R.id.btnSearchOnline);

        btnSearchMusic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSearch();
            }
        });

        btnSearchAlt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSearchOnlineAlt();

            }
        });

        // run the searches from the keyboard action
        ((EditText) findViewById(R.id.txtSearch)).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the go action starts a search and returns true to consume it; any
                        // other action returns false so the keyboard handles it normally.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            // 'Enter' pressed
                            clickSearch();
                            return true;
                        }
                        return false;
                    }
                });
        ((EditText) findViewById(R.id.txtSearchOnline)).
                setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Same rule as the local field, but routed to the online search.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            // 'Enter' pressed
                            clickSearchOnlineAlt();
                            return true;
                        }
                        return false;
                    }
                });

        // Scanner - launch the zxing barcode scanner
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bOnline = false;
                IntentIntegrator integrator = new IntentIntegrator(Search.this);
                // Limits the scan intent to the ZXing barcode scanner app; the result comes back
                // through onActivityResult under IntentIntegrator's request code.
                integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
                integrator.initiateScan();
            }
        });
    }

    // process zxing barcode scan result and pass UPC into MySearch
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes and cancelled scans are ignored, so backing out of the
        // scanner leaves this screen as it was.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String upc = result.getContents();
                Intent i = new Intent(this, MySearch.class);
                // Scanned text goes to MySearch under the barcode extra, while typed queries use
                // the search extra.
                i.putExtra("barcode", upc);
                startActivity(i);
            } else
                return;
        }

    }

    // initial Keyword search processing
    private void clickSearch() {
        // search for the value just entered
        EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        // Trimming first makes a query of only spaces count as empty and show the alert; a query
        // such as "  abc " is sent as "abc".
        String criteria = txtSearch.getText().toString().trim();

        if (criteria.equals("")) {
            // empty string passed into search - show alert dialog!
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Search Music");
            myAlertDialog.setMessage("Please enter something");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismisses only a dialog that is still showing, and any exception
                            // from dismiss is ignored.
                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }
                    });
            try {
                // An exception from show() is dropped, so an empty query then has no visible
                // effect.
                myAlertDialog.show();
            } catch (Exception e) {
                // do nothing
            }
        } else {
            // pass keyword search string into MySearch
            Intent i = new Intent(this, MySearch.class);
            // No search runs here; the trimmed text is handed to MySearch, which opens on top of
            // this screen.
            i.putExtra("search", criteria);
            startActivity(i);
        }
    }

    private void setListeners() {
        TextView mHome = (TextView) this.findViewById(R.id.tab1);
        mHome.setOnClickListener(this.onClickListener);
        TextView mSearch = (TextView) this.findViewById(R.id.tab2);
        mSearch.setOnClickListener(this.onClickListener);
        TextView mManage = (TextView) this.findViewById(R.id.tab3);
        mManage.setOnClickListener(this.onClickListener);
        TextView mWishlist = (TextView) this.findViewById(R.id.tab4);
        mWishlist.setOnClickListener(this.onClickListener);
    }

    /**
     * Branches on the tapped tab's id; no case handles tab2, so tapping it starts nothing, and
     * only the home tab adds CLEAR_TOP.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.tab1:
                    i = new Intent(Search.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;

                case R.id.tab3:
                    i = new Intent(Search.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(Search.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids 0 to 2 set here are the values onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                Intent jj = new Intent(this, Settings.class);
                jj.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(jj);
                return true;
            case 2:
                Intent k = new Intent(this, Main.class);
                k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives mode=exit, and finish() also ends this screen so it does not
                // remain in the back stack.
                k.putExtra("mode", "exit");
                startActivity(k);
                finish();
                return true;

        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // prevent ALERT from causing force CLOSE!
        if ((myAlertDialog != null) && (myAlertDialog.isShowing())) {
            // Dismissing here, while the activity's window still exists, keeps the dialog from
            // outliving it; errors from dismiss are ignored.
            try {
                myAlertDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    // online keyword search
    private void clickSearchOnlineAlt() {
        // search for the value just entered
        EditText txtSearch = (EditText) findViewById(R.id.txtSearchOnline);
        String criteria = txtSearch.getText().toString().trim();

        // Same empty-input handling as clickSearch, with its own dialog title; both paths write
        // the same myAlertDialog field.
        if (criteria.equals("")) {
            // no input string passed into search - show alert dialog!
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Search Games");
            myAlertDialog.setMessage("Please enter something");
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }
                    });
            try {
                myAlertDialog.show();
            } catch (Exception e) {
                // do nothing
            }
        } else {
            // text entered - pass into SearchOnline
            Intent i = new Intent(this, SearchOnlineAltActivity.class);
            // The online path sends the trimmed text to SearchOnlineAltActivity under the same
            // search extra key that the local path uses for MySearch.
            i.putExtra("search", criteria);
            startActivity(i);
        }
    }
}
