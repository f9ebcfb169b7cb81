/*
 * Sends one keyword query to the music server when the screen opens and lists the parsed replies.
 * onCreate reads the search extra, sets up the theme, divider and tabs, and calls search. search
 * starts a worker thread that reads the reply line by line into two parallel lists, then posts a
 * Runnable to the UI thread. That Runnable sets the status text and the list adapter. Because the
 * two lists stay aligned by index, a tapped position picks the raw line that is passed to
 * ItemEdit.
 */
package com.syviza.musicfree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Online keyword search: lists the music server's matches for the "search" extra. Each reply line
 * reads "title|~|cover URL|~|artist|~|barcode"; a tap opens ItemEdit with that line, which ItemEdit
 * parses, and the artist.
 */
public class SearchOnlineAltActivity extends ListActivity {

    private static final String TAG = SearchOnlineAltActivity.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stays "" when the extra is missing, and then an empty q is sent.
     */
    private String strSearch = "";
    /**
     * Written by the worker thread on IOException and read by the posted Runnable.
     */
    private boolean bNoNetwork = false;
    // reply lines and the text shown for each, filled by the search thread
    private final ArrayList<String> arrResults = new ArrayList<String>();
    /**
     * The worker only adds to these lists before it posts, and the UI only reads them after, so
     * the adapter sees the finished lists.
     */
    private final ArrayList<String> matches = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.search_online);
        App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
        App.getListDivider(this, getListView());
        // Must come after getListDivider, because setting a divider resets the divider height.
        getListView().setDividerHeight(1);
        setListeners();

        Bundle extras = getIntent().getExtras();
        // Both the missing-extras case and the missing-key case keep the default "".
        if (extras != null && extras.getString("search") != null) {
            strSearch = extras.getString("search");
        }
        search();
    }

    // The request runs off the UI thread; the Handler brings the result back to it.
    private void search() {
        // The Handler is created on the UI thread, so Runnables posted to it run there.
        final Handler uiThreadCallback = new Handler();
        final Runnable runInUIThread = new Runnable() {
            public void run() {
                TextView status = (TextView) findViewById(R.id.status);
                // A connection failure takes priority over the count, even when some lines were
                // read before it.
                if (bNoNetwork) {
                    status.setText("Unable to connect to server");
                } else if (arrResults.size() == 0) {
                    status.setText("No music found for " + strSearch);
                } else if (arrResults.size() == 1) {
                    status.setText("1 match for " + strSearch);
                } else {
                    status.setText(arrResults.size() + " matches for " + strSearch);
                }
                // The adapter is set in every case, so the list is empty on failure or when
                // nothing matched.
                setListAdapter(new ArrayAdapter<String>(SearchOnlineAltActivity.this,
                        android.R.layout.simple_list_item_1, matches));
            }
        };
        Thread thread = new Thread() {
            public void run() {
                try {
                    // The query is URL-encoded; for example, "abbey road" is sent as q=abbey+road.
                    URL url = new URL(Main.SERVER_URL + "search?v=" + Main.VERSION + "&q="
                            + URLEncoder.encode(strSearch, "UTF-8") + "&source=android");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);
                    String line;
                    while ((line = in.readLine()) != null) {
                        // The separator is a regex, so the pipes are escaped. For example,
                        // "T|~|c|~|A|~|123" splits into T, c, A and 123 and is shown as "T" above
                        // "A". Lines with fewer than three parts are skipped.
                        String[] parts = line.split("\\|~\\|");
                        if (parts.length >= 3) {
                            arrResults.add(line);
                            matches.add(parts[0] + "\n" + parts[2]);
                        }
                    }
                    in.close();
                } catch (IOException e) {
                    // Only IOException is caught here; lines read before the failure stay in the
                    // lists.
                    bNoNetwork = true;
                }
                // Posted once, after the loop ends or fails, so the UI is updated a single time.
                uiThreadCallback.post(runInUIThread);
            }
        };
        thread.start();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list position is also the arrResults index, because the adapter shows matches, which
        // has the same order.
        String line = arrResults.get(position);
        Intent i = new Intent(this, ItemEdit.class);
        i.putExtra("onlineSearch", line);
        // Index 2 always exists, because only lines with at least three parts were kept.
        i.putExtra("author", line.split("\\|~\\|")[2]);
        startActivity(i);
    }

    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.tab1:
                    i = new Intent(SearchOnlineAltActivity.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to the Main already in the back stack rather than stacking
                    // a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    i = new Intent(SearchOnlineAltActivity.this, Search.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab3:
                    i = new Intent(SearchOnlineAltActivity.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(SearchOnlineAltActivity.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
