/*
 * Shows one music record from the database as a detail screen, loads its cover image, and lets the
 * user swipe to the neighbouring record in the current sort order. onCreate resolves the row id
 * from saved state or the launching intent, then populateFields creates and opens the DbAdapter
 * and fills the views. getPrevNext runs afterwards and reuses that same mDbHelper, so the two
 * calls must stay in that order. Edits go through ItemEdit, and the fields reload when it returns
 * RESULT_OK. Each swipe starts a fresh ItemView with the neighbour's id rather than reloading this
 * one.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ItemView extends Activity {
	private static final String TAG = ItemView.class.getCanonicalName();
	private static final int ACTIVITY_EDIT = 3;
	private DbAdapter mDbHelper;
	/**
	 * Id of the displayed row; saved in onSaveInstanceState and restored in onCreate.
	 */
	private Long mRowId;
	private ScrollView scroller;
	/**
	 * Filled on the download thread in showThumbnail and read on the main thread when the posted
	 * Runnable runs.
	 */
	private Bitmap bm = null;
	/**
	 * Set from the "barcode" column in populateFields; showThumbnail builds its download URL from
	 * it.
	 */
	private String strBarcode = "";
	/**
	 * Ids of the neighbouring rows; 0 means "not found yet", so getPrevNext cannot tell a real id
	 * of 0 from unset.
	 */
	private long mPrev = 0;
	private long mNext = 0;
	int randomAd = 1;
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity",TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.item_view);

		RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);
		App.getTheme(this,baselayout);
		// Needs the layout set above, because it looks up the tab views.
		setListeners();

		// Must be assigned before populateFields below, which writes the rating into it.
		view_ratingbar = (RatingBar) findViewById(R.id.view_ratingbar);
		scroller = (ScrollView) findViewById(R.id.ScrollView01);	
		gestureDetector = new GestureDetector(getApplicationContext(), new MyGestureDetector());

		scroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event))  {
					return true;
				}
				else {
					return false;
				}
			}
		});


		// Bundle.getLong returns 0 when the key is missing, so a restored state yields 0, not
		// null.
		mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getLong("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			// Likewise 0 if the intent carries extras but no "_id"; null only when there are no
			// extras at all.
			mRowId = extras != null ? extras.getLong("_id") : null;
		}

		populateFields();

		// open the editor from the edit icon, the title or the thumbnail
		ImageView edit = (ImageView) findViewById(R.id.edit);
		TextView view_title = (TextView) findViewById(R.id.view_title);
		ImageView view_thumbnail  = (ImageView) findViewById(R.id.thumbnail);
		// Each of the three views opens the same editor for the current row.
		edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editNote();
			}});
		view_title.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editNote();
			}});
		view_thumbnail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editNote();
			}});


		// get prev/next 
		getPrevNext();


		// The ad SDK is initialised before the banner's request is loaded.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/*
	 * get next and prev id, wrapping around at both ends of the sorted list
	 */
	private void getPrevNext() {
		// Walks the whole sorted list once and finds the rows on either side of mRowId, wrapping
		// around at the ends. Trace with ids 5, 8, 12 and mRowId 8: at 8, mPrev becomes old=5; at
		// 12, mPrev is set and mNext is still 0, so mNext=12. With mRowId 5, mPrev stays 0 and the
		// tail fallback sets it to the last id, 12. With mRowId 12, mNext stays 0 and falls back
		// to first, 5.
		long first = 0;
		long old = 0;
		long cur = 0;


		// get sort
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int sort = prefs.getInt("sort", 0);
		// mDbHelper was created in populateFields; this method never creates it.
		mDbHelper.open();
		Cursor mCursor = mDbHelper.getItemsSorted(sort);


		if (mCursor.moveToFirst()){
			do {

				cur = mCursor.getLong(0);
				if (first == 0) {
					first = cur;
				}

				// the record after the current one is the next record
				if ((mPrev != 0) && (mNext == 0)) {
					mNext = cur;
				}
				// Covers the case where the current row is first in the list: old is 0 there, so
				// mPrev stays 0 and the check above never fires.
				if ((old == mRowId) && (mNext == 0)) {
					mNext = cur;
				}

				if (cur == mRowId) {
					mPrev = old;
				}
				old = mCursor.getLong(0);

			} while (mCursor.moveToNext());
		}
		// Wrap-around: the last row's next is the first row, and the first row's previous is the
		// last row (cur holds the final id after the loop).
		if (mNext == 0) mNext = first;
		if (mPrev == 0) mPrev = cur;	
		mCursor.close();
		mDbHelper.close();
	}

	private void showThumbnail() {
		// The Handler is bound to the calling thread's looper, so posting updateUI runs it back on
		// that thread. The bitmap is decoded on a background thread.
		final Handler handler = new Handler();
		final Runnable updateUI = new Runnable() {
			@Override
			public void run() {
				try {
					ImageView img =(ImageView) findViewById(R.id.thumbnail);
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(bm);

				} catch (Exception e) {
					// ignore
				}
			}
		};
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String url = "http://covers.example/music/thumbs/" + strBarcode + ".jpg";
					URL aURL = new URL(url);
					URLConnection conn = aURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, 4096);
					bm  = BitmapFactory.decodeStream(bis);
					bis.close(); 
					is.close(); 
				} catch (MalformedURLException e) {
					Log.i("ItemEdit", "malformedexception=" + e.getMessage());
				} catch (IOException e) {
					Log.i("ItemEdit", "ioexception=" + e.getMessage());

				}

				// Posted even after a failed download, so updateUI can receive a null bitmap; any
				// exception there is swallowed.
				handler.post(updateUI);
			}
		}; 
		t.start(); 
	}
	private void editNote() {
		// Started for a result so onActivityResult can refresh this screen after a save.
		Intent i = new Intent(this, ItemEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("_id", mRowId);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	/**
	 * Runs only when a row id is known. It loops over every row the cursor returns, so strTitle
	 * concatenates the names, and the other views end up showing the last row's values.
	 */
	private void populateFields() {		
		if (mRowId != null) {
			try {
				mDbHelper = new DbAdapter(this);
				mDbHelper.open();
				TextView view_title = (TextView) findViewById(R.id.view_title);
				TextView view_subtitle = (TextView) findViewById(R.id.view_subtitle);
				TextView view_main = (TextView) findViewById(R.id.view_main);
				TextView view_footer = (TextView) findViewById(R.id.view_footer);
				Cursor note1 = mDbHelper.fetchNote(mRowId);
				if (note1.moveToFirst()){
					String strTitle = "";
					String strDetails = "";
					do {
						String name = note1.getString(note1.getColumnIndexOrThrow("name"));
						String category = note1.getString(note1.getColumnIndexOrThrow("category"));
						int year = note1.getInt(note1.getColumnIndexOrThrow("year"));
						float rating = note1.getFloat(note1.getColumnIndexOrThrow("rating"));
						String note = note1.getString(note1.getColumnIndexOrThrow("note"));
						strBarcode = note1.getString(note1.getColumnIndexOrThrow("barcode"));
						String loaned = note1.getString(note1.getColumnIndexOrThrow("loaned"));
						String artist = note1.getString(note1.getColumnIndexOrThrow("artist"));
						String format  = note1.getString(note1.getColumnIndexOrThrow("format"));
						String text1 = note1.getString(note1.getColumnIndexOrThrow("text1"));
						String text2 = note1.getString(note1.getColumnIndexOrThrow("text2"));
						// text2 takes priority as a direct image URI; the literal string "null" is
						// treated as empty. Without one, the cover is fetched remotely by barcode.
						if ((text2 != null) && (!text2.equals("")) && (!text2.equals("null"))) {
							showDirectCover(text2);
						} else if ((strBarcode != null) && (!strBarcode.equals(""))) {
							showRemoteImage(strBarcode);
						}

						long lastupdatedLong = note1.getInt(note1.getColumnIndexOrThrow("last_update"));
						long createdate = note1.getInt(note1.getColumnIndexOrThrow("date_created"));
						strTitle += name;

						String strText = "";
						if ((artist != null) && (!artist.equals(""))) {
							view_subtitle.setText(artist);
							strText += artist + ",";
						}
						strText += name + ",";
						if ((format != null) ) {
							// Details are built as newline-prefixed lines, e.g. format "CD",
							// category "Rock", year 1999 give "\nCD\nRock\n1999".
							if (!format.equals(""))  strDetails += "\n" + format;
						}
						if ((category != null) ) {
							if (!category.equals("")) strText += category	+ ",";
							if (!category.equals(""))  strDetails += "\n" + category;
						}
						strText = strText.toLowerCase(Locale.US).trim();
						strText = strText.replaceAll(" - ", "," );
						if (year > 0) strDetails += "\n" + year;
						if ((loaned != null) && (!loaned.equals("")))  strDetails += "\nLoaned to: " + loaned;
						if ((text1 != null) && (!text1.equals("")))  strDetails += "\nLocation: " + text1;
						if ((note != null) && (!note.equals("")))  strDetails += "\n\n" + note;

						// The footer always starts with the separator line, even when both
						// timestamps are 0.
						String createdateText = "_________________________________________\n";
						if (createdate > 0) {
							// build date string
							SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);
							Calendar calendar = Calendar.getInstance();
							// The stored values are in seconds and Calendar wants milliseconds.
							// Because createdate is a long, the product is computed in long
							// arithmetic, e.g. 1500 becomes 1,500,000 ms.
							calendar.setTimeInMillis(1000 * createdate);
							String dateformat = sdf.format(calendar.getTime());
							createdateText  = "_________________________________________\n" + "Created on " + dateformat;

						}
						if (lastupdatedLong > 0) {
							// build date string
							SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(1000 * lastupdatedLong);
							String dateformat = sdf.format(calendar.getTime());
							createdateText += "\nLast updated " + dateformat;

						}

						view_title.setText(strTitle);
						view_ratingbar.setRating(rating);
						view_main.setText(strDetails);
						view_footer.setText(createdateText);

					} while (note1.moveToNext());
				}

				note1.close();
				mDbHelper.close();
			} catch (Exception e) {
				String errorMessage = "error=" + e.getMessage();
				Toast temp = Toast.makeText(this,"Error loading Music",
						Toast.LENGTH_LONG);
				temp.setGravity(Gravity.CENTER, temp.getXOffset()/2, temp.getYOffset()/2);
				temp.show();

				Log.e(TAG, errorMessage);
				mDbHelper.close();
			}
		}
	}

	private void setListeners() {
		((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);

	}
	/**
	 * All four tabs share this listener and are told apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View pView) {
			Intent myIntent;
			switch (pView.getId()) {
			case R.id.tab1:
				myIntent = new Intent(ItemView.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// CLEAR_TOP returns to an existing Main instance and drops activities above it;
				// the other tabs just stack a new activity.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			case R.id.tab2:
				myIntent = new Intent(ItemView.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab3:
				myIntent = new Intent(ItemView.this, Dashboard.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab4:
				myIntent = new Intent(ItemView.this, Wishlist.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;

			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");   
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");   
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 0:
			Intent myIntent2 = new Intent(ItemView.this, Main.class);
			myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent2);
			return true;

		case 1:
			Intent intent = new Intent(ItemView.this, Settings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;

		case 2:
			Intent myIntent3 = new Intent(ItemView.this, Main.class);
			myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode "exit", and this activity also finishes itself.
			myIntent3.putExtra("mode", "exit");
			startActivity(myIntent3);
			finish();
			return true;

		default:
			return false;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode){
		case (ACTIVITY_EDIT) : {
			if (resultCode == Activity.RESULT_OK) {
				// Only a successful edit reloads the fields; a cancelled edit leaves the view
				// unchanged.
				populateFields();
			}
			break;
		}
		}
	}
	private RatingBar view_ratingbar;

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Thresholds in pixels (distance and off-axis drift) and pixels per second (velocity) for
	 * recognising a horizontal swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			try {
				// A fling that drifts more than 200 px vertically is treated as scrolling, not a
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// Right-to-left (start x larger than end x by over 120 px, faster than 200 px/s)
				// opens the next row. Left-to-right opens the previous row.
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {	

					Intent intent = new Intent();
					intent.setClass(ItemView.this.getBaseContext(), ItemView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("_id",mNext);
					startActivity(intent);
				}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {			   

					Intent intent = new Intent();
					intent.setClass(ItemView.this.getBaseContext(), ItemView.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("_id",mPrev);
					startActivity(intent);
				}
			} catch (Exception e) {

			}
			// Always false, so a recognised swipe does not report the touch as consumed, and the
			// ScrollView still receives it.
			return false;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity shows the same row.
		outState.putLong("_id", mRowId);
	}
	
	  
	/**
	 * Loads the cover asynchronously through Fresco; visibility is decided only in the callbacks
	 * once the load finishes or fails.
	 */
	private void showRemoteImage(final String strBarcode) {
		try {

			String url = "http://covers.example/music/thumbs/" + strBarcode + ".jpg";

			
			
			final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
		    
			BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>()
			 {
			    @Override
			    public void onFinalImageSet(
			            String id,
			            @Nullable ImageInfo imageInfo,
			            @Nullable Animatable anim) {
			            	// a missing image comes back with a height of at most 1
			            	if (imageInfo.getHeight() <= 1) {
			            		thumbnail.setVisibility(View.GONE);
			            	}
			            	else {
			            		thumbnail.setVisibility(View.VISIBLE);
			            		
			            	}
			 }
			    @Override
			    public void onFailure(String id, Throwable throwable) {
			             // no image found
			    	thumbnail.setVisibility(View.GONE);
			    }
			       
			};

			
			 Uri uri = Uri.parse(url);
			        DraweeController controller = Fresco.newDraweeControllerBuilder()
			                .setUri(uri)
			                .setControllerListener(listener)
			                .build();
			        thumbnail.setController(controller);
			    }
			
		    catch (Exception ex) {  
		        // nothing to display
		    	Log.e(TAG, "error loading local image:" + ex.getMessage());
		     }  
	}
	
	/**
	 * Sets the URI straight on the view and makes it visible at once. With no listener, a URI that
	 * fails to load still leaves the view shown.
	 */
	private void showDirectCover(final String url) {
		try { 
			final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
			Uri imageUri = Uri.parse(url);
			thumbnail.setImageURI(imageUri);
			thumbnail.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {  
			// nothing to display
			Log.e(TAG, "error loading image:" + ex.getMessage());
		}  
	}
}
