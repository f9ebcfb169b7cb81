/*
 * Lets the user create or edit one wish-list music item. onCreate decides whether the item is new
 * or stored, using saved state first and then intent extras. It prefills the form from search
 * extras, and populateFields loads a stored row from WishDb. Cover art comes either from a direct
 * URL or from an image URL built from the barcode, both shown through Fresco. A barcode scan
 * starts a background HTTP lookup whose text reply is parsed on the UI thread into name, artist
 * and category. saveState writes the form through WishDb, and the fields mRowId, puid and upc are
 * shared by the save, delete and bought flows, the bought flow copying the item into the main list
 * through DbAdapter.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class WishEdit extends Activity {
	private static final String TAG = WishEdit.class.getCanonicalName();
	/**
	 * Kept as a field so onPause and onDestroy can dismiss the barcode lookup dialog if the screen
	 * goes away while the lookup is still running.
	 */
	private ProgressDialog myProgressDialog = null;
	private String strName;
	private String strNote;
	private String strCategory;
	private float fltRating;
	/**
	 * Device identifier sent as the guid query parameter of the barcode lookup; it is set in
	 * onActivityResult and falls back to "ID_NOT_FOUND" if reading it throws.
	 */
	private String Android_ID = "";
	/**
	 * Database row id of the item; null or 0 means the item is not stored yet, and saveState sets
	 * it from createNote so that later saves update the row instead of inserting a new one.
	 */
	private Long mRowId;
	private WishDb mDbHelper;
	private EditText txtName;
	private EditText txtArtist;
	private EditText txtNote;
	private Spinner chcCategory;
	/**
	 * Barcode of the item; "" and "0" both count as no barcode, so no remote thumbnail is
	 * requested for them.
	 */
	private String upc = "";
	/**
	 * Identifier written with the row; a new item gets a random UUID in onCreate, a stored item
	 * reads its own in populateFields, and confirmBought reuses it for the main-list row.
	 */
	private String puid;
	/**
	 * Raw reply of the barcode lookup, written by the worker thread and read by the UI-thread
	 * runnable only after the worker posts it.
	 */
	private String strReturn = "";
	private TextView status;
	private Bitmap bm = null;
	/**
	 * Shared by the delete and bought confirmations, so only the most recently built dialog is
	 * tracked for dismissal in onPause and onDestroy.
	 */
	private AlertDialog myAlertDialog = null;
	/**
	 * True when the screen started without a row id. The share button then acts as "Done" and
	 * returns to the list, and a successful save turns the delete button into "Add Another"
	 * instead of closing the screen.
	 */
	private boolean bNew=false;
  	private EditText txtCoverUrl;
	/**
	 * Set to "search" when a name or barcode arrived through the extras; addAnother passes it on
	 * to the next editor.
	 */
	private String mode="";
	private String strArtist;
  	private String strCoverUrl;
  	private TextView txtStatus;
  	private RatingBar ratingbar;
  	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mDbHelper = new WishDb(this);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Tags later crash reports with this screen's canonical class name.
        Crashlytics.setString("activity", TAG);

       mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.wish_edit);
		
        RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);
        txtStatus = (TextView)findViewById(R.id.status);

        txtName = (EditText)findViewById(R.id.name);
        txtArtist = (EditText)findViewById(R.id.artist);
        txtNote = (EditText)findViewById(R.id.note);
        ratingbar = (RatingBar)findViewById(R.id.wine_ratingbar);

		txtCoverUrl = (EditText)findViewById(R.id.cover_url);
		
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button deleteButton = (Button) findViewById(R.id.delete);
        ImageButton barcode = (ImageButton) findViewById(R.id.barcode);
         final Button btnShare = (Button) findViewById(R.id.share);

        // A saved row id takes precedence over the intent, so a recreated activity keeps editing
        // the same item. getLong returns 0 when the key is missing, and the check below treats 0
        // like null.
        mRowId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getLong("_id");
        if (mRowId == null || mRowId==0) {
        	Bundle extras = getIntent().getExtras(); 
        	// Without an "_id" extra getLong yields 0, so an intent that has extras but no id
        	// still counts as a new item.
        	mRowId = extras != null ? extras.getLong("_id") : null;
        	if (mRowId == null || mRowId==0) {
        		bNew=true;
        		// Only a new item gets a random puid here; for a stored row populateFields
        		// replaces it with the stored one.
        		puid = java.util.UUID.randomUUID().toString();
        		btnShare.setText("Done");
        	}
        	if (extras != null) {
        	 if (extras.getString("name") != null) {
        		 txtName.setText(extras.getString("name"));
			      mode = "search";
				 }
	        	 if (extras.getString("onlineSearch") != null) {
	        		 try {
		       			 // The onlineSearch extra is a "|~|"-separated record: field 0 is the name
		       			 // and field 1 is the cover URL. Only when exactly four fields are present
		       			 // is the last one taken as the barcode. Example: "T|~|C|~|X|~|B" gives
		       			 // name T, cover C and upc B. A record with fewer than two fields throws
		       			 // and is only logged.
		       			 String[] resultArray =  extras.getString("onlineSearch").split("\\|~\\|");
		       			 txtName.setText(resultArray[0]);
		       			 strCoverUrl = resultArray[1];
		       			txtCoverUrl.setText(strCoverUrl);
		       			 if (resultArray.length == 4) {  //upc code
		       				 upc = resultArray[3];
		 				}
		       			 showDirectCover();
		        	 } catch (Exception en) {
		   				Log.e(TAG, "problem parsing movie info from onlineSearch: " + en.getMessage());
		   			}
	        	 }
	        	 if (extras.getString("upc") != null && !extras.getString("upc").equals("")) {
	        		 mode = "search";
			    	 upc=extras.getString("upc");
					// A barcode of "0" counts as absent, so no thumbnail is requested for it.
					if (upc != null && !upc.equals("") && !upc.equals("0")) 
						showRemoteImage(upc);
	        	 }
	        	 if (extras.getString("author") != null) {
	        		 txtArtist.setText(extras.getString("author"));
				}
				
        	}
		}
        chcCategory = (Spinner)findViewById(R.id.category);
		// Spinner positions follow the categories array, which saveState, confirmBought and
		// populateFields index by position and which the barcode lookup selects by number.
		ArrayAdapter<CharSequence> chcCategoryAdapter = ArrayAdapter.createFromResource(this, R.array.categories,  android.R.layout.simple_spinner_item);
		chcCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCategory.setAdapter(chcCategoryAdapter);
		
		// Runs after the adapter is set because it selects a spinner position; for a stored row it
		// overwrites any values prefilled from the extras.
		populateFields();
		
        barcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              try {
	        	  // Starts the scan through ZXing's integrator; the result comes back in
	        	  // onActivityResult under IntentIntegrator.REQUEST_CODE.
	        	  IntentIntegrator integrator = new IntentIntegrator(WishEdit.this);
                  integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
	        	  integrator.initiateScan(); 
              }
              catch (Exception e) {
  	        	status = (TextView)findViewById(R.id.status);
  	        	status.setText("There was a problem initiating the barcode scan");
              }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              try {
            	  // adjustNew runs only when saveState reports success. saveState catches its own
            	  // errors and returns false, so this catch covers failures that happen in
            	  // adjustNew.
            	  if (saveState())
            		  adjustNew();
              }
              catch (Exception e) {
  	        	status = (TextView)findViewById(R.id.status);
  	        	status.setText("There was a problem saving this item");
              }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	confirmDelete();
            }
        });
        
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// For a new item this button reads "Done" and clears the task back to the wish
            	// list; for a stored item it starts the bought confirmation.
            	if (bNew) {
            		Intent i=new Intent(WishEdit.this,Wishlist.class);  
                	i.putExtra("WithinApp", "true");
                	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(i); 
            	}
            	else {
	            	confirmBought();
            	}
            }
        });

        
    }
    /**
     * After a successful save, a new item stays on screen with a confirmation and the option to
     * add another. An edited item closes and returns to the wish list.
     */
    private void adjustNew() {
       	// adjust buttons and screen appropriately
    	if (bNew) {
    		Button btnShare = (Button)findViewById(R.id.share);
    		btnShare.setVisibility(View.VISIBLE);
    		btnShare.setEnabled(true);
    		btnShare.setText("Done");
    	 	// Toggles the status colour between green and blue on each save, so repeated saves
    	 	// show a visible change even though the text stays the same.
    	 	if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green))
    			txtStatus.setTextColor(getResources().getColor(R.color.blue));
            else
            	txtStatus.setTextColor(getResources().getColor(R.color.green));
            txtStatus.setText("Added to Wish List");
    		// From here on this button opens a fresh editor instead of deleting. saveState has
    		// already set mRowId, so the item just added is stored.
    		Button deleteButton = (Button) findViewById(R.id.delete);
            deleteButton.setEnabled(true);
            deleteButton.setText("Add Another");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	addAnother();
                }
            });
    	}
    	else {
    		// Reports RESULT_OK to any caller waiting for a result, then returns to the wish list
    		// with CLEAR_TOP so the activities above it are removed.
    		setResult(RESULT_OK);
    		finish();
       	 	Intent intent = new Intent(this,Wishlist.class);
         	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         	startActivity(intent); 
    	}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	  switch (requestCode) {
	   
	    case IntentIntegrator.REQUEST_CODE:
	    {
	      // A cancelled scan leaves the form and the barcode untouched.
	      if (resultCode != RESULT_CANCELED) {
	        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (scanResult != null) {
	        	// The scanned text replaces any earlier barcode, so a later save stores the
	        	// scanned code even when the lookup finds nothing.
	        	upc = scanResult.getContents();
		    	
		    	myProgressDialog = new ProgressDialog(this);
		    	myProgressDialog.setIcon(R.drawable.barcode);
		    	myProgressDialog.setTitle("Looking up barcode");
		    	myProgressDialog.setMessage("Contacting Music Server...");
		    	// show can throw if the window is no longer usable; the lookup goes ahead either
		    	// way.
		    	try {
		    		myProgressDialog.show();
		    	} catch (Exception e) {};
		    	try {
					Android_ID = android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		    	} catch(Exception en) {
		    		Android_ID = "ID_NOT_FOUND";
		    	}
		    	// The Handler is created here on the UI thread, so the runnable posted from the
		    	// worker thread runs where views may be changed.
		    	final Handler uiThreadCallback = new Handler();
		    	final Runnable runInUIThread = new Runnable() {
		                public void run() {
		                	if (myProgressDialog != null && myProgressDialog.isShowing()) {
		                		myProgressDialog.dismiss();
		                	}
		                	
		                	TextView results = (TextView)findViewById(R.id.msg_barcode);
		            		// The worker appends a newline after every line, so the reply is
		            		// trimmed before it is compared with the keyword replies "notfound",
		            		// "nonetwork" and "null".
		            		strReturn = strReturn.trim();
		                	if (strReturn.equals("notfound")) {
		                		results.setText("Barcode not found.");
		                	}
		                	else if (strReturn.equals("nonetwork")){
		                		results.setText("Unable to connect to server");
			                }
		                	else if (strReturn==null || strReturn.equals("null")) {
		                		results.setText("Music not found");	                		
		                	}
		                	else {
		                		results.setText("Music found");
		                		txtName = (EditText)findViewById(R.id.name);
		                		txtArtist = (EditText)findViewById(R.id.artist);
		                		if (strReturn.indexOf("\n") > 0) {
		                			String[] results_array = strReturn.split("\n");
		                			chcCategory = (Spinner)findViewById(R.id.category);
		                			if (results_array!=null) {
		                				if (results_array.length>1) {
		                					if (results_array[0] != null)
		                						txtName.setText(results_array[0]);
		                					if (results_array[1] != null)
		                						txtArtist.setText(results_array[1]);
		                				}
		                				else {
		                					txtName.setText(strReturn);
		                				}
			                			if (results_array.length>2) {
			                				try {
			                					// A third line that is not a number is ignored, and
			                					// the category stays as it was.
			                					int categoryValue = Integer.parseInt(results_array[2].trim());
			                					chcCategory.setSelection(categoryValue);  //order of results from server should match order in categories
			                				}
			                				catch (NumberFormatException ne) {} 
			                			}
		                			}
		                			else {
		                				txtName.setText(strReturn);
		                			}
		                		}
		                		else {
		                			txtName.setText(strReturn);
		                		}
			                }
		                }
		            };
		    	
		    	// Network I/O runs off the UI thread. The runnable is posted after a normal read
		    	// and after either caught exception, so the progress dialog is dismissed in those
		    	// cases.
		    	Thread thread = new Thread() {
		    	    public void run() {
		    	    	try {
		        			  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		        			// Nickname comes from the default shared preferences and is
		        			// URL-encoded; if encoding fails the raw value is sent.
		        			String nickname = pref.getString("nickname", "");
		        			try {
		        				nickname = URLEncoder.encode(nickname, "UTF-8");
		        			} catch (Exception me) {
		        				Log.e("ItemEdit","decoding error" + nickname);
		        			}
		        			// String.valueOf turns a null scan result into the text "null" instead
		        			// of failing in encode.
		        			String code = URLEncoder.encode(String.valueOf(upc), "UTF-8");
		        			URL url = new URL("http://music-api.example/music/a102/barcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + nickname + "&code="+code+"&source=android");
		        			try (BufferedReader readFile  = new BufferedReader(new InputStreamReader(url.openStream()),8192)) {
		        				String line;	
		        				// Reset only once the stream is open; if opening fails, the
		        				// IOException branch below sets "nonetwork" instead.
		        				strReturn = "";
		        				while ( (line = readFile.readLine()) != null) {	
		        					strReturn += (line + "\n"); 
		        				}
		        			}
		        		}
		        		catch(MalformedURLException me) {
		        			Log.i("WishEdit", "malformedexception=" + me.getMessage());
		        		}	
		        		catch(IOException e) { 	
		        			Log.i("WishEdit", "ioexception=" + e.getMessage());
		        			// The UI runnable shows this keyword as "Unable to connect to server".
		        			strReturn = "nonetwork";
		        		}
		    			uiThreadCallback.post(runInUIThread);
		    	    }
		    	  };
		    	  thread.start(); 
		    	  // The thumbnail request starts right away, alongside the text lookup, because it
		    	  // needs only the barcode.
		    	  showRemoteImage(upc);
	        }
	      }
	      break;
	    } 
	  }
	}
	
	private void showThumbnail() { //not used now
		if (!upc.equals("")) {
            final Handler uiThreadCallback = new Handler();
            final Runnable runInUIThread = new Runnable() {
            		@Override
                    public void run() {
	            		try {
							ImageView i = (ImageView)findViewById(R.id.thumbnail);
							i.setVisibility(View.VISIBLE);
	            		    i.setImageBitmap(bm);
	            		} catch (Exception e) {}
    	            }
    	        };
    	        
            Thread thread = new Thread() {
                public void run() {	                
                 	try
                	{
	    				URL UserURL = new URL("http://music-images.example/music/thumbs/" + Uri.encode(upc) + ".jpg");
	    				URLConnection wbconn = UserURL.openConnection();
	    				wbconn.connect();
	    			  	InputStream wbinstream = wbconn.getInputStream();
	    			  	BufferedInputStream wbbistream = new BufferedInputStream(wbinstream,8196);
	    				bm = BitmapFactory.decodeStream(wbbistream);
	    				wbbistream.close();
	    				wbinstream.close();
                	}
                	catch (MalformedURLException me) {
                		Log.e(TAG, "malformedexception=" + me.getMessage());
                	}
	                catch (IOException e) {}
	                catch (Exception e) {
	            		Log.e(TAG, "ioexception=" + e.getMessage());
	                }
	                uiThreadCallback.post(runInUIThread);
                }
              };
              thread.start(); 
		}	
	}
	
	/**
	 * Moves the item on OK only. The form is saved first, then a main-list row is created from the
	 * refreshed fields and the wish-list row is deleted, and finally Main is shown with CLEAR_TOP.
	 */
	private void confirmBought() {
		try {
			myAlertDialog = new AlertDialog.Builder(WishEdit.this).create();
		  	myAlertDialog.setIcon(R.drawable.dialog);
		  	myAlertDialog.setTitle("Confirm Bought");
		  	myAlertDialog.setMessage("Add this item to your main list and delete from wish list?");
		  	myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",  new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int whichButton) {
		  			// Refreshes strName, strNote, strArtist, strCoverUrl and fltRating from the
		  			// form, and createNote below reads those fields.
		  			saveState(); //In case any changes were made
		  			DbAdapter mainDbHelper = new DbAdapter(WishEdit.this);
		  			mainDbHelper.open();
		  			int categoryValue = chcCategory.getSelectedItemPosition();
			    	Resources res = getResources();
		        	String[] categories = res.getStringArray(R.array.categories);
		        	// The category text is taken by spinner position from the same array the
		        	// spinner was built from, so position 0 maps to the first entry.
		        	String category = categories[categoryValue];
		  			// The wish-list puid and upc are carried over, so the main-list row keeps the
		  			// same identifier and barcode.
		  			mainDbHelper.createNote(strName, puid, category, fltRating, strNote, -1, upc, "", strArtist, "", "", strCoverUrl);
		  			mainDbHelper.close();
					//now delete from wishlist
	      			mDbHelper.open();
	      			mDbHelper.deleteNote(mRowId);
	      			mDbHelper.close();
			  		
			  		Intent intent = new Intent(WishEdit.this,Main.class);  
				  	intent.putExtra("WithinApp", "true");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				  	startActivity(intent);
				  	if (myAlertDialog.isShowing()) myAlertDialog.dismiss();
		     	}
		  	});
		  	myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",  new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int whichButton) {
		     	}
		  	});
		  	myAlertDialog.show();
		}
		catch (Exception e) {
			Log.i("WishEdit", e.getMessage());
		}
	}
	/**
	 * Deletes the row only after OK and then returns to the wish list with CLEAR_TOP; Cancel just
	 * closes the dialog.
	 */
	private void confirmDelete() {
		try {
			myAlertDialog = new AlertDialog.Builder(WishEdit.this).create();
		  	myAlertDialog.setIcon(R.drawable.dialog);
		  	myAlertDialog.setTitle("Confirm Delete");
		  	myAlertDialog.setMessage("Are you sure you want to delete this item from your wish list?");
		  	myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",  new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int whichButton) {
		  			mDbHelper.open();
		  			mDbHelper.deleteNote(mRowId);
		  			mDbHelper.close();
			  		Intent intent = new Intent(WishEdit.this,Wishlist.class);  
				  	intent.putExtra("WithinApp", "true");
				  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				  	startActivity(intent);
				  	if (myAlertDialog.isShowing()) {
				  		try {
				  			myAlertDialog.dismiss();
				  		} catch (Exception e) {}
				  	}
		     	}
		  	});
		  	myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",  new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int whichButton) {
		     	}
		  	});
		  	myAlertDialog.show();
		}
		catch (Exception e) {
			Log.i("WishEdit", e.getMessage());
		}
	}
    /**
     * Acts only for a stored row, that is a non-null and non-zero id: it reads the row and fills
     * the form. For a new item the delete and share buttons stay disabled. Any exception is only
     * logged, which can leave the form partly filled.
     */
    private void populateFields() {
    	try {
            if (mRowId != null && mRowId!=0){
            	TextView header = (TextView)findViewById(R.id.header);
            	header.setText("Edit Wish List Item");
            	Button deleteButton = (Button) findViewById(R.id.delete);
            	deleteButton.setEnabled(true);
                mDbHelper.open();
                Cursor note = mDbHelper.fetchNote(mRowId);
                // If the cursor holds several rows, each one overwrites the fields, so the last
                // row wins.
                if (note.moveToFirst()) {
                	do {
                		strName = note.getString(note.getColumnIndexOrThrow("name"));
	            		puid = note.getString(note.getColumnIndexOrThrow("puid"));
	            		strNote = note.getString(note.getColumnIndexOrThrow("note"));
	            		strCategory = note.getString(note.getColumnIndexOrThrow("category"));
	            		fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
	            		upc = note.getString(note.getColumnIndexOrThrow("barcode"));
	            		strArtist = note.getString(note.getColumnIndexOrThrow("artist"));
	            		strCoverUrl = note.getString(note.getColumnIndexOrThrow("text2"));
	            		// The cover column may hold the literal text "null"; mapping it to ""
	            		// makes the branch below fall back to the barcode image.
	            		if (strCoverUrl != null && strCoverUrl.equals("null"))
	        				strCoverUrl = "";
	            		
		            	// A stored cover URL takes precedence; the barcode thumbnail is tried only
		            	// when there is none.
		            	if (strCoverUrl != null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")) {
		        			showDirectCover();
		        			txtCoverUrl.setText(strCoverUrl);
		        		}
		        		else {
		        			if (upc != null && !upc.equals("") && !upc.equals("0")) 
		        				showRemoteImage(upc);
		        		}
	            		
	            		txtName.setText(strName);
	    				Resources res = getResources();
	    	        	String[] categories = res.getStringArray(R.array.categories);
	    	        	// Selects the spinner position whose text equals the stored category. With
	    	        	// no match the spinner keeps its default, and a null category throws into
	    	        	// the catch below.
	    	        	for (int i=0;i<categories.length;i++)
	    	        		if (strCategory.equals(categories[i]))
	    	        			chcCategory.setSelection(i);
	    				
	            		txtNote.setText(strNote);
	            		txtArtist.setText(strArtist);
	            		ratingbar.setRating(fltRating);
                	} while (note.moveToNext());
                }
                note.close();
                mDbHelper.close();
        	    }
        	else {
	            	Button deleteButton = (Button) findViewById(R.id.delete);
	            	deleteButton.setEnabled(false);
	            	Button shareButton = (Button) findViewById(R.id.share);
            		shareButton.setEnabled(false);
        	}
        }
    	catch (Exception e) {
            Log.i("WishEdit", "error: " + e.getMessage());
    	}
    }
    /**
     * Opens a fresh editor without an "_id" extra, so it starts as a new item; only mode is passed
     * along.
     */
    private void addAnother() {
    	Intent intent = new Intent(this,WishEdit.class);
      	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      	intent.putExtra("mode", mode);
      	startActivity(intent);
    }
    /**
     * Copies the form into the fields and writes them through WishDb: it inserts when no row id is
     * known and updates otherwise. If anything throws, it closes the helper, shows an error and
     * returns false; otherwise it returns true.
     */
    private boolean saveState() {
    	try {
    		mDbHelper.open();
			strName = txtName.getText().toString().trim();
			strNote = txtNote.getText().toString().trim();
			strArtist =txtArtist.getText().toString().trim();
			strCoverUrl = txtCoverUrl.getText().toString().trim();
			if (strArtist == null) strArtist = "";
			int categoryValue = chcCategory.getSelectedItemPosition();
	    	Resources res = getResources();
        	String[] categories = res.getStringArray(R.array.categories);
        	// The spinner position indexes the categories array, so position 0 gives the first
        	// category name.
        	strCategory = categories[categoryValue];
     
			fltRating = ratingbar.getRating();
            if (mRowId == null || mRowId==0) {
			   mDbHelper.getCount();
			   long id = mDbHelper.createNote(strName, puid, strCategory, fltRating, strNote, upc, strArtist, strCoverUrl);
			   // Only a positive id is kept, so a failed insert leaves mRowId unset and the next
			   // save tries to insert again.
			   if (id > 0) {
			       mRowId = id;
			   }
            } else {
               mDbHelper.updateNote(mRowId, strName, strCategory, fltRating, strNote, upc, strArtist, strCoverUrl);
            }
    		mDbHelper.close();
    		return true;
    	}
    	catch (Exception e) {
    		mDbHelper.close();
        	status = (TextView)findViewById(R.id.status);
        	status.setText("There was a problem saving this item");
        	return false;
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
        	// Saving the id lets onCreate resume the same row after recreation, so the next save
        	// updates that row instead of inserting a duplicate.
        	if (mRowId != null) outState.putLong("_id", mRowId);
       	} catch(Exception e) { }
    }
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
	       case 0:  //Home
    	      	Intent intent0 = new Intent(this,Main.class);
	         	intent0.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	         	intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         	startActivity(intent0); 
	           return true;
	       case 1:  //Settings
	       	    Intent intent1 = new Intent(this,Settings.class);
	       	    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       	    startActivity(intent1);
	           return true;
	       case 2:  //Exit
        	    // Exit starts Main with the mode extra set to "exit" and CLEAR_TOP, then finishes
        	    // this screen.
        	    Intent intentexit = new Intent(this,Main.class);
        	    intentexit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    intentexit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    intentexit.putExtra("mode", "exit");
        	    startActivity(intentexit);
     	   		this.finish();
	           return true;
	       }
	       return false;
	   }
	   
   @Override
    protected void onPause() {
        super.onPause();
  	  	// Dismisses any open dialog when the screen leaves the foreground; errors from a window
  	  	// that is already gone are swallowed.
  	  	if (myAlertDialog != null) {
  	  		if (myAlertDialog.isShowing()) {
  	  			try {
  	  				myAlertDialog.dismiss();
  	  			} catch (Exception e) {}
  	  		}
  	  	}
  	  	if (myProgressDialog != null) {
  	  		if (myProgressDialog.isShowing()) {
  	  			try {
  	  				myProgressDialog.dismiss();
  	  			} catch (Exception e) {}
  	  		}
  	  	}
    }
   @Override
   public void onDestroy() {
  	 // Dismisses the same dialogs again before super.onDestroy, in case they were shown after the
  	 // last pause.
  	 if (myAlertDialog != null) {
  		 if (myAlertDialog.isShowing()) {
  			 myAlertDialog.dismiss();
  		 }
  	 }
  	 if (myProgressDialog != null) {
  		 if (myProgressDialog.isShowing()) {
  			 myProgressDialog.dismiss();
  		 }
  	 }
  	 super.onDestroy();
   }
 
	   private void showRemoteImage(String upc) {	// loads the thumbnail for a barcode, hiding the view when none is available
	    	try {
				// The barcode is URI-encoded into the image path, so spaces or slashes in it
				// cannot alter the structure of the URL.
				final String MY_IMAGE_URI = "http://music-images.example/music/thumbs/" + Uri.encode(upc) + ".jpg"; 
				final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail); 
				
				BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() { 
					@Override 
					public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) { 
						// An image one pixel high or less counts as no image, just like a load
						// failure, and in both cases the view is hidden.
						if (imageInfo.getHeight() <= 1) {
							thumbnail.setVisibility(View.GONE);
						}
						else {
							thumbnail.setVisibility(View.VISIBLE);
						}
					}  
					@Override 
					public void onFailure(String id, Throwable throwable) { 
						thumbnail.setVisibility(View.GONE);
					} 
				};
				Uri uri = Uri.parse(MY_IMAGE_URI); 
				// Loading is asynchronous; the listener callbacks decide the view's visibility
				// once the request completes.
				thumbnail.setController( 
						Fresco.newDraweeControllerBuilder() 
						.setUri(uri)
						.setControllerListener(listener) 
						.build()); 
	    	} catch (Exception e) {
	    		Log.e(TAG, "error loading local image:" + e.getMessage());
	    	}
		}
	   /**
	    * Shows strCoverUrl in the thumbnail view, so strCoverUrl must be set before the call.
	    * Errors such as Uri.parse throwing on a null URL are only logged.
	    */
	   private void showDirectCover() {
	    	try {
	    		SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
	    		thumbnail.setImageURI(Uri.parse(strCoverUrl));
	    		thumbnail.setVisibility(View.VISIBLE);		    	
	    	} catch (Exception e) {
	    		Log.e(TAG, "error loading image:" + e.getMessage());
	    	}

		}
 }
