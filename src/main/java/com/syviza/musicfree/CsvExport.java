/*
 * Shows the CSV export screen, with a checkbox per field and a delimiter dropdown, but all three
 * action buttons only open a dialog saying export needs the paid version. onCreate inflates the
 * layout, wires the four tab views through one shared listener, and fills the spinner from a
 * string-array resource. The "More Info" button in that dialog opens the paid app's store page.
 * The options menu offers Home, Settings and Exit, which behave the same way as the other screens'
 * menus.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class CsvExport extends Activity {
	private static final String TAG = CsvExport.class.getName();

	private Spinner chcDelimiter;
	CheckBox chkName, chkCategory, chkRating, chkNote, chkArtist, chkLoaned, chkBarcode, chkYear, chkFormat, chkLocation, chkCoverUrl;

	/**
	 * Kept as a field so the positive button's listener can check isShowing and dismiss it. Each
	 * showUpgrade call replaces it with a new dialog.
	 */
	private AlertDialog myAlertDialog = null;

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.csvexport);

		RelativeLayout r = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, r);

		// Needs to come after setContentView, since it looks up the tab views in the inflated
		// layout. The listener field it uses is already set, because field initializers run before
		// onCreate.
		setListeners();

		// get controls
		chkName = (CheckBox) findViewById(R.id.chk_name);
		chkCategory = (CheckBox) findViewById(R.id.chk_category);
		chkRating = (CheckBox) findViewById(R.id.chk_rating);
		chkNote = (CheckBox) findViewById(R.id.chk_note);
		chkArtist = (CheckBox) findViewById(R.id.chk_artist);
		chkLoaned = (CheckBox) findViewById(R.id.chk_loaned);
		chkBarcode = (CheckBox) findViewById(R.id.chk_barcode);
		chkYear = (CheckBox) findViewById(R.id.chk_year);
		chkFormat = (CheckBox) findViewById(R.id.chk_format);
		chkLocation = (CheckBox) findViewById(R.id.chk_location);
		chkCoverUrl = (CheckBox) findViewById(R.id.chk_cover_url);

		// name has to be always checked.
		chkName.setEnabled(false);

		// assign delimiter dropdown
		chcDelimiter = (Spinner) findViewById(R.id.delimiter);
		// The choices come from the R.array.delimiters resource. The second layout styles the
		// expanded dropdown list, while the first styles the closed spinner.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.delimiters, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcDelimiter.setAdapter(adapter);

		Button buttonEmail = (Button) findViewById(R.id.btn_email);
		Button buttonSave = (Button) findViewById(R.id.btn_save);
		Button buttonAttach = (Button) findViewById(R.id.btn_attach);

		// Email, Save and Attach all lead to the same upgrade dialog.
		buttonEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showUpgrade();
			}
		});

		buttonSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showUpgrade();
			}
		});

        buttonAttach.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                //Will show alert saying its a paid feature

                showUpgrade();

            }
        });

	}

	// show that it is available in the full version.
	private void showUpgrade(){
		 // The dialog is created first and its buttons are then set directly on it, so the
		 // listeners can refer to myAlertDialog. "No Thanks" only dismisses the dialog.
		 myAlertDialog = new AlertDialog.Builder(this).create();
		 myAlertDialog.setIcon(R.drawable.dialog);
		 myAlertDialog.setTitle("Not Available in Free Version");
		 myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your music data. Just backup your music data from the free version under Tools and restore them in the paid version.");		 
		 myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener(){
	           public void onClick(DialogInterface dialog, int which){ 
	        	   if (myAlertDialog .isShowing()){
	         	      myAlertDialog.dismiss();
	        	   }
	          }
		 });
		 myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener(){
	           public void onClick(DialogInterface dialog, int which){ 
			       // Uses ACTION_VIEW with a market: URI. startActivity throws
			       // ActivityNotFoundException if no installed app handles that scheme.
			       Intent i = new Intent(Intent.ACTION_VIEW);
			       i.setData(Uri.parse("market://details?id=com.syviza.music"));
			       startActivity(i);
	          }
		 });
		 myAlertDialog.show();
	}

	/**
	 * Dispatches on the clicked view's id, and ids other than the four tabs are ignored. Only the
	 * Home tab adds CLEAR_TOP. The other tabs start a new activity on top without animation.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent myIntent;
			switch (v.getId()) {
			case R.id.tab1:
				myIntent = new Intent(CsvExport.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				break;
			case R.id.tab2:
				myIntent = new Intent(CsvExport.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab3:
				myIntent = new Intent(CsvExport.this, Dashboard.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab4:
				myIntent = new Intent(CsvExport.this, Wishlist.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			}
		}
	};

	/**
	 * Assigns the single shared listener to all four tab views, which is why that listener
	 * switches on the view id.
	 */
	private void setListeners() {
		TextView btn = (TextView) findViewById(R.id.tab1);
		btn.setOnClickListener(onClickListener);
		btn = (TextView) findViewById(R.id.tab2);
		btn.setOnClickListener(onClickListener);
		btn = (TextView) findViewById(R.id.tab3);
		btn.setOnClickListener(onClickListener);
		btn = (TextView) findViewById(R.id.tab4);
		btn.setOnClickListener(onClickListener);
	}

	// menu items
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
		switch (item.getItemId()) {
		case 0:
			Intent myIntent = new Intent(CsvExport.this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			return true;
		case 1:
			Intent settingsIntent = new Intent(CsvExport.this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			return true;
		// Exit sends the "mode" extra set to "exit" to Main with CLEAR_TOP, then finishes this
		// activity too.
		case 2:
			Intent myIntent2 = new Intent(this, Main.class);
			myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent2.putExtra("mode", "exit");
			startActivity(myIntent2);
			this.finish();
			return true;
		}
		return false;
	}
}
