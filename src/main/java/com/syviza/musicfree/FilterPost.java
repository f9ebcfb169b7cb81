/*
 * Shows the items returned by one DbAdapter query as a list of rows, each with a title, a details
 * line, a rating and a format icon, under a header that names the filter and the item count.
 * onCreate reads the filter values from the launching intent. fillData then queries the database
 * and rebuilds four parallel lists (titles, details, ratings, icon formats) plus a list of item
 * ids, which IconicAdapter reads by position. Tapping a row opens ItemView for that id, and when
 * that screen returns, onActivityResult runs fillData again so edits show up. Tabs and the options
 * menu only start other screens.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 *  Displays a filtered list of items.  Items can be filtered by:
 *  Genre, Format, Location and loaned status
 */
public class FilterPost extends ListActivity {

    /**
     * Class name, recorded in Crashlytics under the "activity" key in onCreate.
     */
    private static final String TAG = FilterPost.class.getName();
    /**
     * Request code passed to startActivityForResult when opening ItemView; onActivityResult
     * refreshes whatever code comes back.
     */
    private static final int ACTIVITY_VIEW = 2;
    String strPassword;
    /**
     * Row titles, and also the backing list of IconicAdapter, so its size is the list's row count.
     * arrDetails, arrRatings and arrIcons must stay the same length and order as this list.
     */
    ArrayList<String> matches;
    TextView selection;
    String[] arrCategories, arrFormats;
    ArrayList<String> arrDetails, arrCompleted;
    ArrayList<String> arrIcons;
    /**
     * Search mode: "loaned" and "bylocation" pick those queries, and any other value, including
     * this default, filters by category and format.
     */
    String strType = "category";
    /**
     * Defaults used when the intent carries no matching extra; with no extras at all the category
     * is empty, so fillData queries by format "0".
     */
    private String category = "", format = "0", location = "";
    /**
     * Item ids, one per real database row, in the same order as matches. It stays empty when the
     * placeholder row is shown, which both the click handler and the icon logic test for.
     */
    ArrayList<String> arrIDs;
    ArrayList<Float> arrRatings;
    int intSort;
    /**
     * Set once fillData finds no rows, so getView hides the rating bar on the placeholder row.
     */
    private boolean bIntro = false;
    static boolean bMatch;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the window feature request fails.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        //init Crashlytics
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.filterpost);

        //get theme color from preferences
        RelativeLayout baselayout = (RelativeLayout) this.findViewById(R.id.baselayout);
        App.getListTheme(this, baselayout);
        App.getListDivider(this, getListView());
        getListView().setDividerHeight(1);

        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();
        arrIcons = new ArrayList<String>();
        arrCategories = getResources().getStringArray(R.array.categories);
        arrFormats = getResources().getStringArray(R.array.formats);

        // Each extra overrides a default only when present, so a missing key leaves the field's
        // initial value.
        Bundle myBundle = this.getIntent().getExtras();
        if (myBundle != null) {
            //get filters if any
            if (myBundle.getString("type") != null)
                strType = myBundle.getString("type");
            if (myBundle.getString("format") != null)
                format = myBundle.getString("format");
            if (myBundle.getString("category") != null)
                category = myBundle.getString("category");
            if (myBundle.getString("location") != null)
                location = myBundle.getString("location");
        }

        fillData();
        setListeners();
    }

    /**
     * Rebuilds all row lists from scratch, so it can be called again after returning from
     * ItemView.
     */
    private void fillData() {
        String candidate = "";
        String thisName;
        String thisFormat;
        String thisCategory = "";
        String thisNote = "";
        String thisLoaned = "";
        String thisLocation = "";
        String thisArtist = "";
        float thisRate = 0;
        int counter = 0;

        //clear arrays
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();

        // A fresh list on each run, so ids from an earlier run cannot linger.
        arrIDs = new ArrayList<String>();

        //retrieve the item
        DbAdapter mAdapter = new DbAdapter(this);
        mAdapter.open();
        Cursor cursor;
        // The mode is checked first. Within the category/format mode, an empty category means
        // format only and an empty format means category only; both empty falls to the format-only
        // query with "".
        if (strType.equals("loaned")) {
            cursor = mAdapter.getItemsLoaned();
        } else if (strType.equals("bylocation")) {
            //when search type is by location
            cursor = mAdapter.getItemsLocation(location);
        } else if (category.equals("")) {
            cursor = mAdapter.getItemsFormat(format);
        } else if (format.equals("")) {
            cursor = mAdapter.getItemsCategory(category);
        } else {
            cursor = mAdapter.getItemsCategoryFormat(category, format);
        }

        // moveToFirst returns false on an empty result, so the loop body never runs and counter
        // stays 0.
        if (cursor.moveToFirst()) {
            do {
                counter++;
                // Column indexes follow the order of the DbAdapter query results: 0 id, 1 name, 3
                // genre, 4 rating, 7 note, 10 loaned to, 11 artist, 12 format, 13 location.
                thisName = cursor.getString(1);
                thisCategory = cursor.getString(3);
                thisNote = cursor.getString(7);
                thisRate = cursor.getFloat(4);
                thisLoaned = cursor.getString(10);
                thisArtist = cursor.getString(11);
                thisFormat = cursor.getString(12);
                thisLocation = cursor.getString(13);

                // candidate is empty at the start of each row because it is reset at the loop end,
                // so here it holds just the artist. With artist "A" and name "B" the title becomes
                // "A - B"; with no artist it is just the name, and with no name just the artist.
                candidate += thisArtist;
                if (thisName != null && !thisName.equals("")) {
                    if (thisArtist != null && !thisArtist.equals("")) {
                        candidate = candidate + " - " + thisName;
                    } else candidate = thisName;
                } else candidate = thisArtist;

                matches.add(candidate);
                arrRatings.add(thisRate);

                //add format, genre, loaned, location & note
                String addComment = "";
                if (thisFormat != null && !thisFormat.equals("")) {
                    addComment += thisFormat + ". ";
                }
                if (thisCategory != null && !thisCategory.equals("")) {
                    addComment = addComment + thisCategory + ". ";
                }
                if (thisLoaned != null && !thisLoaned.equals("")) {
                    addComment = addComment + "Loaned to " + thisLoaned + ". ";
                }
                if (thisLocation != null && !thisLocation.equals("")) {
                    addComment = addComment + "Location: " + thisLocation + ". ";
                }
                // Long notes are shortened to their first 25 characters, trimmed, plus "..":
                // a 40-character note becomes at most 27 characters. Notes of exactly 26
                // characters are left whole.
                if (thisNote.length() > 26) {
                    thisNote = thisNote.substring(0, 25).trim() + "..";
                }
                addComment = addComment + thisNote;

                arrDetails.add(addComment);
                //set associated icon to be used
                arrIcons.add(thisFormat);
                // Id stored as a string; onListItemClick parses it back to a long.
                arrIDs.add(cursor.getString(0));
                candidate = "";
            } while (cursor.moveToNext());
        }
        // Every value has been copied into the lists, so the cursor and database can be closed
        // before the adapter is built.
        cursor.close();
        mAdapter.close();

        // With no rows, a single placeholder entry goes into each parallel list so they stay
        // aligned, and the message depends on the mode. arrIDs is left empty, so the row cannot be
        // opened.
        if (matches.size() == 0) {
            bIntro = true;
            String strReturn = "No music found matching this genre/format";
            if (strType.equals("loaned")) {
                strReturn = "No music loaned out";
            } else if (strType.equals("bylocation")) {
                strReturn = "No music at location: " + location;
            }
            matches.add(strReturn);
            arrDetails.add("");
            arrRatings.add(0.0f);
            arrIcons.add("");
        }

        // The header view is rebuilt on each run but attached only on the first.
        TextView mHeader = new TextView(this);
        mHeader.setGravity(Gravity.CENTER);

        String headerDisplay = "";
        if (strType.equals("loaned")) {
            headerDisplay = "Loaned";
        } else if (strType.equals("bylocation")) {
            if (location.equals("")) {
                headerDisplay = "Location=unspecified";
            } else {
                headerDisplay = "Location=" + location;
            }
        } else {
            // When only a format is set the text starts with a space, as in " Format=CD". With
            // genre "Rock" and format "CD" it reads "Genre=Rock Format=CD".
            if (!category.equals(""))
                headerDisplay += "Genre=" + category;
            if (!format.equals(""))
                headerDisplay += " Format=" + format;
            if (category.equals("") && format.equals(""))
                headerDisplay = "Unspecified genre and format";
        }

        //display summary
        String strPlural = "";
        // counter counts only database rows, so the placeholder case shows ": 0 items".
        if (counter == 1) {
            strPlural = ": 1 item";
        } else {
            strPlural = ": " + counter + " items";
        }
        mHeader.setText(headerDisplay + strPlural);
        mHeader.setTextColor(getResources().getColor(R.color.gray));
        try {
            // fillData runs again from onActivityResult; the header is added only the first
            // time, as a second add would put it in the list twice, and the list is still
            // rebound below.
            if (getListView().getHeaderViewsCount() == 0)
                getListView().addHeaderView(mHeader);
        } catch (Exception e) {
        }

        //assign arraylist for display
        setListAdapter(new IconicAdapter(this));
    }

    /**
     * The header occupies list position 0, so data row n sits at position n+1 and maps to arrIDs
     * index n.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        //if there are items and the header wasn't clicked, open the item details page
        if (arrIDs.size() != 0 && position != 0) {
            String strFindID = arrIDs.get(position - 1);
            if (!strFindID.equals(" ")) //if an id has been found
            {
                //pass item id to item view screen
                long mNum = Long.parseLong(strFindID);
                Intent i = new Intent(this, ItemView.class);
                i.putExtra("_id", mNum);
                // Started for a result so that returning from ItemView triggers onActivityResult
                // and a refresh.
                startActivityForResult(i, ACTIVITY_VIEW);
            }
        }
    }

    private void setListeners() {
        //set click listeners for tab controls
        TextView tab = (TextView) findViewById(R.id.tab1);
        tab.setOnClickListener(onClickListener);

        tab = (TextView) findViewById(R.id.tab2);
        tab.setOnClickListener(onClickListener);

        tab = (TextView) findViewById(R.id.tab3);
        tab.setOnClickListener(onClickListener);

        tab = (TextView) findViewById(R.id.tab4);
        tab.setOnClickListener(onClickListener);
    }

    /**
     * Shared by all four tabs, with the clicked view's id picking the target screen. Only the tab1
     * (Main) intent adds CLEAR_TOP, which drops screens above an existing Main instead of stacking
     * another.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    Intent i = new Intent(FilterPost.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    Intent i2 = new Intent(FilterPost.this, Search.class);
                    i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i2);
                    break;
                case R.id.tab3:
                    Intent i3 = new Intent(FilterPost.this, Dashboard.class);
                    i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i3);
                    break;
                case R.id.tab4:
                    Intent i4 = new Intent(FilterPost.this, Wishlist.class);
                    i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i4);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 2 are the cases onOptionsItemSelected switches on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 0:
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case 1:
                Intent i2 = new Intent(this, Settings.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i2);
                break;
            // Exit goes back to Main with CLEAR_TOP and a "mode" extra of "exit", then finishes
            // this activity.
            case 2:
                Intent i4 = new Intent(this, Main.class);
                i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i4.putExtra("mode", "exit");
                startActivity(i4);
                finish();
                break;
            // Unknown ids return false so the framework can handle them elsewhere.
            default:
                result = false;
        }
        return result;
    }

    /**
     * Called for any returning activity, so fillData reloads the list after ItemView whatever its
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //refresh information
        fillData();
    }

    /**
     * Reads the parallel lists at the same position; the ListView's header wrapper already
     * subtracts the header, so position 0 here is the first data row.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.row, null);
            TextView label = (TextView) row.findViewById(R.id.label);
            TextView details = (TextView) row.findViewById(R.id.details);
            RatingBar mRating = (RatingBar) row.findViewById(R.id.list_ratingbar);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);

            if (bIntro) {
                mRating.setVisibility(View.INVISIBLE);
            }

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position));
            mRating.setRating(arrRatings.get(position));

            //configure icon by format
            if (arrIDs.size() == 0) {
                icon.setImageResource(R.drawable.blank);
            } else if (arrIcons.get(position).equals("AAC")) {
                icon.setImageResource(R.drawable.list_icon1);
            } else if (arrIcons.get(position).equals("Cassette")) {
                icon.setImageResource(R.drawable.list_icon2);
            } else if (arrIcons.get(position).equals("CD")) {
                icon.setImageResource(R.drawable.list_icon3);
            } else if (arrIcons.get(position).equals("DVD-A")) {
                icon.setImageResource(R.drawable.list_icon4);
            } else if (arrIcons.get(position).equals("MP3")) {
                icon.setImageResource(R.drawable.list_icon5);
            } else if (arrIcons.get(position).equals("SACD")) {
                icon.setImageResource(R.drawable.list_icon6);
            } else if (arrIcons.get(position).equals("Vinyl")) {
                icon.setImageResource(R.drawable.list_icon7);
            } else if (arrIcons.get(position).equals("WMA")) {
                icon.setImageResource(R.drawable.list_icon8);
            } else {
                icon.setImageResource(R.drawable.list);
            }
            return (row);
        }
    }
}
