/*
 * Lets the user list, restore and delete server-side backups found by a nickname and email. The
 * import button checks both fields, saves them to the default shared preferences, and sends a
 * Volley GET that returns a JSON array of backups. That array is shown through RestoreAdapter,
 * with mButtonListener attached to each row's restore and delete buttons. Restore downloads a
 * delimited text dump on a background thread, merges music items into DbAdapter and wishlist items
 * into WishDb by last-update stamp, then posts a summary to the UI thread. Restore, delete and the
 * refetch after a delete reuse mName and mEmail, which only startImport sets.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Restore extends Activity {

	/**
	 * Item database written by the restore worker thread, which opens it before the merge and
	 * closes it after.
	 */
	private DbAdapter mDbHelper;
	/**
	 * Captured by startImport and reused by restore, delete and refetch, so those act on the last
	 * submitted values, not on whatever the text boxes hold now.
	 */
	private String mName;
	private String mEmail;
	private static final String TAG = "Restore";
	private EditText txtName;
	private EditText txtEmail;
	/**
	 * Its visibility also serves as the busy flag that stops restoreBackup from starting a second
	 * download.
	 */
	private ProgressBar progress;
	private TextView txtNote;
	ProgressDialog myProgressDialog;
	/**
	 * Shared by validation in startImport and by the restore worker; the worker clears it when the
	 * download fails, and the result runnable reads it to choose the success or failure message.
	 */
	boolean bSuccess = false;
	DbAdapter db = new DbAdapter(this);
	String strBody;
	
	/**
	 * Holds the most recently built dialog so that onPause and onDestroy can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
	private SharedPreferences prefs;
	/**
	 * Refreshed before every request and sent as the key query parameter; it falls back to a fixed
	 * marker when the lookup throws.
	 */
	private String Android_ID="";
	private final Context mContext = this;
	/**
	 * Counts of rows inserted or updated by the current restore; both are reset to 0 at the start
	 * of each restore.
	 */
	private int intCount=0;
	private int intCountWish=0;
	/**
	 * Raw response body, built up line by line by the worker thread.
	 */
	private String strPassed="";
	/**
	 * Reset to false when a restore starts and set to true when the worker finishes; the worker
	 * parses only while it is false.
	 */
	private boolean bClicked = false;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", "Restore");

		setContentView(R.layout.restore);

		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, baselayout);

		mDbHelper = new DbAdapter(this);
		
	    txtName = (EditText) findViewById(R.id.import_name);
	    txtEmail = (EditText) findViewById(R.id.import_email);
        progress = (ProgressBar)findViewById(R.id.progressBar1);
        txtNote = (TextView) findViewById(R.id.note);
	
		// Prefills both fields with the values saved by the last startImport that passed
		// validation.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String strNickname = prefs.getString("nickname", "");
		String strEmail = prefs.getString("email", "");
		txtName.setText(strNickname);
		txtEmail.setText(strEmail);

		Button btnImport = (Button) findViewById(R.id.import_send);
		btnImport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				startImport();
			}

		});
		// Wires the four tab views to the shared tab listener.
		setListeners();
		
	}
	
	/**
	 * Validates the two fields in order, then saves them and fetches the backup list.
	 */
	private void startImport() {

		mName = txtName.getText().toString();
		mEmail = txtEmail.getText().toString();

		strBody = "";
		// Starts true, and each failed check clears it so later steps are skipped. Only the first
		// missing field gets a dialog: with both fields empty, only the name prompt appears.
		bSuccess = true;

		if (mName.equals("")) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Restore Music");
				myAlertDialog.setMessage("Please enter a Name");
				myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (myAlertDialog.isShowing())
							myAlertDialog.dismiss();
					}
				});
				myAlertDialog.show();
			} catch (Exception e) {
				Log.i("Restore", e.getMessage());
			}
		}

		if (bSuccess) {

			if (mEmail.equals("")) {
				bSuccess = false;
				try {
					myAlertDialog = new AlertDialog.Builder(this).create();
					myAlertDialog.setIcon(R.drawable.dialog);
					myAlertDialog.setTitle("Restore Music");
					myAlertDialog.setMessage("Please enter the email address you specified when backing up");
					myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
									// swallow error
								}
							}
						}
					});
					myAlertDialog.show();
				} catch (Exception e) {
					Log.i("ItemEdit", e.getMessage());
				}

			}
		}

		if (bSuccess) {
			
			// all is ok, save nick and email
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("nickname", mName);
			editor.putString("email", mEmail);
			// Written synchronously, so the next launch prefills these values even if the fetch
			// fails.
			editor.commit();
		
			txtNote.setVisibility(View.GONE);
			// Hides any earlier note before the new list request, since fetchBackups itself never
			// hides it.
			fetchBackups(txtName.getText().toString(), txtEmail.getText().toString());
			
		} 

	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	private void setListeners() {

		TextView tbutton1 = (TextView) findViewById(R.id.tab1);
		tbutton1.setOnClickListener(onClickListener);

		TextView tbutton2 = (TextView) findViewById(R.id.tab2);
		tbutton2.setOnClickListener(onClickListener);
		
		TextView tbutton3 = (TextView) findViewById(R.id.tab3);
		tbutton3.setOnClickListener(onClickListener);

		TextView tbutton4 = (TextView) findViewById(R.id.tab4);
		tbutton4.setOnClickListener(onClickListener);
				
	}

	/**
	 * Routes tab clicks by view id; only the Main tab adds CLEAR_TOP, which returns to an existing
	 * Main and removes the activities above it, this one included.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.tab1:
				i = new Intent(Restore.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.tab2:
				i = new Intent(Restore.this, Search.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab3:
				i = new Intent(Restore.this, Dashboard.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab4:
				i = new Intent(Restore.this, Wishlist.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			}
			
		}
	};

	@Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // The item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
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
      // Exit hands a mode extra of "exit" to Main and finishes this activity as well.
      case 2:
         i = new Intent(this, Main.class);
         i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         i.putExtra("mode", "exit");
         startActivity(i);
         finish();
         return true;
      default:
	   }
      return false;
   }

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses a showing dialog so it is not left attached to a window that is going away;
		// any exception from the dismiss is ignored.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
					myAlertDialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				try {
					myAlertDialog.dismiss();
				} catch (Exception ex) {
				}
			}
		}
    	super.onDestroy();
	}

	/**
	 * Requests the backup list for a nickname and email and fills the list view with the results.
	 */
	private void fetchBackups(String strNickname, final String strEmail ) {

		progress.setVisibility(View.VISIBLE);
		ListView lv = (ListView) findViewById(R.id.listv);
		// Clears the old rows first, so a failed or empty fetch shows no stale backups.
		lv.setAdapter(null);
		
        try {
			Android_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception ex) {
			Android_ID = "id_not_found";
		}
		
        String encode_nickname;
        String encode_email = strEmail;
        try {
			encode_nickname = URLEncoder.encode(strNickname, "utf-8");
			encode_email = URLEncoder.encode(strEmail, "utf-8");
		} catch (Exception e) {
	        encode_nickname = strNickname;
		}
        
		// Without a mode parameter, this request asks for the list of backups.
		String URL_list = "https://backup.example/music/a102/restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + encode_nickname
				+ "&email=" + encode_email;
		
	    StringRequest stringreq = new StringRequest(Method.GET, URL_list,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    	progress.setVisibility(View.GONE);
                    	try {
                    		// The response must be a JSON array of objects with id, date_created,
                    		// count and wishcount; ids and descr are parallel lists that share an
                    		// index.
                    		JSONArray arr = new JSONArray(response);
                    		final ArrayList<String> ids = new ArrayList<String>();
                    		final ArrayList<String> descr = new ArrayList<String>();
                    		if ( arr.length() == 0 ) {
                    			txtNote.setVisibility(View.VISIBLE);
                    			txtNote.setText("No backups found with name=" + strNickname + " and email=" + strEmail);
                    		} else {
                    			for (int i = 0; i < arr.length(); i++) {
                    				JSONObject jb = (JSONObject) arr.get(i);
                    				int id = jb.getInt("id");
                    				String datecreated = jb.getString("date_created");
                    				int count = jb.getInt("count");
                    				int wishcount = jb.getInt("wishcount");
                    				ids.add(Integer.toString(id));
                    				// For example, id 5, count 3, wishcount 1 and date X give the
                    				// id "5" and the text "3 items and 1 wishlist items backed up
                    				// on X".
                    				descr.add(count + " items and " + wishcount + " wishlist items backed up on " + datecreated);
                    			}
                        	   	RestoreAdapter adapter =
                        				new RestoreAdapter(mContext, ids, descr,mButtonListener);
                        		ListView lv = (ListView) findViewById(R.id.listv);
                        		lv.setAdapter(adapter);
                        	        
                    		}
                    	} catch (Exception exTransfer) {
                			// Any parse failure, including a response that is not an array, shows
                			// the same connection message as a network error.
                			Log.e("Restore", "problem parsing json from get backups" + exTransfer.getMessage());
                			txtNote.setVisibility(View.VISIBLE);
                			txtNote.setText("Unable to get your backups. Please check your connection and try again.");
                    	}
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                			Log.e("Restore", "error getting profile" + error.getMessage());
                        VolleyLog.e("Restore", "Error: " + error.getMessage());
                        progress.setVisibility(View.GONE);
                        txtNote.setVisibility(View.VISIBLE);
                        txtNote.setText("Unable to get your backups. Please check your connection and try again.");
                    }
                }) {};
	
		// The tag names this request in the app-wide Volley queue.
		App.getInstance().addToRequestQueue(stringreq,"fetch_backups");
		
	}
	
	/**
	 * Each row's button carries its backup id as its view tag; the button's view id chooses
	 * between restore and delete.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
	    	String tag = v.getTag().toString();
			if ( v.getId() == R.id.restore ) {
				restoreBackup(mName,mEmail,tag);
			} else
			if ( v.getId() == R.id.delete ) {
				confirmDelete(tag);
			}
		}
	};
	
	/**
	 * Downloads one backup by id on a worker thread and merges it into the local item and wishlist
	 * databases.
	 */
	private void restoreBackup(String strNickname, final String strEmail, final String strRestoreID ) {

		// a restore is already running
		if (progress.getVisibility() == View.VISIBLE)
			return;
		// Resets the state shared with the worker thread and the result runnable, so counts and
		// the body start empty for this run.
		progress.setVisibility(View.VISIBLE);
		strPassed = "";
		intCount = 0;
		intCountWish = 0;
		bSuccess = true;
		bClicked = false;
		
        try {
			Android_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception ex) {
			Android_ID = "id_not_found";
		}
		
        String encode_nickname;
        String encode_email = strEmail;
        try {
			encode_nickname = URLEncoder.encode(strNickname, "utf-8");
			encode_email = URLEncoder.encode(strEmail, "utf-8");
		} catch (Exception e) {
	        encode_nickname = strNickname;
		}
		// The same endpoint as the list request, with mode=restore and the chosen restore_id
		// added.
		final String URL_download = "https://backup.example/music/a102/restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + encode_nickname
				+ "&email=" + encode_email + "&mode=restore&restore_id=" + strRestoreID;

		// Created on the UI thread, so the runnable posted from the worker runs there and may
		// touch views and start activities.
		final Handler myTransHandler = new Handler();
		// On success it toasts the counts, in the singular when a count is 1, and opens Main; e.g.
		// 1 item and 0 wish items give "Imported 1 item" and "0 wish list items". Only the failure
		// branch hides the progress bar, which lets another restore start.
		final Runnable myUpdateResults = new Runnable() {
			public void run() {
				
				String strMessage;
				
				if ( bSuccess ) {
					strMessage = "Imported " + intCount;
					
					if ( intCount == 1 ) 
						strMessage += " item\n";
					else
						strMessage += " items\n";
					
					if ( intCountWish == 1 ) 
						strMessage += intCountWish + " wish list item\n";
					else
						strMessage += intCountWish + " wish list items\n";
					
					Toast toast = Toast.makeText(mContext, strMessage, Toast.LENGTH_LONG);
				   toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
				   toast.show();
				   
					Intent i = new Intent(mContext,Main.class);
					i.putExtra("WithinApp", "true");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(i);
				} else {
					progress.setVisibility(View.GONE);
					strMessage  = "Unable to import.\n";
					strMessage += "Please email info@backup.example for assistance.";
					Toast toast = Toast.makeText(mContext, strMessage, Toast.LENGTH_LONG);
				   toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				   toast.show();
				}
				
			}
		};

		Thread transThread = new Thread() {
			public void run() {

				// Reads the whole body; readLine drops line breaks, so the lines are joined with
				// nothing between them.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(URL_download).openStream()), 4096)) {

					String sLine;
					while ((sLine = in.readLine()) != null) {
						strPassed = strPassed + sLine;
					}

				} catch (Exception ex) {
					Log.e("Restore", "error:" + ex.toString());
					bSuccess = false;
				}

				String strDecoded;
				try {
					// Decodes the whole body once; if decoding fails, the raw text is parsed
					// instead.
					strDecoded = URLDecoder.decode(strPassed, "UTF-8");
				} catch (Exception e) {
					Log.e("ImportWeb", "decoding error" + "");
					strDecoded = strPassed;
				}

				if (bSuccess && !bClicked) {

					// The limit of -1 keeps trailing empty sections. Section 0 holds music items
					// and section 1, if present, holds wishlist items.
					String[] arrSections = strDecoded.split("<==================>", -1);

					try {

						// Items are separated by '|'; within an item, fields are split on '~' with
						// -1 so that empty fields keep their positions.
						String[] arrItems = arrSections[0].split("\\|");

						mDbHelper.open();

						String strCloud = "";
						for (int k = 0; k < arrItems.length; k++) {

							String[] arr = arrItems[k].split("~", -1);

							// Fields by index: 1 name, 2 key, 3 category, 4 rating, 5 added, 6
							// updated, 7 notes, 8 year, 9 barcode, 10 loaned, 11 artist, 12
							// format, 13 location, 14 cover URL. Index 0 is not read.
							if (arr.length >= 11) {

								String strItemName = "";
								String strItemKey = "";
								String strCategory = "";
								String strBarcode = "";
								String strNotes = "";
								String strFormat = "";
								String strLocation = "";
								String strCoverUrl = "";
								int nYear = 0;
								String strLoaned = "";
								String strArtist = "";
								float nRating = 0;
								int dtAdded = 0;
								int dtUpdated = 0;

								try {
									strCategory = arr[3].trim();
								} catch (Exception ex) {
									Log.i("createNote category", ex.toString());
								}
								// A numeric field that fails to parse becomes -1 rather than
								// dropping the row.
								try {
									nRating = Float.parseFloat(arr[4].trim());
								} catch (Exception ex) {
									Log.i("createNote rating", ex.toString());
									nRating = -1;
								}
								try {
									dtAdded = Integer.parseInt(arr[5].trim());
								} catch (Exception ex) {
									Log.i("createNote date_created", ex.toString());
									dtAdded = -1;
								}
								try {
									dtUpdated = Integer.parseInt(arr[6].trim());
								} catch (Exception ex) {
									Log.i("createNote last_update", ex.toString());
									dtUpdated = -1;
								}
								try {
									nYear = Integer.parseInt(arr[8].trim());
								} catch (Exception ex) {
									Log.i("createNote year", ex.toString());
									nYear = -1;
								}
								try {
									if (arr[1] != null)
										strItemName = arr[1];
									if (arr[2] != null) {
										strItemKey = arr[2];
										// comma-separated list of item keys
										strCloud += strItemKey + ",";
									}
								} catch (Exception ex) {
								}

								try {
									if (arr[7] != null)
										strNotes = arr[7].trim();
									if (arr[9] != null)
										strBarcode = arr[9].trim();
									if (arr[10] != null)
										strLoaned = arr[10].trim();
									// When a row has exactly 11 fields, this index throws, and the
									// catch leaves artist, format, location and cover URL empty.
									if (arr[11] != null)
										strArtist = arr[11].trim();
									if (arr.length >= 13) {
										if (arr[12] != null)
											strFormat = arr[12].trim();
									}
									if (arr.length >= 14) {
										if (arr[13] != null)
											strLocation = arr[13].trim();
									}
									if (arr.length >= 15) {
										if (arr[14] != null)
											strCoverUrl = arr[14].trim();
									}
								} catch (Exception ex) {
								}

								try {
									// Name and notes are URL-decoded again here, on top of the
									// decode of the whole body.
									strItemName = URLDecoder.decode(strItemName, "UTF-8");
									strNotes = URLDecoder.decode(strNotes, "UTF-8");
								} catch (Exception e) {
								}

								try {

									// A lastUpdated of 0 is handled as a missing item and
									// inserted. Otherwise the item is updated only if the incoming
									// stamp is newer: local 150 with incoming 200 updates and
									// counts, while incoming 100 is skipped and not counted.
									int intLast = mDbHelper.lastUpdated(strItemKey);
									if (intLast == 0) {
										mDbHelper.createNote(strItemName, strItemKey, strCategory, nRating, dtAdded, dtUpdated,
												strNotes, nYear, strBarcode, strLoaned, strArtist, strFormat, strLocation,
												strCoverUrl);

										intCount++;
									} else if (dtUpdated > intLast) {

										mDbHelper.updateNote(strItemKey, dtUpdated, strItemName, strCategory, nRating, strNotes,
												nYear, strBarcode, strLoaned, strArtist, strFormat, strLocation, strCoverUrl);

										intCount++;
									}

								} catch (Exception ex) {
									Log.i("ImportWeb", ex.toString());
								}

							}
						}

						// Closed before the wishlist pass; an exception earlier in the loop jumps
						// to the outer catch and skips this close.
						mDbHelper.close();

						// the second section holds the wishlist items
						if (arrSections.length > 1) {

							// handle wishlist
							String[] arrWishItems = arrSections[1].split("\\|");

							WishDb mWishDb = new WishDb(mContext);
							mWishDb.open();
							// The cursor returned by getCount is closed at once.
							mWishDb.getCount().close();

							for (int k = 0; k < arrWishItems.length; k++) {
								String[] arr = arrWishItems[k].split("~", -1);
								// Wishlist fields: 1 name, 2 key, 3 notes, 4 rating, 5 added, 6
								// updated, 7 artist, 8 barcode, 9 category, 10 cover URL. A row
								// with fewer than 9 fields throws at index 7 or 8 and is skipped
								// by the continue below.
								if (arr.length >= 4) {
									
									String strItemName = "";
									String strItemKey = "";
									String strNotes = "";
									String strArtist ="";
									String strBarcode="";
									String strCategory="";
									String strCoverUrl="";
									float nRating = 0;
									int dtAdded = 0;
									int dtUpdated = 0;
									
									try {
										nRating = Float.parseFloat(arr[4].trim());
									} catch(Exception ex) {
										Log.i("createNote rating", ex.toString());
										nRating = -1;
									}
									
									try {
										dtAdded = Integer.parseInt(arr[5].trim());
									} catch(Exception ex) {
										Log.i("createNote date_created", ex.toString());
										dtAdded = -1;
									}
									
									try {
										dtUpdated = Integer.parseInt(arr[6].trim());
									} catch(Exception ex) {
										Log.i("createNote last_update", ex.toString());
										dtUpdated = -1;
									}
									
									try {
										if  ( arr[1] != null )
											strItemName = arr[1];
										if  ( arr[2] != null )
											strItemKey= arr[2];
										if  ( arr[3] != null )
											strNotes= arr[3];
									} catch(Exception ex) {
										Log.i("ImportWeb", ex.toString());
										continue;
									}
								
									try {
										if  ( arr[7] != null )
											strArtist= arr[7].trim();
										if  ( arr[8] != null )
											strBarcode= arr[8].trim();
										if  ( arr.length > 9 )  {
											if  ( arr[9] != null )
												strCategory= arr[9].trim();
										}
										if  ( arr.length > 10 )  {
											if  ( arr[10] != null )
												strCoverUrl= arr[10].trim();
										}
									} catch(Exception ex) {
										// incomplete rows are skipped
										Log.i("ImportWeb", ex.toString());
										continue;
									}

									try {
										// Only the name is decoded a second time here; notes are
										// not.
										strItemName = URLDecoder.decode(strItemName, "UTF-8");
									} catch (Exception e) {
									}

									try {

										// The same merge rule as for music items: 0 inserts, and a
										// newer stamp updates; each insert or update adds one to
										// intCountWish.
										int intLast = mWishDb.lastUpdated(strItemKey);
										if (intLast == 0) {
											mWishDb.createNote(strItemName,strItemKey,strNotes,nRating,dtAdded,dtUpdated,strArtist, strBarcode, strCategory, strCoverUrl);
											intCountWish++;
										} else if (dtUpdated > intLast) {
											mWishDb.updateNote(strItemKey,dtUpdated,strItemName, strNotes,nRating,strArtist, strBarcode, strCategory, strCoverUrl);
											intCountWish++;
										}

									} catch (Exception ex) {
										Log.i("ImportWeb", ex.toString());
									}

								}
							}

							mWishDb.close();
						}

					} catch (Exception ex) {
						Log.i("ImportWeb", ex.toString());
					}

				}
				// Set whether or not parsing ran, then the summary is handed to the UI thread.
				bClicked = true;
				myTransHandler.post(myUpdateResults);
			}
		};
		transThread.start();

		
	}
	
	/**
	 * Asks the server to delete one backup, then refreshes the list.
	 */
	private void deleteBackup(String strNickname, String strEmail, String strDeleteID ) {

		progress.setVisibility(View.VISIBLE);
		
        try {
			Android_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception ex) {
			Android_ID = "id_not_found";
		}
		
        String encode_nickname;
        String encode_email = strEmail;
        try {
			encode_nickname = URLEncoder.encode(strNickname, "utf-8");
			encode_email = URLEncoder.encode(strEmail, "utf-8");
		} catch (Exception e) {
	        encode_nickname = strNickname;
		}
		// The same endpoint with mode=delete and the chosen delete_id.
		String URL_delete = "https://backup.example/music/a102/restore?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + encode_nickname
				+ "&email=" + encode_email + "&mode=delete&delete_id=" + strDeleteID;
		
	    StringRequest stringreq = new StringRequest(Method.GET, URL_delete,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    	progress.setVisibility(View.GONE);
                    	try {
							progress.setVisibility(View.GONE);
							// This note stays visible during the refetch unless the refetch
							// replaces its text with the no-backups or error message.
							txtNote.setText("Backup has been deleted");
							txtNote.setVisibility(View.VISIBLE);
							// Refetches with the last submitted name and email, not the current
							// text box contents.
							fetchBackups(mName,mEmail);
                    	} catch (Exception e) {
                			Log.e("Restore", "problem deleting a backup " + e.getMessage());
                    	}
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                			Log.e("Restore", "error getting profile" + error.getMessage());
                        VolleyLog.e("Restore", "Error: " + error.getMessage());
                        progress.setVisibility(View.GONE);
                        txtNote.setVisibility(View.VISIBLE);
                        // On failure the list is not refetched, so the deleted row stays on
                        // screen.
                        txtNote.setText("Unable to delete the backup. Please check your connection and try again.");
                    }
                }) {};

		App.getInstance().addToRequestQueue(stringreq,"delete_backup");

	}
	
	/**
	 * Asks before deleting, and only the positive button calls deleteBackup. The dialog is kept in
	 * myAlertDialog so onPause can dismiss it.
	 */
	private void confirmDelete(final String tag)  {

		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Delete");
			myAlertDialog.setMessage("Are you sure you want to delete this backup?");
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    	deleteBackup(mName,mEmail,tag);
				}
			});
			// Cancel does nothing beyond the dismiss that AlertDialog buttons perform by default.
			myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		 		}
			});
			myAlertDialog.show();

		} catch (Exception e) {
			Log.e("Restore", e.getMessage());
		}
		
	}


}
