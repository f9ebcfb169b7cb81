/*
 * Shows the music collection rows that match a search term or barcode as a list. onCreate reads
 * the criteria from the launching intent, fillData queries DbAdapter and fills parallel per-row
 * lists of labels, detail lines, ratings, format names and database IDs, and IconicAdapter draws
 * each row from those lists by position. A tap saves the row position in shared preferences and
 * opens ItemView; returning rebuilds the list and onResume scrolls back to the saved row. Bottom
 * tabs and the options menu start other screens.
 */
package com.syviza.musicfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import java.util.Locale;

public class MySearch extends ListActivity {
	private static final String TAG = MySearch.class.getName();
	private static final int ACTIVITY_VIEW = 2;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Static, so one value is shared by every MySearch instance; the only code here that touches
	 * it clears it in onPause.
	 */
	static boolean		bMatch;
	/**
	 * Set once fillData finds no rows, so the adapter hides the rating bar on the placeholder row.
	 */
	private boolean		bIntro			= false;
	private SharedPreferences prefs;
	/**
	 * An empty string means no criterion was passed; fillData searches by barcode whenever
	 * strBarcode is non-empty, even if a search term was also given.
	 */
	private String 		strSearch		= "";
	private String 		strBarcode		= "";
	ArrayList<String> 	matches;
	/**
	 * Database ID for each row, by position; it stays empty when only the placeholder row is
	 * shown, which both the click handler and the icon code test for.
	 */
	ArrayList<String> 	arrIDs;
	ArrayList<String> 	arrDetails;		// Array of detail lines shown under each item
	ArrayList<Float> 	arrRatings;		// Array of Ratings attached to MusicFree
	ArrayList<String> 	arrIcons;		// Array of physical type for the MusicFree list icon.
	ArrayList<String>	arrCompleted;
	String				strPassword;
	int					intSort;
	int					intSelected;	// remembers what was selected from the list.
	TextView 			selection;
	
	int					randomAd 	= 1;
	private AdView 		mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());  // Set up crashlytics
		Fabric.with(this, new Answers()); // Set up Crashlytics Answers
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.mysearch);
		App.getListTheme(this, (RelativeLayout)findViewById(R.id.baselayout));
		App.getListDivider(this, getListView());
		getListView().setDividerHeight(1);
		matches = new ArrayList<String>();
		arrDetails = new ArrayList<String>();
		arrRatings = new ArrayList<Float>();
		arrIcons = new ArrayList<String>();

		// check what the criteria is.
		Bundle extras = getIntent().getExtras();
		// The activity can start without extras, leaving both criteria empty.
		if (extras != null) {
			if (extras.getString("search") != null) {
				strSearch = extras.getString("search");
				// Lower-casing with a fixed locale and trimming makes "  Blue " and "blue" the
				// same search on any device locale.
				strSearch = strSearch.toLowerCase(Locale.US).trim();
			}
			if (extras.getString("barcode") != null) {
				strBarcode = extras.getString("barcode");
			}
		}

		fillData();
		setListeners();

		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		mAdView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	// Fill data for the list view
	private void fillData() {
		// fillData runs again after ItemView returns, so old rows must be dropped first or they
		// would be listed twice.
		matches.clear();
		arrDetails.clear();
		arrRatings.clear();
		arrIcons.clear();
		arrIDs = new ArrayList<String>();

		DbAdapter mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		Cursor c;
		if (strBarcode.equals("")) {
			// Single quotes are doubled before the term reaches the query, so "rock 'n' roll" is
			// sent as "rock ''n'' roll".
			c = mDbHelper.getItemsSearch(strSearch.replaceAll("'", "''"));
		} else {
			c = mDbHelper.getItemsBarcode(strBarcode);
		}
		if (c != null) {
			if(c.moveToFirst()) {
				do {
					String title		= c.getString(1);					// Title
					String category		= c.getString(3);					// Genre
					String notes		= c.getString(7);					// Notes
					Float rating		= c.getFloat(4);					// Rating
					String loanedTo		= c.getString(10);					// Loaned to
					String artist		= c.getString(11);					// Artist
					String format		= c.getString(12);					// Type
					String location		= c.getString(13);					// Location
					String match		= "" + artist;					// matches

					// With both present the row shows "artist - title", so "Live" and "Hits"
					// give "Live - Hits". With no title it keeps the artist.
					if (title != null && !title.equals("")) {
						if (!artist.equals("")) {
							match = match + " - " + title;					// combines artist and title
						} else {
							match = title;
						}
					}
					matches.add(match);
					arrRatings.add(rating);

					// Each part that is present adds a piece with a trailing ". ", so format "CD",
					// genre "Rock" and location "Shelf 2" give "CD. Rock. Location: Shelf 2. "
					// before the notes.
					String details = "";
					if (format != null && !format.equals("")) {
						details = details + format + ". ";
					}
					if (category != null && !category.equals("")) {
						details = details + category + ". ";
					}
					if (loanedTo != null && !loanedTo.equals("")) {
						details = details + "Loaned to " + loanedTo + ". ";
					}
					if (location != null && !location.equals("") && !location.equals("null")) {
						details = details + "Location: " + location + ". ";
					}
					// Notes longer than 26 characters are cut to their first 25, trimmed and
					// followed by "..": a 30-character note shows 25 characters plus "..", while a
					// note of exactly 26 is shown whole.
					if (notes.length() > 26) {
						String shortNotes = notes.substring(0, 25).trim() + "..";
						details = details + shortNotes;
					} else {
						details = details + notes;
					}

					arrDetails.add(details);

					// Add icons for this list
					arrIcons.add(format);

					// Store the ID of the selection
					arrIDs.add(c.getString(0));	
				}  while (c.moveToNext());
			}
		}
		c.close();
		mDbHelper.close();

		// Set up a placeholder row if nothing matched.
		if (matches.size() == 0) {
			bIntro = true;
			// The placeholder goes into the four lists the adapter reads but not into arrIDs, so
			// the adapter has one row to draw while arrIDs stays empty.
			matches.add("No matches found.  Please try a different search.");
			arrDetails.add("");
			arrRatings.add(0f);
			arrIcons.add("");
		}

		// The adapter is backed by matches itself and reads the other lists by the same position,
		// so all of them must have the same length.
		ListAdapter adapter = new IconicAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String strID;
		// An empty arrIDs means the only row is the placeholder, so a tap on it does nothing.
		if (arrIDs.size() != 0) {
			strID = arrIDs.get(position);
			if (!strID.equals(" ")) {
				// Store the selected item so we get it back next time.
				final SharedPreferences.Editor editor = prefs.edit();
				// The position is saved as it is, so the third row (position 2) is stored as 2.
				// onResume reads 0 when nothing was saved.
				editor.putInt("selectedsearch", position);		// store the list ID
				editor.commit();

				//open itemview activity
				long longId = Long.parseLong(strID);
				Intent i = new Intent(this, ItemView.class);
				i.putExtra("_id", longId);
				// Whatever ItemView returns, onActivityResult rebuilds the list from the database.
				startActivityForResult(i, ACTIVITY_VIEW);
			}
		}
	}

	// Bottom Navigation Buttons Listeners
	private void setListeners() {
		TextView tab1 = (TextView)findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		TextView tab2 = (TextView)findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		TextView tab3 = (TextView)findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		TextView tab4 = (TextView)findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}

	// Bottom navigation tab OnClickListener
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.tab1: {
					Intent i = new Intent(MySearch.this, Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// CLEAR_TOP brings back a Main already in the task and closes the screens
					// above it, rather than stacking a new Main; the other tabs simply start their
					// screen on top.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					break;
				}
				case R.id.tab2: {
					Intent i = new Intent(MySearch.this, Search.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;
				}
				case R.id.tab3: {
					Intent i = new Intent(MySearch.this, Dashboard.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;
				}
				case R.id.tab4: {
					Intent i = new Intent(MySearch.this, Wishlist.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					break;
				}
			}
		}
	};

	// Create the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item IDs 0, 1 and 2 given here are the cases onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	// Reaction to the menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent h = new Intent(this, Main.class);
			h.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(h);
			return true;
		case 1:
			Intent i = new Intent(this, Settings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		case 2:			// exit
			Intent x = new Intent(this, Main.class);
			x.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			x.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode "exit", and this activity finishes, so it is not left on the
			// stack.
			x.putExtra("mode", "exit");
			startActivity(x);
			finish();
			return true;
		}
		return false;
	}

	// Handle the return to this activity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The request and result codes are not checked; any return to this activity reloads every
		// row.
		fillData();
	}

	// Reset the match flag when leaving this activity.
	@Override
	protected void onPause() {
		super.onPause();
		bMatch = false;
	}

	// Handle the resumption of this activity.
	@Override
	protected void onResume() {
		super.onResume();

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// 0 is the default when no position was saved, which selects the first row.
		intSelected = prefs.getInt("selectedsearch", 0);

		// The saved position may come from an earlier, longer result list; if it is 5 but only 3
		// rows are shown now, the selection is left unchanged.
		if (intSelected < getListView().getCount()) {
			getListView().setSelection(intSelected);
		}
	}

	// Clean up.
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView.
			@SuppressLint("ViewHolder") View row = context.getLayoutInflater().inflate(R.layout.row, null);
			TextView label=(TextView)row.findViewById(R.id.label);
			TextView details=(TextView)row.findViewById(R.id.details);
			RatingBar ratebar = (RatingBar)row.findViewById(R.id.list_ratingbar);
			ImageView icon=(ImageView)row.findViewById(R.id.icon);

			if (bIntro) {
				ratebar.setVisibility(View.INVISIBLE);
			}

			label.setText(matches.get(position));
			details.setText(arrDetails.get(position));
			ratebar.setRating(arrRatings.get(position));

			// With no IDs the row is the placeholder and gets a blank icon; otherwise the format
			// name picks one of eight icons, and any other format, including an empty one, gets
			// the generic list icon.
			if (arrIDs.size() == 0) {
				icon.setImageResource(R.drawable.blank);
			} else {
				if (arrIcons.get(position).equals("AAC")) {
					icon.setImageResource(R.drawable.list_icon1);
				}  else if (arrIcons.get(position).equals("Cassette"))  {
					icon.setImageResource(R.drawable.list_icon2);
				}  else if (arrIcons.get(position).equals("CD")) {
					icon.setImageResource(R.drawable.list_icon3);
				}  else if (arrIcons.get(position).equals("DVD-A")) {
					icon.setImageResource(R.drawable.list_icon4);
				}  else if (arrIcons.get(position).equals("MP3")) {
					icon.setImageResource(R.drawable.list_icon5);
				}  else if (arrIcons.get(position).equals("SACD")) {
					icon.setImageResource(R.drawable.list_icon6);
				}  else if (arrIcons.get(position).equals("Vinyl")) {
					icon.setImageResource(R.drawable.list_icon7);
				}  else if (arrIcons.get(position).equals("WMA")) {
					icon.setImageResource(R.drawable.list_icon8);
				} else {
					icon.setImageResource(R.drawable.list);
				}
			}
			return(row);
		}
	}
}
