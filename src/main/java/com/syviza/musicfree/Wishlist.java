/*
 * Shows the user's music wish list. fillData reads every row from WishDb and builds parallel lists
 * of labels, detail text, ratings and row ids, then hands them to IconicAdapter, which inflates
 * one row view per entry. An item count sits in a header view above the rows, so list positions
 * are one ahead of indexes into the id list. The floating button and the header image open
 * WishEdit for a new item, a row tap opens WishEdit for that row's id, and each return from
 * WishEdit reloads the list. The tabs and the options menu start the app's other screens.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Wishlist extends ListActivity {
    private static final String TAG = Wishlist.class.getName();
    /**
     * Request codes passed to startActivityForResult; onActivityResult does not check them and
     * reloads for either one.
     */
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;

    /**
     * Backing list of the adapter, in the same order as arrDetails and arrRatings; fillData clears
     * and refills it rather than replacing it.
     */
    ArrayList<String> matches;
    ArrayList<String> arrCompleted;
    /**
     * Database ids as strings, one per database row in display order; fillData replaces this list
     * on each call, and it stays empty when only the intro text is shown.
     */
    ArrayList<String> arrIDs;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;

    String strPassword;
    int intSelected;
    int intSort;
    /**
     * Set when the database has no items and matches holds only the intro text; getView then hides
     * the rating bar.
     */
    private boolean bIntro = false;
    TextView selection;

    TextView statView;

    //Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    // Ads
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.wishlist);
        RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.baselayout);
        App.getListTheme(this,baseLayout);
        App.getListDivider(this,getListView());
        getListView().setDividerHeight(1);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("mode") != null)
        {
            // finish() only ends the activity after onCreate returns, so the setup below still
            // runs for an "exit" launch.
            if (extras.getString("mode").equals("exit"))
                finish();
        }

        matches = new ArrayList<String>();

        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();

        //Tapping header
        ImageView imgHeader = (ImageView)findViewById(R.id.header);

        //Stats item
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        // The header is added before fillData sets the adapter, because older ListView versions
        // reject headers added after an adapter.
        getListView().addHeaderView(statView);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNote();
            }
        });

        // fillData needs statView and the lists created above, so it must come after them.
        fillData();
        setListeners();

        imgHeader.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                createNote();
            }});

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void fillData()
    {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        bIntro = false;
        arrIDs = new ArrayList<String>();

        WishDb db = new WishDb(this);
        db.open();

        int intTotalItems = 0;
        Cursor cursorData = db.getCount();

        // The count query is read row by row and the last value wins; "item" is singular only for
        // exactly 1, so a count of 3 shows "3 items" and a count of 0 shows "0 items".
        for (boolean hasItem = cursorData.moveToFirst(); hasItem; hasItem = cursorData.moveToNext())
        {
            intTotalItems = cursorData.getInt(0);
            if (intTotalItems == 1)
                statView.setText(intTotalItems + " item");
            else
                statView.setText(intTotalItems + " items");
        }
        cursorData.close();

        // Sort argument 0 is passed through to WishDb, which decides the order.
        cursorData = db.getItemsSorted(0);
        String strTitle;
        String strArtist;
        String strCat;
        String strDetails;
        String strLabel;
        String strDescription;


        // Column use per row: 0 id, 1 title, 3 details, 4 rating, 7 artist, 9 category.
        for (boolean hasItem = cursorData.moveToFirst(); hasItem; hasItem = cursorData.moveToNext())
        {
            strTitle = cursorData.getString(1);
            strArtist = cursorData.getString(7);
            strDetails = cursorData.getString(3);
            float fltRating = cursorData.getFloat(4);
            strCat =cursorData.getString(9); //category

            // The label starts as the category, or as empty when the category is null.
            strLabel = "";
            if (strCat != null) strLabel += strCat;

            // Label is "category - title" when both are set, the title alone when there is no
            // category, else the category alone. For example, category "Jazz" and title "X" give
            // "Jazz - X".
            if (strTitle != null && !strTitle.equals(""))
            {
                if (strCat == null || strCat.equals(""))
                    strLabel = strTitle;
                else
                    strLabel += " - " + strTitle;
            }

            matches.add(strLabel);
            arrRatings.add(fltRating);

            // Details get a trailing space, and the artist then goes on a new line; details "LP"
            // with an empty artist leave "LP ", which getView trims to "LP".
            strDescription = "";
            if (!strDetails.equals(""))
                strDescription = strDetails + " ";

            // Artists longer than 46 characters are cut to the first 45, trailing spaces are
            // trimmed, and ".." is added. A 50-character artist shows 45 characters plus "..",
            // while a 46-character artist is kept whole.
            if (strArtist.length() > 46)
                strArtist = strArtist.substring(0,45).trim() + "..";

            if (!strArtist.equals(""))
            {
                if (strDescription.equals(""))
                    strDescription += strArtist;
                else
                    strDescription += "\n" + strArtist;
            }
            arrDetails.add(strDescription);
            // Column 0 holds the id, kept as a string so onListItemClick can parse it back.
            arrIDs.add(cursorData.getString(0));
        }

        cursorData.close();
        db.close();


        // With no rows, a single intro entry with rating 0 stands in for the list, and arrIDs
        // stays empty so taps can tell this case apart.
        if (matches.size() == 0)
        {
            bIntro = true;
            matches.add("Keep track of your wish list of music to add to your collection." +
                    "\n\nTap the Plus button to add an item to your wish list." +
                    "\n\n\n\n\n\n\n\n\n\n\n\n\n");

            arrDetails.add("");
            arrRatings.add(0.0f);
            // This blanks the header count, so the "0 items" set above is not shown beside the
            // intro text.
            statView.setText("");
        }

        // A new adapter is set on each reload, so the view picks up the refilled lists.
        setListAdapter(new IconicAdapter(this));
    }


    private void createNote() {
        Intent intent = new Intent(this, WishEdit.class);
        // The new-item screen opens without a transition animation; its result comes back to
        // onActivityResult, which reloads.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ACTIVITY_CREATE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // An empty id list means the intro entry is showing, so any tap, including one on the
        // header, starts a new item.
        if (arrIDs.size() == 0)
            createNote();
        else
        {
            if (position != 0) //Header Row
            {
                // Position 0 is the count header, so position 2 maps to arrIDs index 1.
                String strID = arrIDs.get(position-1);

                // Rows whose id is a single space have nothing to open and are ignored.
                if (!strID.equals(" "))
                {
                    // The id is sent as a long extra under "_id", and the result returns to
                    // onActivityResult.
                    long lngSelected = Long.parseLong(strID);
                    Intent i2 = new Intent(this, WishEdit.class);
                    i2.putExtra("_id", lngSelected);
                    startActivityForResult(i2, ACTIVITY_VIEW);
                }
            }
        }
    }

    private void setListeners()
    {
        ((TextView)findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0,0,0,"Home");
        menu.add(0,1,0,"Settings");
        menu.add(0,2,0,"Exit");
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
                // Exit brings Main to the top, clears the activities above it, passes mode "exit",
                // and finishes this screen as well.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        // Unknown item ids return false so the framework can handle them.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // The list is reloaded whatever the request or result code, including a cancelled edit.
        fillData();
    }

    /**
     * One listener serves all four tabs and branches on the view id; tab4 starts a fresh Wishlist
     * on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i;
            switch (v.getId())
            {
                case R.id.tab1:
                    i = new Intent(Wishlist.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to an existing Main, removing the screens above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    i = new Intent(Wishlist.this, Search.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab3:
                    i = new Intent(Wishlist.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(Wishlist.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }

    };

    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context=context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from R.layout.row.
            View row=context.getLayoutInflater().inflate(R.layout.row, null);
            TextView label=(TextView)row.findViewById(R.id.label);
            TextView details=(TextView)row.findViewById(R.id.details);
            RatingBar rating=(RatingBar)row.findViewById(R.id.list_ratingbar);
            ImageView icon=(ImageView)row.findViewById(R.id.icon);

            // For the intro entry the stars are hidden, so only the help text shows.
            if (bIntro)
            {
                rating.setVisibility(View.INVISIBLE);
            }
            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());

            // A stored rating of -1 hides the rating bar; any other value is shown as stars.
            if (arrRatings.get(position) == -1)
                rating.setVisibility(View.INVISIBLE);
            else
                rating.setRating(arrRatings.get(position));

            // A row whose id is a single space gets the blank icon in place of the layout's
            // default icon.
            if (position > 0)
            {
                if (arrIDs.get(position).equals(" "))
                    icon.setImageResource(R.drawable.blank);
            }

            return(row);
        }
    }

}
