/*
 * Lets the user scan music barcodes one after another and add each item to the local database. The
 * scan button starts the zxing barcode scanner, and onActivityResult receives the code and shows a
 * progress dialog. A background thread then fetches the lookup server's reply into strReturn and
 * posts a Runnable back to the UI thread, which parses that reply. A found title is inserted
 * unless its barcode is already stored, while "notfound" reveals manual-entry controls whose Add
 * button inserts the typed name. The scan button's listener is swapped as the screen moves between
 * these states, and the header shows the running added and skipped totals.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Bulk extends Activity {
	private static final String TAG = Bulk.class.getName();
	
	Button btnScan;
	Button btnDone;
	Button btnAdd;
	TextView txtLog;
	TextView txtHeader;
	ScrollView scroller;

	TextView lblName;
	EditText txtName;

	DbAdapter mDbHelper;

	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Barcode from the latest scan. It is set in onActivityResult and read by the lookup thread,
	 * the duplicate check and the manual Add button, so a manual add always stores whichever code
	 * was scanned last.
	 */
	private String upc = "";
	private ProgressDialog myProgressDialog = null;
	/**
	 * Lookup reply, holding each server line followed by "\n", or the marker "error" or
	 * "nonetwork". The worker thread writes it, and the UI runnable that thread posts reads it
	 * afterwards.
	 */
	private String strReturn = "";
	/**
	 * Session totals that are never reset while the activity lives; every header update shows
	 * both.
	 */
	private int intAdded = 0;
	private int intSkipped = 0;
	/**
	 * Format preference, read once in onCreate and stored with every inserted item.
	 */
	private String strDefaultFormat = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.bulk);

		RelativeLayout r = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, r);

		mDbHelper = new DbAdapter(this);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// An empty string is used when the "format" preference was never set.
		strDefaultFormat = sp.getString("format", "");

		btnScan = (Button) findViewById(R.id.btn_scan);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnAdd = (Button) findViewById(R.id.btn_add);
		txtLog = (TextView) findViewById(R.id.txt_log);
		txtHeader = (TextView) findViewById(R.id.header);
		scroller = (ScrollView) findViewById(R.id.scroll);
		lblName = (TextView) findViewById(R.id.lbl_name);
		txtName = (EditText) findViewById(R.id.txt_name);

		// The Add button is only made visible after a "notfound" reply. It inserts the typed name
		// with the last scanned upc and an empty artist, and unlike the lookup path it runs no
		// duplicate-barcode check.
		btnAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				
				String title = txtName.getText().toString();
				mDbHelper.open();
				String guid = UUID.randomUUID().toString();
				// Same call shape as the lookup insert, except the position that receives the
				// artist there is empty here.
				mDbHelper.createNote(title, guid, "", 0, "", -1, upc, "", "", strDefaultFormat, "", "");
				mDbHelper.close();

				txtLog.append("\nSuccessfully added: " + title + "\n");

				intAdded++;
				txtHeader.setText("Music added: " + intAdded
						+ "  Music skipped: " + intSkipped);
				scrollDown();

				// hide the manual entry controls again.
				btnAdd.setVisibility(View.INVISIBLE);
				lblName.setVisibility(View.INVISIBLE);
				txtName.setVisibility(View.INVISIBLE);
				txtName.setText("");
				btnScan.setText("Scan Another");
				// Replaces the "Skip & Scan New" listener, so pressing scan afterwards no longer
				// counts a skip.
				btnScan.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						try {
							IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
							integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
							integrator.initiateScan();
						} catch (Exception ex) {
							Toast toast = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
							toast.show();
						}
					}
				});
			}
		});

		// Initial listener. TARGET_BARCODE_SCANNER_ONLY limits the intent to the scanner app, and
		// any exception while starting it becomes a toast instead of a crash.
		btnScan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
					integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
				} catch (Exception ex) {
					Toast toast = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}

		});

		// CLEAR_TOP returns to an existing Main by removing the activities above it, this one
		// included.
		btnDone.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent(Bulk.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});

	}

	/**
	 * Ignores results from other request codes and cancelled scans, so backing out of the scanner
	 * leaves the screen unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// zxing library
		if (requestCode == IntentIntegrator.REQUEST_CODE
				&& resultCode != RESULT_CANCELED) {

			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				// getContents can be null, which is why the URL building and the log line below
				// both test upc.
				upc = scanResult.getContents();

				myProgressDialog = new ProgressDialog(Bulk.this);
				myProgressDialog.setIcon(R.drawable.barcode);
				myProgressDialog.setTitle("Looking up barcode");
				myProgressDialog.setMessage("Contacting Music Server...");
				try{
					// A failure to show the dialog is swallowed so that the lookup still runs.
					myProgressDialog.show();
				}catch (Exception ex) {}
				// Created on the UI thread, so this Handler posts to the UI looper, and views can
				// only be touched safely inside runInUIThread.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						if (myProgressDialog != null) {
							if (myProgressDialog.isShowing()){
								try{
									myProgressDialog.dismiss();
								}catch (Exception ex) {}
							}
						}

						// Trim drops the "\n" the reader loop appends, so a reply of "notfound\n"
						// becomes "notfound" and matches exactly.
						strReturn = strReturn.trim();
						if (strReturn.equals("notfound")) {
							// no music found in server. Manually enter music
							// name.
							txtLog.append("\nMusic not found");
							scrollDown();

							// display the controls to manually enter
							// music.
							btnAdd.setVisibility(View.VISIBLE);
							lblName.setVisibility(View.VISIBLE);
							txtName.setVisibility(View.VISIBLE);
							btnScan.setText("Skip & Scan New");
							// Skip listener: counts one skip, hides the manual controls, restores
							// the plain scan listener and immediately starts a new scan.
							btnScan.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									txtLog.append("\n" + "Skipped" + "\n");
									scrollDown();
									intSkipped++;
									txtHeader.setText("Music added: "
											+ intAdded + "  Music skipped: "
											+ intSkipped);

									btnAdd.setVisibility(View.INVISIBLE);
									lblName.setVisibility(View.INVISIBLE);
									txtName.setVisibility(View.INVISIBLE);
									txtName.setText("");
									// the skip is counted once: after it the button scans plainly again
									btnScan.setText("Scan Another");
									btnScan.setOnClickListener(new OnClickListener() {
										public void onClick(View view) {
											IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
											integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
											integrator.initiateScan();
										}
									});

									// trigger a scan.
									IntentIntegrator integrator = new IntentIntegrator(
											Bulk.this);
									integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
									integrator.initiateScan();
								}
							});
						} else if (strReturn.equals("nonetwork")) {
							txtLog.append("\n" + "Unable to connect to music server" + "\n");
							scrollDown();
						} else if (strReturn.equals("error")) {
							txtLog.append("\n" + "Error looking up barcode" + "\n");
							scrollDown();
						} else {
							String title = "";
							String artist = "";
							try {
								// For a reply of "Title\nArtist\n", trimming gives
								// "Title\nArtist", so indexOf returns 5 and the split yields title
								// "Title" and artist "Artist". A one-line reply has no newline, so
								// the whole text becomes the title with an empty artist.
								int tokenpos = strReturn.indexOf("\n");
								if (tokenpos > 0) {
									String[] tokens = strReturn.split("[\n]");
									if (tokens != null) {
										if (tokens.length > 1) {
											if (tokens[0] != null) {
												title = tokens[0];
												txtLog.append("\n" + "Music found: " + title);
											}
											if (tokens[1] != null) {
												artist = tokens[1];
												txtLog.append("\n" + "    Artist: " + artist);
											}
										} else {
											title = strReturn;
											txtLog.append("\n" + "Music found: " + strReturn);										
										}
									} else {
										title = strReturn;
										txtLog.append("\n" + "Music found: " + strReturn);
									}
								} else {
									title = strReturn;
									txtLog.append("\n" + "Music found: " + strReturn);
								}
								
								boolean skipped = false;
								// Check if upc already in database.
								mDbHelper.open();
								// The cursor's first column holds a count for the barcode. Each
								// row whose count is above zero logs the item as already present
								// and adds one skip.
								Cursor countCursor = mDbHelper.getCountBarcode(upc);
								if (countCursor.moveToFirst()) {
									do {
										int records = countCursor.getInt(0);
										if (records > 0) {
											// found upc. Music exists.
											txtLog.append("\nNOT ADDED. This is already in your collection.\n");
											intSkipped++;
											skipped = true;
										}
									} while (countCursor.moveToNext());
								}
								countCursor.close();
								mDbHelper.close();
								
								// Only inserts when no counted row showed the barcode, which
								// prevents scanning the same disc twice from making duplicates.
								if (skipped == false) {
									mDbHelper.open();
									// Not found. Music does not exist. Insert Music.
									String guid = UUID.randomUUID().toString();
									// add with title, artist and UPC
									mDbHelper.createNote(title, guid, "", 0, "", -1,
											upc, "", artist, strDefaultFormat, "",
											"");
									mDbHelper.close();
									txtLog.append("\n" + "Successfully added" + "\n");
									intAdded++;
								}
								txtHeader.setText("Music added: " + intAdded + "  Music skipped: " + intSkipped);
								scrollDown();

								// Resets the button after a found result, which also discards any
								// skip listener left over from an earlier "notfound".
								btnScan.setText("Scan Another");
								btnScan.setOnClickListener(new OnClickListener() {
									public void onClick(View view) {
										IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
										integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
										integrator.initiateScan();
									}
								});
							} catch (Exception e) {
								strReturn = "error";
							}
						}
					}
				};

				// check the UPC against the lookup server in a different
				// thread so we don't hang the UI.
				Thread thread = new Thread() {
					// Runs off the UI thread because openStream blocks on the network. It builds
					// the query from Main.VERSION and the URL-encoded barcode.
					public void run() {
						URL lookupURL;
						try {
							String urlString = "http://barcode-lookup.example/music/a102/barcode?v="
									+ Main.VERSION + "&code="
									+ (upc != null ? URLEncoder.encode(upc, "UTF-8") : upc);
							lookupURL = new URL(urlString);
							// Try-with-resources closes the stream even when reading fails. The
							// 1024 is the reader's buffer size in characters.
							try (BufferedReader reader = new BufferedReader(new InputStreamReader(lookupURL.openStream()), 1024)) {
								// Cleared first so that text from an earlier lookup is not carried
								// into this reply.
								strReturn = "";
								String line;

								while ((line = reader.readLine()) != null) {
									strReturn += (line + "\n");
								}
							}
						} catch (MalformedURLException e) {
							Log.i("ItemEdit", "malformedexception="
									+ e.getMessage());
							// MalformedURLException is a subclass of IOException, so it must be
							// caught first to yield "error" rather than "nonetwork".
							strReturn = "error";
						} catch (IOException e) {
							// no network.
							Log.i("ItemEdit", "ioexception=" + e.getMessage());
							strReturn = "nonetwork";
						}

						// inform UI thread upc lookup is done.
						uiThreadCallback.post(runInUIThread);
					}
				};
				// The log line below runs before the posted runnable can, because that runnable
				// waits in the UI queue until this method returns, so "Scanned bar code" always
				// precedes the lookup result.
				thread.start();

				if (upc != null) {
					txtLog.append("\nScanned bar code: " + upc);
				}
			}
		}
	}

	/**
	 * Posting defers the scroll until after the pending layout of newly appended log text, so
	 * FOCUS_DOWN reaches the true bottom.
	 */
	void scrollDown() {
		scroller.post(new Runnable() {
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	// menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent myIntent = new Intent(Bulk.this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			return true;
		case 1:
			Intent settingsIntent = new Intent(Bulk.this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			return true;
		// Exit returns to Main with the "mode" extra set to "exit" and CLEAR_TOP, then finishes
		// this activity as well.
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
