/*
 * Collects search criteria and starts FilterPost with them as extras. The category and format
 * spinners take their items from string array resources. The location spinner is backed by a
 * cursor from DbAdapter.getLocations, which stays open until onDestroy. Each of the three buttons
 * sends a different type extra: category with the chosen category and format strings, loaned with
 * nothing else, or bylocation with the chosen location. The tab views and the options menu start
 * other screens.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Filter extends Activity {

	private static final String TAG = Filter.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;

	protected static RadioGroup mRadioGroup;
	private AlertDialog myAlertDialog = null;

	private Spinner chcCategory;
	private Spinner chcLocation;
    private Spinner chcFormat;

	/**
	 * dbLocations and curLocations stay open for the life of the screen because the location
	 * spinner's adapter reads its rows from curLocations; both are closed in onDestroy.
	 */
	private DbAdapter dbLocations;
	private Cursor curLocations;	
	private SimpleCursorAdapter adapterLocation;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new com.crashlytics.android.answers.Answers());
		Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.filter);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, rl);
        View v = findViewById(R.id.divider);
        v.setBackgroundColor(App.getDivider(this));
        View v2 = findViewById(R.id.divider2);
        v2.setBackgroundColor(App.getDivider(this));

        chcCategory = (Spinner) findViewById(R.id.category);
        // The spinner shows R.array.categories in order, so its selected position indexes the same
        // array that clickSearch loads again.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapter);

		chcFormat = (Spinner) findViewById(R.id.format);
		ArrayAdapter<CharSequence> adapterFormats = ArrayAdapter.createFromResource(this, R.array.formats, android.R.layout.simple_spinner_item);
		adapterFormats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcFormat.setAdapter(adapterFormats);
        
        chcLocation = (Spinner) findViewById(R.id.location);

		dbLocations = new DbAdapter(this);
        dbLocations.open();
		curLocations = dbLocations.getLocations();

		// from2 maps the cursor's location column to the row's text view. As a CursorAdapter,
		// SimpleCursorAdapter also needs the cursor to include an _id column.
		String[] from2 = { "location" };
		int[] to2 = { android.R.id.text1 };

		adapterLocation = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, curLocations, from2, to2);
		adapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcLocation.setAdapter(adapterLocation);
		
        setListeners();

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        Button btnLoaned = (Button) findViewById(R.id.btnLoaned);
        Button btnLocation = (Button) findViewById(R.id.btnLocation);
        
        // click action for search button 
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				clickSearch();
            }
        });
        
        // click action for search loaned 
        btnLoaned.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				clickLoaned();
            }
        });
        
        // click action for search location 
        btnLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				clickLocation();
            }
        });
                
    }
    
    // search by category
    private void clickSearch() {
    	// Positions index freshly loaded copies of the same arrays the adapters were built from,
    	// so position 2 sends cat[2]. The extras carry the strings, not the positions.
    	int i = chcCategory.getSelectedItemPosition();
        int j = chcFormat.getSelectedItemPosition();

		String[] cat = getResources().getStringArray(R.array.categories);

        String[] formats = getResources().getStringArray(R.array.formats);

		Intent k = new Intent(Filter.this, FilterPost.class);
		k.putExtra("type", "category");
		k.putExtra("category", cat[i]);
        k.putExtra("format", formats[j]);
		startActivity(k);
		
    }
    
    // find loaned items
    private void clickLoaned() {
		// Only the type extra is sent; a loaned search carries no other criteria.
		Intent k = new Intent(Filter.this, FilterPost.class);
		k.putExtra("type", "loaned");
		startActivity(k);
    }
    
    // search by location
    private void clickLocation() {
		// A SimpleCursorAdapter item is its cursor moved to the selected row, so the location
		// column is read from that row. With no rows there is no selection, location stays null,
		// and the extra is sent as null.
		Cursor c = (Cursor) chcLocation.getSelectedItem();
		String location = null;
		if (c != null) {
			location = c.getString(c.getColumnIndex("location"));
		}
		Log.e("Filter", "location=" + location);
		Intent k = new Intent(Filter.this, FilterPost.class);
		k.putExtra("type", "bylocation");
		k.putExtra("location", location);
		startActivity(k);
    }
    
    // set listeners
    private void setListeners() {
    	
        TextView tv1 = (TextView) this.findViewById(R.id.tab1);
        tv1.setOnClickListener(onClickListener);

        TextView tv2 = (TextView) this.findViewById(R.id.tab2);
        tv2.setOnClickListener(onClickListener);

        TextView tv3 = (TextView) this.findViewById(R.id.tab3);
        tv3.setOnClickListener(onClickListener);

        TextView tv4 = (TextView) this.findViewById(R.id.tab4);
        tv4.setOnClickListener(onClickListener);
        
    }
    
    /**
     * The clicked view's id selects the target screen, and only Main on tab1 is started with
     * CLEAR_TOP.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tab1:
            	Intent i1 = new Intent(Filter.this, Main.class);
            	i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i1);
                break;
            case R.id.tab2:
            	Intent i2 = new Intent(Filter.this, Search.class);
            	i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i2);
                break;
            case R.id.tab3:
            	Intent i3 = new Intent(Filter.this, Dashboard.class);
            	i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i3);
                break;
            case R.id.tab4:
            	Intent i4 = new Intent(Filter.this, Wishlist.class);
            	i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i4);
                break;
            }
        }
    };
    
    /**
     * Ids 0 to 2 here match the cases in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {        
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");        
        return true;
    }    
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
        	Intent i = new Intent(this, Main.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
            return true;
        case 1:
        	Intent j = new Intent(this, Settings.class);
        	j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(j);
            return true;
        // Exit passes mode=exit to Main with CLEAR_TOP and finishes this activity.
        case 2:
        	Intent k = new Intent(this, Main.class);
        	k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			myAlertDialog.dismiss();
    		}
    	}
	}    
    
	@Override
	public void onDestroy() {
		// The location cursor is closed before the DbAdapter that produced it, and both are
		// null-checked before closing.
		if (curLocations != null) {
			curLocations.close();
		}
		if (dbLocations != null) {
			dbLocations.close();
		}
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			myAlertDialog.dismiss();
    		}
    	}
		super.onDestroy();
	}

}
