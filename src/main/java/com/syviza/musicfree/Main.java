/*
 * Shows the music collection as a list. fillData reads the item count and the sorted rows from
 * DbAdapter into parallel lists of names, details, ratings and format icons, plus the row ids.
 * IconicAdapter draws each row from the same index across those lists. A count header sits at list
 * position 0, so clicks subtract one before indexing; position 0 opens Stats. Screens opened for a
 * result (add via button, header image or empty-list tap; view a row) trigger fillData on return,
 * and the last opened row is saved in preferences and reselected on resume.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

//Main file for music list screen, displays all items in the list
public class Main extends ListActivity {

  private static final String TAG = Main.class.getName();
  /**
   * Request codes for child screens; onActivityResult ignores them and always reloads.
   */
  private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_VIEW = 2;
    /**
     * matches, arrDetails, arrRatings and arrIcons are parallel: index i of each describes the
     * same row. arrIDs holds that row's database id as text, except in the intro state, where it
     * stays empty.
     */
    ArrayList<String> matches,arrDetails,arrIDs,arrIcons;
    ArrayList<Float> arrRatings;
    TextView statView, selection;
    ArrayList<String> arrCompleted;
    String strPassword;
    static boolean bMatch;
    /**
     * intSort is the saved "sort" preference passed to getItemsSorted; intSelected is the list
     * position restored from "selectedmain".
     */
    int intSelected, intSort;
    /**
     * True when the database has no items and the list shows a single help row instead.
     */
    private boolean bIntro=false;
    private AlertDialog myAlertDialog = null;
    public static String VERSION = "notset";
    public static final String SERVER_URL = "http://appserver.example/music/a102/";
    public static final String ACRA_URL = "http://appserver.example/crash/";
    private FirebaseAnalytics mFirebaseAnalytics;
    public static final String THUMBNAIL_URL = "http://thumbs.example/music/";
    private InterstitialAd interstitial;

	private AdView mAdView;
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature (Window.FEATURE_NO_TITLE);
    // If the version lookup fails, the error is ignored and VERSION stays "notset".
    try { VERSION = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName; } catch (Exception e) {}
	Fabric.with(this, new Crashlytics());
	Fabric.with(this, new Answers());
    Crashlytics.setString("activity", TAG);
     mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    setContentView(R.layout.main); 
    App.getListTheme(this, (RelativeLayout)findViewById(R.id.baselayout));
    App.getListDivider(this,getListView());
    getListView().setDividerHeight(1);	    

//exit request from the options menu closes the activity
    Bundle extras = getIntent().getExtras();
    // A "mode" of "exit" comes from the Exit menu item, which relaunches this screen so it can
    // finish.
    if (extras != null) {
    	if (extras.getString("mode") !=null && extras.getString("mode").equals("exit"))
			finish();
    } 
    matches = new ArrayList<String>();
    arrDetails = new ArrayList<String>();
    arrRatings = new ArrayList<Float>();
    arrIcons = new ArrayList<String>();
    // prefs must be loaded here because intSort is read from it before fillData sorts the rows.
    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    intSort = prefs.getInt("sort", 0);
    ImageView header = (ImageView) findViewById(R.id.header);
    statView = new TextView(this);
    statView.setGravity(Gravity.CENTER);
    statView.setTextColor(getResources().getColor(R.color.darkgray));
	// The header is added before fillData sets the adapter, and it shifts every item's list
	// position up by one.
	getListView().addHeaderView(statView);
	FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
	fab.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			createNote();
		}
	});
//to retrieve the details from the database
	fillData();
//to set the listeners for the buttons
    setListeners();
    header.setOnClickListener(new HeaderListener());
	MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    mAdView = (AdView) findViewById(R.id.adView);
	AdRequest adRequest = new AdRequest.Builder().build();
	mAdView.loadAd(adRequest);
}

class HeaderListener implements View.OnClickListener {
	public void onClick (View v) {
		createNote(); 
	}
}

//function to retrieve the appropriate details from database
private void fillData() {
	// Clearing first prevents duplicate rows when fillData runs again after a child screen.
	matches.clear(); arrDetails.clear();arrRatings.clear();arrIcons.clear();
	bIntro=false;
	arrIDs = new ArrayList<String>();  
    DbAdapter mDbHelper = new DbAdapter(this);
    mDbHelper.open();
    Cursor countCursor = mDbHelper.getCount();
    String title, note,strArtist, strCategory,loanedto,format, location;
    float rating;
    int intCount=0;
    // The count text uses the singular for exactly one item, e.g. "1 item" versus "5 items".
    if (countCursor.moveToFirst()) {
        do { 
          intCount = countCursor.getInt(0);
          if (intCount ==1)
        	  statView.setText("1 item");
          else
        	  statView.setText(intCount +" items");
      } while (countCursor.moveToNext());}
      countCursor.close(); 
    // Columns are read by position (0 id, 1 title, 3 category, 4 rating, 7 note, 10 loan, 11
    // artist, 12 format, 13 location), so the query's column order must match.
    Cursor c = mDbHelper.getItemsSorted(intSort);
    if (c.moveToFirst()) {
        do {
        		title = c.getString(1);
        		strCategory=c.getString(3);
        		note = c.getString(7);
        		rating =  c.getFloat(4);
        		loanedto =  c.getString(10);        		
        		strArtist = c.getString(11);
        		format = c.getString(12);
        		location = c.getString(13);
        		
        		// Name is "artist - title", e.g. "Queen - Innuendo"; an empty title gives just the
        		// artist and an empty artist gives just the title.
        		String strName="";
        		strName= strName+strArtist;
        		if (title==null || title.equals(""))
        			strName = strName;
        		else if (strArtist==null || strArtist.equals(""))
        			strName = title;
        		else
        			strName = strName+" - "+title;
        		matches.add(strName);
        		arrRatings.add(rating);
        		String strDetails ="";
        		// Details are built in the order format, genre, loan, location, each ending in ".
        		// ", e.g. "CD. Rock. Location: Shelf 2. ".
        		if (format==null || format.equals("")); else {strDetails =format+". ";}
        		 if (strCategory==null || strCategory.equals("")); else { strDetails =strDetails+strCategory+". ";}	
        		   if (loanedto==null || loanedto.equals(""))
        			    ;
        		   else {strDetails =strDetails+"Loaned to "+loanedto+". ";}
        		    
        		   // Location is also skipped when it holds the literal text "null".
        		   if (location==null || location.equals("") || location.equals("null"))
        			    ;
        		   else {strDetails =strDetails+"Location: "+location+". ";}
        		    // Notes over 46 characters are cut to the first 45, trimmed and given "..", so
        		    // a 60-character note shows about 47 characters; a 46-character note is kept
        		    // whole.
        		    if (note.length()>46) {
        		    	note = note.substring(0,45).trim();
        		    	note = note+"..";
        		    }
        		   // The note is shown alone when there are no details; otherwise it goes on a new
        		   // line after them.
        		   if (note.equals("")); else{
        			   if (strDetails.equals(""))
        				   strDetails =strDetails+note;     
        		   else
        			   strDetails =strDetails+"\n"+note; 
        		   }
        		try {
        		arrDetails.add(strDetails);}
        		catch (Exception ex) {
        			arrDetails.add(""); 
        		} 
        		// The raw format text is stored; the adapter maps it to an icon.
        		arrIcons.add(format);
        		// Ids are kept as text and parsed to long when a row is opened.
        		arrIDs.add(c.getString(0));
        } while (c.moveToNext());} c.close();
        mDbHelper.close();  
    // With no items, one help row is added to the display lists but not to arrIDs, so an empty
    // arrIDs marks the intro state for clicks. Its rating of 0 is hidden via bIntro, and the
    // trailing newlines make the row tall.
    if (matches.size()==0) 
    {
    	bIntro= true;
    	matches.add("Track your music collection along with your personal ratings and notes.\n\n"+"Use the Tools icon on the bottom to access Stats, Bulk Scan, Backup and other features.\n\n"+"Tap the Plus button to add your first item.\n\n\n\n\n\n\n\n\n\n\n\n\n");
		arrDetails.add("");
		arrRatings.add((float) 0);
		arrIcons.add("");
		statView.setText("");
    }
    // A new adapter is bound to matches on every reload.
    setListAdapter(new IconicAdapter(Main.this));
 }
/**
 * Opens the editor for a new item; its result triggers fillData.
 */
private void createNote() { 
	Intent i = new Intent(this, ItemEdit.class);
	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	startActivityForResult(i, ACTIVITY_CREATE);
    }
@Override
public void onListItemClick(ListView l, View v, int position, long id) {  
	 // In the intro state any tap starts adding an item.
	 if (arrIDs.size() == 0)
		 createNote();
	 else
		 if (position ==0)
			startActivity(new Intent(this,Stats.class)); 
	else {
		position=position-1; 
		SharedPreferences.Editor editor = prefs.edit();
	    // Saves position+1, the list position including the header, so onResume can pass it
	    // straight to setSelection; e.g. the third item is tapped at position 3, read from index 2
	    // and saved as 3.
	    editor.putInt("selectedmain", position+1);
	    editor.commit();
		String strID = arrIDs.get(position);
		long id2=0;
		// An id of a single space opens nothing; otherwise it is parsed and passed as "_id".
		if (strID.equals(" ")); else {id2 = Long.parseLong(strID);
		Intent i = new Intent(this, ItemView.class);
        i.putExtra("_id", id2);
        startActivityForResult(i, ACTIVITY_VIEW);} 
	}
}
/**
 * Draws a row from the parallel lists; getView's position excludes the header, so it indexes them
 * directly.
 */
class IconicAdapter extends ArrayAdapter<String> {
    Activity context;
    IconicAdapter(Activity context) {
        super(context, R.layout.row, matches);
        this.context=context;
    } 
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater=context.getLayoutInflater();
        // A fresh row is inflated on every call; convertView is not reused.
        View row= inflater.inflate(R.layout.row, parent, false); 
        TextView label= (TextView)row.findViewById(R.id.label);
        TextView details= (TextView)row.findViewById(R.id.details);
        RatingBar bar=(RatingBar)row.findViewById(R.id.list_ratingbar);
        ImageView icon= (ImageView)row.findViewById(R.id.icon);  
        if (bIntro) {
			bar.setVisibility(View.INVISIBLE);
        }
        label.setText(matches.get(position));
        details.setText(arrDetails.get(position).trim());
        // A rating of -1 hides the bar instead of showing zero stars.
        if (arrRatings.get(position)==-1)
        	bar.setVisibility(View.INVISIBLE);
        else
        	bar.setRating(arrRatings.get(position));
        // Format names must match exactly, case included; empty or unknown formats get the default
        // list icon.
        if (arrIcons.get(position).equals("AAC")) 
		        icon.setImageResource(R.drawable.list_icon1);
		    else if (arrIcons.get(position).equals("Cassette"))  
		        icon.setImageResource(R.drawable.list_icon2);
		    else if (arrIcons.get(position).equals("CD"))  
		        icon.setImageResource(R.drawable.list_icon3);
		    else if (arrIcons.get(position).equals("DVD-A"))  
		        icon.setImageResource(R.drawable.list_icon4);
		    else if (arrIcons.get(position).equals("MP3")) 
		        icon.setImageResource(R.drawable.list_icon5);
		    else if (arrIcons.get(position).equals("SACD"))  
		        icon.setImageResource(R.drawable.list_icon6);
		    else if (arrIcons.get(position).equals("Vinyl")) 
		        icon.setImageResource(R.drawable.list_icon7);
		    else if (arrIcons.get(position).equals("WMA")) 
		        icon.setImageResource(R.drawable.list_icon8);
		    else  
		        icon.setImageResource(R.drawable.list);
        // The position>0 check also keeps the intro row, at position 0, from indexing the empty
        // arrIDs.
        if (position>0 && arrIDs.get(position).equals(" "))
        	icon.setImageResource(R.drawable.blank);
        return(row);
    }
} 
  /**
   * All four tabs share one listener that switches on the view id.
   */
  private void setListeners () {
	TextView tab1, tab2, tab3, tab4;
	tab1 = (TextView) findViewById(R.id.tab1);
	tab1.setOnClickListener(onClickListener);
    tab2 = (TextView) findViewById(R.id.tab2);
    tab2.setOnClickListener(onClickListener);
    tab3 = (TextView) findViewById(R.id.tab3);
    tab3.setOnClickListener(onClickListener);
    tab4 = (TextView) findViewById(R.id.tab4);
    tab4.setOnClickListener(onClickListener);
	  }
private SharedPreferences prefs;
private boolean showAd= false, hasShown = false;
int randomInterstitial =1;

private View.OnClickListener onClickListener =  new View.OnClickListener() {

    // tab1 is this screen, so it does nothing. The others open Search, Dashboard and Wishlist
    // without animation and not for a result, so returning from them does not reload the list.
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.tab1:
      break;
      case R.id.tab2:
        Intent i = new Intent(Main.this, Search.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
      break;
      case R.id.tab3:
          i = new Intent(Main.this, Dashboard.class);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          startActivity(i);
        break;
      case R.id.tab4:
        i = new Intent(Main.this, Wishlist.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
      break;
      }
    }};    
@Override
public void onBackPressed() {
 try {
	 if (randomInterstitial==1) {
		 
   }} catch (Exception ex) {Log.e(TAG, "error loading ad"+ ex.getMessage()); }
	Main.this.finish(); 
 super.onBackPressed();
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
    menu.add(0, 0, 0, "Home"); 
    menu.add(0, 1, 0,"Settings" );     
    menu.add(0,2,0,"Exit"); 
    return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:  
        	return true;
        case 1:
        	Intent i2 = new Intent(this, Settings.class);
            i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i2);
      	return true;
        case 2:
        	// CLEAR_TOP with mode "exit" returns to this screen, whose onCreate sees the mode and
        	// finishes.
        	Intent i = new Intent(this, Main.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("mode", "exit");
             startActivity(i); 
        return true;
        }
    // Unknown ids return false so default menu handling continues.
    return false;
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent); 
// Reloads whatever the request or result code, so even a cancelled edit refreshes the list.
fillData();
}
 
@Override
protected void onPause() { 
	super.onPause(); 
	bMatch=false;
	// A dialog still showing when the screen pauses is dismissed.
	if(myAlertDialog != null){
		if(myAlertDialog.isShowing()){
			myAlertDialog.dismiss();
		}
	} 
}
@Override
protected void onResume() {
     super.onResume();
     App.getListDivider(this, getListView());
     getListView().setDividerHeight(1);	

     // The platform delivers onActivityResult before onResume, so the list is already reloaded
     // when the saved position is restored. The bound check uses getCount, which includes the
     // header.
     prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
     intSelected = prefs.getInt("selectedmain", 0);
 	if (intSelected < getListView().getCount())
 	getListView().setSelection(intSelected);
}

@Override
public void onDestroy() { 
	if(myAlertDialog != null){
		if(myAlertDialog.isShowing()){
			myAlertDialog.dismiss();
		}
	}   
	super.onDestroy();
	}

}
