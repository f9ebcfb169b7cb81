/*
 * Displays a fixed info text and lets the user move to the other screens. onCreate sets up a
 * window without a title, starts crash reporting and analytics, applies the shared background from
 * App, wires the four tab views to one click handler, and then fills the info TextView from
 * infoText. The tab bar and the options menu both build Intents to Main, Search, Dashboard,
 * Wishlist or Settings. Only the routes to Main add FLAG_ACTIVITY_CLEAR_TOP, so the other screens
 * open on top of this one.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

/**
 * Shows the app's name and version. Why shows its own text on this same screen.
 */
public class About extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes a few lines later;
        // reversing the two throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Crash reports from this screen carry its class name under the "activity" key.
        Crashlytics.setString("activity", getClass().getName());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.info);
        App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
        setListeners();

        ((TextView) findViewById(R.id.info)).setText(infoText());
    }

    /**
     * Joins the app_name resource, Main.VERSION and a fixed sentence, with a blank line between
     * each part. It is protected, so a subclass can override it to show other text.
     */
    protected String infoText() {
        return getString(R.string.app_name) + "\n\nVersion " + Main.VERSION
                + "\n\nTrack your music collection along with your personal ratings and notes.";
    }

    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    /**
     * One handler is shared by the four tabs and dispatched on view id; any other id falls through
     * and does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.tab1:
                    i = new Intent(About.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // If Main is already in the back stack, CLEAR_TOP finishes the activities
                    // above it, this one included, and brings that Main forward instead of
                    // stacking a second copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    i = new Intent(About.this, Search.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab3:
                    i = new Intent(About.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(About.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the cases that onOptionsItemSelected matches.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case 0:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            case 2:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives mode=exit, and finish() also ends this screen.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        // Ids not handled here return false, so the framework may handle them.
        return false;
    }
}
