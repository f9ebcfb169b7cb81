/*
 * Builds one HTML summary of the music collection and shows it in a single TextView beneath a
 * banner ad. onCreate opens DbAdapter and WishDb and runs a fixed series of queries: count,
 * average rating, wish count, loans, genre counts, genre averages, formats and locations. Each
 * query adds its own section to one string only when it produced lines, and the result is wrapped
 * and rendered with Html.fromHtml. Any exception closes DbAdapter and shows the sections built so
 * far followed by the error. The tabs and the options menu navigate the same way as on the app's
 * other screens.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class Stats extends Activity {

    private static final String TAG = Stats.class.getName();

    int randomAd = 1;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.stats);

        App.getTheme(this, (RelativeLayout)findViewById(R.id.baselayout));
        setListeners();

        // The Mobile Ads SDK is initialised with the app id before the banner's first request is
        // loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView lblStats = (TextView)findViewById(R.id.lblStats);
        // The text is declared outside the try so the catch block can still show the partial
        // output.
        String text = "";

        // DbAdapter is closed both at the end of the try block and in the catch block.
        DbAdapter dbAdapter = new DbAdapter(this);
        try {
            dbAdapter.open();
            DecimalFormat df;

            Cursor cCount = dbAdapter.getCount();
            // Each count row appends one sentence, with singular and plural chosen by value: 1
            // gives "1 item in your collection", 12 gives "12 items in your collection".
            if (cCount.moveToFirst()) {
                do {
                    int intCount = cCount.getInt(0);
                    if (intCount == 1) {
                        text = text + intCount + " item in your collection";
                    } else {
                        text = text + intCount + " items in your collection";
                    }
                } while (cCount.moveToNext());
            }
            cCount.close();

            Cursor cAverage = dbAdapter.getAverage();
            if (cAverage.moveToFirst()) {
                do {
                    float fltAverage = cAverage.getFloat(0);
                    // "#.00" always prints two decimals but no forced integer digit: 4.5 becomes
                    // "4.50" and 0.75 becomes ".75".
                    df = new DecimalFormat("#.00");
                    text = text + "<br/><br/>Average rating: " + df.format(fltAverage) + " stars";
                } while (cAverage.moveToNext());
            }
            cAverage.close();

            // The wish list uses its own database helper, which is opened and closed inside this
            // block.
            WishDb wishDb = new WishDb(this);
            wishDb.open();

            String wishText = "";
            Cursor cwCount = wishDb.getCount();
            if (cwCount.moveToFirst()) {
                do {
                    int intCount = cwCount.getInt(0);
                    // A zero count adds nothing. Because wishText is assigned rather than
                    // appended, the last positive row wins if several rows come back.
                    if (intCount > 0) {
                        if (intCount == 1) {
                            wishText = "<br/><br/>" + intCount + " item in your wish list";
                        } else {
                            wishText = "<br/><br/>" + intCount + " items in your wish list";
                        }
                    }
                } while (cwCount.moveToNext());
            }
            text = text + wishText;
            cwCount.close();

            wishDb.close();

            String loanText = "";
            int loanCount = 0;
            Cursor cLoaned = dbAdapter.getLoaned();
            if (cLoaned.moveToFirst()) {
                do {
                    String loanTitle = cLoaned.getString(0);
                    // The borrower is trimmed, and only rows with a non-blank borrower produce a
                    // line and raise loanCount. For example, three rows with one blank borrower
                    // give "2 items loaned out".
                    String loanWho = cLoaned.getString(1).trim();
                    if (!loanWho.equals("")) {
                        loanText = loanText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + loanTitle + " loaned to " + loanWho;
                        loanCount = loanCount + 1;
                    }
                } while (cLoaned.moveToNext());
            }
            cLoaned.close();

            // The lines are collected first so the count header can be written above them, and
            // only when at least one loan exists.
            if (!loanText.equals("")) {
                if (loanCount == 1) {
                    text = text + "<br/><br/><b>" + loanCount + " item loaned out</b>";
                } else {
                    text = text + "<br/><br/><b>" + loanCount + " items loaned out</b>";
                }

                text = text + loanText;
            }

            String genreText = "";
            Cursor cTop = dbAdapter.getTop();
            if (cTop.moveToFirst()) {
                do {
                    String gTitle = cTop.getString(0);
                    int gTop = cTop.getInt(1);
                    // Rows with an empty genre are labelled Unspecified and get an extra blank
                    // line before them, which sets them apart from named genres.
                    if (gTitle.equals("")) {
                        if (gTop == 1) {
                            genreText = genreText + "<br/><br/>&nbsp;&nbsp;&nbsp;&nbsp;" + "Unspecified: " + gTop + " item";
                        } else {
                            genreText = genreText + "<br/><br/>&nbsp;&nbsp;&nbsp;&nbsp;" + "Unspecified: " + gTop + " items";
                        }
                    } else if (gTop == 1) {
                        genreText = genreText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + gTitle + ": " + gTop + " item";
                    } else {
                        genreText = genreText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + gTitle + ": " + gTop + " items";
                    }
                } while (cTop.moveToNext());
            }
            cTop.close();

            if (!genreText.equals("")) {
                text = text + "<br/><br/><b>Music by Genre</b>";
                text = text + genreText;
            }

            String catText = "";
            Cursor cCatTop = dbAdapter.getCategoryAverage();
            // A fresh two-decimal formatter is used for the per-genre averages.
            df = new DecimalFormat("#.00");
            if (cCatTop.moveToFirst()) {
                do {
                    float gTop = cCatTop.getFloat(0);
                    String gTitle = cCatTop.getString(1);

                    // Genres whose average is 0 or less are left out. A title that is blank after
                    // trimming is shown as "Unspecified: ", and any other title gets ": "
                    // appended.
                    if (gTop > 0) {
                        if (gTitle.trim().equals("")) {
                            gTitle = gTitle + "Unspecified: ";
                        } else {
                            gTitle = gTitle + ": ";
                        }

                        // If building a line throws, a "??" label is used in place of the title.
                        try {
                            catText = catText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + gTitle + df.format(gTop) + " stars";
                        } catch (Exception ex) {
                            catText = catText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + "??: " + df.format(gTop) + " stars";
                        }
                    }
                } while (cCatTop.moveToNext());
            }
            cCatTop.close();

            if (!catText.equals("")) {
                text = text + "<br/><br/><b>Average Rating by Genre</b>";
                text = text + catText;
            }

            String topText = "";
            Cursor cFormatTop = dbAdapter.getFormats();
            if (cFormatTop.moveToFirst()) {
                do {
                    String mTitle = cFormatTop.getString(0);
                    int intCount = cFormatTop.getInt(1);
                    // An empty format name is shown as Unspecified instead of being dropped.
                    if (mTitle.equals("")) {
                        if (intCount == 1) {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + "Unspecified: " + intCount + " item";
                        } else {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + "Unspecified: " + intCount + " items";
                        }
                    } else {
                        if (intCount == 1) {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + mTitle + ": " + intCount + " item";
                        } else {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + mTitle + ": " + intCount + " items";
                        }
                    }
                } while (cFormatTop.moveToNext());
            }

            if (!topText.equals("")) {
                text = text + "<br/><br/><b>Music by Format</b>";
                text = text + topText;
            }

            // The cursor is closed after its section is appended; the order does not matter
            // because the text is already built.
            cFormatTop.close();

            // topText is reused for locations, so it must be cleared here or the format lines
            // would be repeated.
            topText = "";
            Cursor cLocation = dbAdapter.getLocation();
            if (cLocation.moveToFirst()) {
                do {
                    String mTitle = cLocation.getString(0);
                    int intCount = cLocation.getInt(1);

                    // Unlike formats, locations with an empty name are skipped entirely rather
                    // than shown as Unspecified.
                    if (!mTitle.equals("")) {
                        if (intCount == 1) {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + mTitle + ": " + intCount + " item";
                        } else {
                            topText = topText + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + mTitle + ": " + intCount + " items";
                        }
                    }
                } while (cLocation.moveToNext());
            }

            cLocation.close();

            if (!topText.equals("")) {
                text = text + "<br/><br/><b>Music by Location</b>";
                text = text + topText;
            }

            dbAdapter.close();

            // The &nbsp; runs give indentation and the <b> tags give the section headers once
            // Html.fromHtml converts the markup to styled text.
            text = "<html><body>" + text + "</body></html>";
            lblStats.setText(Html.fromHtml(text));

        } catch (Exception ex) {
            // Closes the collection database and appends the exception text to whatever sections
            // were completed before the failure.
            dbAdapter.close();
            lblStats.setText(Html.fromHtml(text + "<br/><br/>Error loading stats: " + ex.toString()));
        }
    }

    /**
     * All four tab views share one listener, which dispatches on the view id.
     */
    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    /**
     * tab1 returns to an existing Main with CLEAR_TOP; the other tabs push new activities without
     * animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();

            switch(id) {
                case R.id.tab1:
                Intent i1 = new Intent(Stats.this, Main.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                break;

                case R.id.tab2:
                Intent i2 = new Intent(Stats.this, Search.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i2);
                break;

                case R.id.tab3:
                Intent i3 = new Intent(Stats.this, Dashboard.class);
                i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i3);
                break;

                case R.id.tab4:
                Intent i4 = new Intent(Stats.this, Wishlist.class);
                i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i4);
                break;
            }
        }

    };

    /**
     * The item ids 0, 1 and 2 are matched in onOptionsItemSelected.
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
                Intent i = new Intent(Stats.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            }

            case 1: {
                Intent i = new Intent(Stats.this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            }

            case 2: {
                Intent i = new Intent(Stats.this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Passes mode=exit to Main and then finishes this screen.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Only delegates to the superclass; there is no dialog or cursor left open here to release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
