/*
 * Edits one music collection item. It either loads an existing row from the local database or
 * starts a new item with a random puid, which can be prefilled from intent extras such as a title,
 * an online search result, a barcode or an author. The row id comes first from saved state and
 * otherwise from the intent. Barcodes come from an external scanner app or a typed field.
 * lookupBarcode queries a lookup server on a background thread and posts the reply back to the UI
 * thread through a Handler; the thread and the posted runnable share the upc and strReturn fields.
 * Saving copies the widgets into the str* fields and then creates or updates the row. adjustNew
 * then either keeps a new item's screen open with an "Add Another" button, or returns an edited
 * item to Main. Covers are shown with Fresco from a stored cover URL or from a barcode-based
 * thumbnail address. Dialogs are kept in fields so that onPause and onDestroy can dismiss them.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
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

public class ItemEdit extends Activity {
		
		/**
		 * Used as the Crashlytics "activity" key and as the tag for some of the log calls.
		 */
		private static final String TAG = ItemEdit.class.getCanonicalName();

		private FirebaseAnalytics mFirebaseAnalytics;
    	private EditText txtName;
		private EditText txtArtist;
		private EditText txtNote;
		private EditText txtYear;
		private EditText txtLoaned;
		private EditText txtBarcode;
		private EditText txtLocation;
		private EditText txtCoverUrl;
		private TextView txtStatus;
		private TextView txtStatus2;
		/**
		 * Each use opens the adapter and closes it again right away; no connection is held across
		 * methods.
		 */
		private DbAdapter mDbHelper;
		private Spinner chcCategory;
		private Spinner chcFormat;
		/**
		 * Format names in spinner order; a spinner position indexes this array, and onCreate
		 * matches the saved default format against it.
		 */
		private String[] arrFormats;
		private RatingBar ratingbar;
		private ProgressDialog myProgressDialog = null;
		/**
		 * Sent with every lookup and add request; lookupBarcode fills it and falls back to
		 * "ID_NOT_FOUND" if reading the secure setting throws.
		 */
		private String Android_ID = "";
		private TextView status;
		private LinearLayout layoutBarcode;
		
		/**
		 * Row being edited; null and 0 both mean an unsaved new item. After the first successful
		 * createNote it holds the new id, so later saves update that same row.
		 */
		private Long mRowId;
		/**
		 * Stored only when a row is created; a new item gets a random UUID, an existing item keeps
		 * the value read from its row.
		 */
		private String	puid;
		private String	strName;
		private String	strCategory;
		private String	strLoaned;
		private String	strCoverUrl;
		private String  strArtist;
		private String	strDefaultFormat;
		private String	strFormat;
		private String	strLocation;
		private String	strNote;
		private int		intYear;
		private float	fltRating;
		/**
		 * Current barcode, empty when there is none; set from extras, scan results, the typed
		 * field on focus loss, or the loaded row.
		 */
		private String	upc = "";
		/**
		 * Reply from the lookup or add server with every line followed by "\n", or "nonetwork"
		 * after an IOException; written by the background threads and read in the runnables they
		 * post.
		 */
		private String	strReturn = "";
        private Bitmap 	bm  = null;
        private AlertDialog myAlertDialog = null;
        /**
         * True only when onCreate found no row id; it enables the duplicate check after scans and
         * picks the stay-on-screen branch of adjustNew.
         */
        private boolean bNew = false;
        /**
         * Set to "search" when the intent carries a name or barcode, and handed on to the next
         * screen by addAnother.
         */
        private String mode = "";
        
        private ImageButton btnBarcodeBulk;
		
        
    /**
     * Order matters here. The row id is resolved first, the extras prefill only new or unloaded
     * items, and both spinner adapters are set before populateFields, which selects positions on
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mDbHelper = new DbAdapter(this);
	    getWindow().setFormat(PixelFormat.RGBA_8888);        
	    Fabric.with(this, new Crashlytics());
	    Fabric.with(this, new Answers());
	    Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		  
	    setContentView(R.layout.item_edit);
	    App.getTheme(this,(RelativeLayout)findViewById(R.id.baselayout));
	       
	    arrFormats = getResources().getStringArray(R.array.formats);
	    
	    txtStatus = (TextView)findViewById(R.id.status);
	    txtStatus2 = (TextView)findViewById(R.id.status2);	    
	    txtName = (EditText)findViewById(R.id.name);
	    txtNote = (EditText)findViewById(R.id.note);
	    txtYear = (EditText)findViewById(R.id.year);
	    txtLoaned = (EditText)findViewById(R.id.loaned);
	    txtArtist = (EditText)findViewById(R.id.artist);
	    txtLocation = (EditText)findViewById(R.id.location);
	    txtCoverUrl = (EditText) findViewById(R.id.cover_url);
	    ratingbar = (RatingBar)findViewById(R.id.ratingbar);
	    Button btnConfirm = (Button)findViewById(R.id.confirm);
	    Button btnConfirm2 = (Button)findViewById(R.id.confirm2);
	    Button btnDelete = (Button)findViewById(R.id.delete);
	    Button btnHome = (Button)findViewById(R.id.home);
	    ImageButton btnBarcode = (ImageButton)findViewById(R.id.barcode);
	    ImageButton btnKeypad = (ImageButton)findViewById(R.id.keypad);
	    ImageButton btnCamera2 = (ImageButton)findViewById(R.id.camera2);
	    layoutBarcode = (LinearLayout)findViewById(R.id.layout_barcode);
	    txtBarcode = (EditText)findViewById(R.id.txt_barcode);
	    btnBarcodeBulk = (ImageButton)findViewById(R.id.barcode_bulk);

	    
	    // Bundle.getLong yields 0 for a missing key; a restored unsaved item therefore gets 0,
	    // which the next check treats like null.
	    mRowId = (savedInstanceState == null) ? null :
	            (Long) savedInstanceState.getLong("_id");
	    
	    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		this.strDefaultFormat = myPrefs.getString("format","");
		   
		
		// Intent extras are read only when no saved row id exists. An unsaved new item is rebuilt
		// from its intent after recreation and gets a fresh puid.
		if (mRowId==null || mRowId==0){
            Bundle extras = getIntent().getExtras();
            // getLong returns 0 when the intent has no "_id", and that value is then treated as a
            // new item.
            mRowId = extras != null ? extras.getLong("_id")
                                    : null;
            if (mRowId!=null && mRowId!=0){
            	// we have a row to load up
            	btnBarcodeBulk.setVisibility(View.INVISIBLE);
            }else{
            	// new item. show top option top add new barcode
		        bNew = true;
		        // New items get a random puid here; this branch runs again on each recreation of
		        // an unsaved item.
		        puid = UUID.randomUUID().toString();
            	btnBarcodeBulk.setVisibility(View.VISIBLE);
            }
		    
	        if (extras != null) {
	        	if(extras.getString("name")!=null){
	        		txtName.setText(extras.getString("name"));
	        		mode = "search";
	        	}

	        	if (extras.getString("onlineSearch")!=null){
	        		try {
	        			// get record info from online search result
	        			String[] resultArray = extras.getString("onlineSearch").split("\\|~\\|");
	        			txtName.setText(resultArray[0]);
	        			this.strCoverUrl = resultArray[1];
	        			txtCoverUrl.setText(this.strCoverUrl);
	        			if(resultArray.length==4) {
	        				upc = resultArray[3];
	        				txtBarcode.setText(resultArray[3]);
	        			}
	        			// showDirectCover reads strCoverUrl, so it has to run after the assignment
	        			// above.
	        			showDirectCover();
	        		} catch (Exception e) {
	        			Log.e(TAG, "problem parsing movie info from onlineSearch: " + e.getMessage());
					}
		        }
	        	// A non-empty barcode from the caller starts the thumbnail load and checks whether
	        	// that barcode is already stored.
	        	if(extras.getString("upc")!=null && !extras.getString("upc").equals("")){
	        		mode = "search";
	        		upc = extras.getString("upc");
	        		txtBarcode.setText(upc);
	        		showRemoteImage(upc);
	        		mDbHelper.open();
	        		// The cursor's first column is a count; any row with a count above 0 only sets
	        		// the duplicate warning, and saving still goes ahead.
	        		Cursor dbCount = mDbHelper.getCountBarcode(upc);
        	        if (dbCount.moveToFirst()) {
        	        	do {
        	        		int intCount = dbCount.getInt(0);
        	        		if (intCount > 0) {
        	        			txtStatus.setText("This item is already in your collection\nSaving will add a duplicate");
        	        		}
        	        	} while (dbCount.moveToNext());
        	        }
        	        dbCount.close();
	        		mDbHelper.close();
	        	}
	        	// The "author" extra fills the artist field.
	        	if (extras.getString("author")!=null){
	        		txtArtist.setText(extras.getString("author"));
	        	}
	        }
        }
	    
	    chcCategory = (Spinner)findViewById(R.id.category);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    chcCategory.setAdapter(adapter);

	    chcFormat = (Spinner)findViewById(R.id.format);
	    ArrayAdapter<CharSequence> formatAdapter = ArrayAdapter.createFromResource(this, R.array.formats, android.R.layout.simple_spinner_item);
	    formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    chcFormat.setAdapter(formatAdapter);
	    // Preselects the format that equals the "format" preference; with no match the spinner
	    // keeps its first entry. populateFields may replace this choice for an existing row.
	    for (int i = 0; i < arrFormats.length; i++) {
	    	if (strDefaultFormat.equals(arrFormats[i])) {
	    		chcFormat.setSelection(i);
	    	}
	    }
	    // Needs both spinner adapters in place, since it maps stored category and format strings
	    // to spinner positions.
	    populateFields();
	    
	    btnCamera2.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// The camera button only shows the upgrade dialog.
	    		showUpgrade();
	    	}
	    });
	    
	    btnBarcodeBulk.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// open bulk UPC add activity
	    		Intent newIntent = new Intent(ItemEdit.this, Bulk.class);
                startActivity(newIntent);
	    	}
	    });
	    
	    // Starts the external scanner; its answer returns through onActivityResult under
	    // IntentIntegrator.REQUEST_CODE.
	    btnBarcode.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		try {
	    			IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this);
	    			integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
	    			integrator.initiateScan();
	    		}
	    		catch (Exception e) {
	    			status = (TextView)findViewById(R.id.status);
	    			status.setText("There was a problem initiating the barcode scan");
	    		}
	    	}
	    });
	    
	    btnKeypad.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// Toggles the manual barcode row. When it is shown, the field gets focus and the
	    		// soft keyboard is requested.
	    		if (layoutBarcode.getVisibility() == View.GONE) {
	    			layoutBarcode.setVisibility(View.VISIBLE);
	    			txtBarcode.requestFocus();
			    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    	imm.showSoftInput(txtBarcode,InputMethodManager.SHOW_IMPLICIT);
	    		}else{
			    	layoutBarcode.setVisibility(View.GONE);
	    		}
			}
	    });
	    
	    // Leaving the barcode field copies its trimmed text into upc and runs a lookup;
	    // lookupBarcode does nothing for 4 characters or fewer.
	    txtBarcode.setOnFocusChangeListener(new OnFocusChangeListener() {
	    	public void onFocusChange(View v, boolean hasFocus) {
	    		if (hasFocus) {
	    		}else{
	    			upc=txtBarcode.getText().toString().trim();
	    			lookupBarcode();
	    		}
	       }
	    });
	    
	    // Both confirm buttons run the same save-then-adjust sequence; this catch also covers
	    // exceptions thrown by adjustNew.
	    btnConfirm.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		try {
	    			saveState();
	    			adjustNew();
	    		}
	    		catch (Exception e) {
	    			status = (TextView)findViewById(R.id.status);
	    			status.setText("There was a problem saving this music");
	    		}
	    	}
	    });
	    
	    btnConfirm2.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		try {
	    			saveState();
	    			adjustNew();
	    		}
	    		catch (Exception e) {
	    			status = (TextView)findViewById(R.id.status);
	    			status.setText("There was a problem saving this music");
	    		}
	    	}
	    });
	    
	    // For a new item populateFields disables this button until a save, after which adjustNew
	    // rebinds it to addAnother.
	    btnDelete.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
		    	confirmDelete();
	    	}
	    });

	    btnHome.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// CLEAR_TOP brings an existing Main instance back to the top instead of stacking a
	    		// new one.
	    		Intent newIntent = new Intent(ItemEdit.this, Main.class);
	    		newIntent.putExtra("WithinApp", "true");
	    		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(newIntent);
	            
	    	}
	    });
	    
    }
    
    /**
     * Builds a new dialog on each call and stores it in myAlertDialog so onPause and onDestroy can
     * dismiss it. The positive "No Thanks" button only dismisses; the negative "More Info" button
     * opens the store listing.
     */
    private void showUpgrade() {
    	this.myAlertDialog = new AlertDialog.Builder(this).create();
		this.myAlertDialog.setIcon(R.drawable.dialog);
        this.myAlertDialog.setTitle("Not Available in Free Version");
        this.myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\n" +
        		"Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n" +
        		"Note: If you buy the full version, you don't need to re-enter your music data. " +
        		"Just backup your music data from the free version under Tools and restore them " +
        		"in the paid version.");
        this.myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
	    		if(myAlertDialog.isShowing()){
	    			myAlertDialog.dismiss();
	       		}
            }});
        this.myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
    			Intent goPaid = new Intent(Intent.ACTION_VIEW);
				goPaid.setData(Uri.parse("market://details?id=com.syviza.music"));
				startActivity(goPaid);
            }});
        this.myAlertDialog.show();
    }
    
    private void sendEmail() {
    	String strBody = "\n" + txtName.getText().toString().trim();
    	fltRating = ratingbar.getRating();
    	if (fltRating > 0.0) {
    		if (fltRating == 1.0) {
    			strBody = strBody + "\n" + fltRating + " star";
    		} else {
    			strBody = strBody + "\n" + fltRating + " stars"; 
    		}
    	}
        strNote = txtNote.getText().toString().trim();
        if (!strNote.equals("")) {
        	strBody = strBody + "\n\n" + strNote + "\n";
        }
    	
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Movie Review");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBody);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    
    /**
     * Runs only when upc is longer than 4 characters. It shows a progress dialog and reads the
     * device id. A background thread then GETs the barcode endpoint with the device id, app
     * version, URL-encoded nickname and code, and stores the reply in strReturn. Finally it posts
     * a runnable that fills the form. The thumbnail load starts at the same time, without waiting
     * for the reply.
     */
    private void lookupBarcode() {
    	if (upc.length() > 4){
			myProgressDialog = new ProgressDialog(ItemEdit.this);
			myProgressDialog.setIcon(R.drawable.barcode);
			myProgressDialog.setTitle("Looking up barcode");
			myProgressDialog.setMessage("Contacting Music Server...");
			myProgressDialog.show();
			txtBarcode.setText(upc);
			try{
				this.Android_ID = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID); 
			} catch (Exception eNoID) {this.Android_ID = "ID_NOT_FOUND";}
			
			// The Handler binds to the calling thread's looper. The callers are click, focus and
			// activity-result callbacks on the main thread, so the posted runnables can touch
			// views.
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
		          public void run() { 
		        	  TextView msg;
		        	  
		        	  if(myProgressDialog!=null && myProgressDialog.isShowing()){
		        		try{myProgressDialog.dismiss();}catch(Exception e){}
		        	  }
		        	  
		        	  msg = (TextView) findViewById(R.id.msg_barcode);
		        	  ((LinearLayout)findViewById(R.id.layout_msg_barcode)).setVisibility(View.VISIBLE);
		        	  // Each reply line ends in "\n"; trimming lets a one-line reply such as
		        	  // "notfound\n" match exactly.
		        	  strReturn = strReturn.trim();
		        	  // Reply cases: "notfound" offers to add the barcode, "nonetwork" reports a
		        	  // connection problem, the literal "null" means no music, and anything else
		        	  // is data.
		        	  if (strReturn.equals("notfound")) { // not found on server
		        		  msg.setText("Barcode not found");
		        		  
		        		  // Reveals the add button so the user can submit the typed title for this
		        		  // barcode to the server.
		        		  Button btnAdd = (Button)findViewById(R.id.barcode_add);
		  		    	  ((LinearLayout)findViewById(R.id.layout_barcode_add)).setVisibility(View.VISIBLE);
		  		    	  btnAdd.setVisibility(View.VISIBLE);

		        		  btnAdd.setOnClickListener(new OnClickListener() {
		  			    	public void onClick(View v) {
		  			    		txtName = (EditText)findViewById(R.id.name);
		  			    		strName = txtName.getText().toString().trim();
		  			    		// An empty title shows the alert and sends nothing.
		  			    		if (strName.equals("")) {
		  			    			showAlert();
		  			    		}
		  		            	else{
			  			    		// Reuses the progress dialog created for the lookup.
			  			    		myProgressDialog.setIcon(R.drawable.barcode);
				        			myProgressDialog.setTitle("Adding barcode");
				        			myProgressDialog.setMessage("Contacting Movie Server...");
				        			try{myProgressDialog.show();}catch(Exception e){}
				        			final Handler uiThreadCallback = new Handler();
				        			final Runnable runInUIThread = new Runnable() {
				        		          public void run() { 
				        		        	  if(myProgressDialog.isShowing()){
				        		        		  myProgressDialog.dismiss();
				        		        	  }
				        		        	  TextView msg = (TextView) findViewById(R.id.msg_barcode);
				        		        	  Button btnAdd = (Button)findViewById(R.id.barcode_add);
				        		        	  LinearLayout layout = (LinearLayout)findViewById(R.id.layout_barcode_add);
				        		        	  // On "nonetwork" the add controls stay visible so
				        		        	  // the user can try again; any other outcome shows
				        		        	  // "Barcode added" and hides them.
				        		        	  if (strReturn.equals("nonetwork")) { // the barcode can be added again
				        		        		  msg.setText("Unable to connect to server");
				        		        		  return;
				        		        	  }
				        		        	  msg.setText("Barcode added");
				        		        	  layout.setVisibility(View.GONE);
				        		        	  btnAdd.setVisibility(View.GONE);
				        		        	  
				        		         }
				        		      };
				        			Thread addThread = new Thread() {
				        				public void run() {
				        				    try {
				        				    	String strCbqUserName;
				        				    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				        				    	strCbqUserName = myPrefs.getString("nickname", "");
				        				    	try{
				        				    		strCbqUserName = URLEncoder.encode(strCbqUserName, "UTF-8");
				        				    		// strName now holds the encoded title; saveState
				        				    		// reads the title again from txtName, so the saved
				        				    		// name is not encoded.
				        				    		strName = URLEncoder.encode(strName, "UTF-8");
				        				    	}catch(Exception ee){
				        				    		Log.e("ItemEdit","decoding error"+strCbqUserName+" "+strName);
				        				    	}
				        				    	
				        				        // The add request carries the device id, version,
				        				        // nickname, barcode and encoded title as query
				        				        // parameters.
				        				        URL ServerURL = new URL("http://music-lookup.example/music/a102/addBarcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + strCbqUserName + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&item=" + strName + "&source=android"); 
				        				        try (BufferedReader in = new BufferedReader(new InputStreamReader(ServerURL.openStream()),8192)) { 
				        				        	String inputLine; 
				        				        	strReturn = "";
				        				        	while ((inputLine = in.readLine()) != null) { 
				        				        		strReturn += inputLine + "\n"; 
				        				        	} 
				        				        } 
				        				      } catch (MalformedURLException me) { 
				        				    	  Log.i("ItemEdit", "malformedexception=" + me.getMessage());
				        				      } catch (IOException ioe) { 
				        				    	  Log.i("ItemEdit", "ioexception=" + ioe.getMessage());
				        				    	  // An IOException, which covers connection failures,
				        				    	  // maps to "nonetwork"; other exceptions leave
				        				    	  // strReturn unchanged.
				        				    	  strReturn = "nonetwork";
				        				      } catch (Exception er) { 
				        				      } 
				        				      // Posted whatever the outcome, so the progress
				        				      // dialog is always dismissed on the UI thread.
				        				      uiThreadCallback.post(runInUIThread);
				        				}
				        			};
				        			addThread.start();
		  		            	}
		  			    	}
		  			    });
		        		  
		        	  } else if (strReturn.equals("nonetwork")) { // server could not be reached
		        		  msg.setText("Unable to connect to server");
		        	  } else if (strReturn==null || strReturn.equals("null")) {
		        		  msg.setText("Music not found");
		        	  } else {
		        		  msg.setText("Music found");
		        		  
		        		  txtName = (EditText)findViewById(R.id.name);
				   	      txtArtist = (EditText)findViewById(R.id.artist);
		        		  // A multi-line reply holds the title, then the artist, then a numeric
		        		  // category position. For example "Abbey Road\nThe Beatles\n3" fills name
		        		  // and artist and selects category position 3. A one-line reply has no
		        		  // "\n" after trimming and fills only the name. A non-numeric third line
		        		  // is ignored.
		        		  if(strReturn.indexOf("\n")>0){
		        			  String[] arrResults = strReturn.split("\n");
		        			  chcCategory = (Spinner) findViewById(R.id.category);
		        			  if(arrResults!=null){
		        				  if(arrResults.length>1){
		        					  if(arrResults[0]!=null) txtName.setText(arrResults[0]);
		        					  if(arrResults[1]!=null) txtArtist.setText(arrResults[1]);
		        				  }else{
		        					  txtName.setText(strReturn);
		        				  }
		        				  if(arrResults.length>2){
		        					  try{
		        						  int intSelect = Integer.parseInt(arrResults[2].trim());
		        						  chcCategory.setSelection(intSelect);
		        					  }catch(NumberFormatException e){}
		        				  }
		        			  }else{
		        				  txtName.setText(strReturn);
		        			  }
		        		  }else{
		        			  txtName.setText(strReturn);
		        		  }
		        	  }  
		         }
		      };
			// Same request pattern as the add thread, but against the barcode lookup endpoint; the
			// reply is handled by the runnable above.
			Thread lookupThread = new Thread() {
				public void run() {
				    try {
				    	String strCbqUserName;
				    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				    	strCbqUserName = myPrefs.getString("nickname", "");
				    	try{
				    		strCbqUserName = URLEncoder.encode(strCbqUserName, "UTF-8");
			    		}catch(Exception ee){
			    			Log.e("ItemEdit","encoding error"+strCbqUserName);
			    		}
				        URL ServerURL = new URL("http://music-lookup.example/music/a102/barcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + strCbqUserName + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&source=android"); 
				        try (BufferedReader in = new BufferedReader(new InputStreamReader(ServerURL.openStream()),8192)) { 
				        	String inputLine; 
				        	strReturn = "";
				        	while ((inputLine = in.readLine()) != null) { 
				        		strReturn += inputLine + "\n"; 
				        	} 
				        } 
				      } catch (MalformedURLException me) { 
				    	  Log.i(TAG, "malformedexception=" + me.getMessage());
				      } catch (IOException ioe) { 
				    	  Log.i("ItemEdit", "ioexception=" + ioe.getMessage());
				    	  strReturn = "nonetwork";
				      } catch (Exception er) { 
				      } 
			      // Posted on every outcome so the progress dialog is closed and a message is
			      // shown.
			      uiThreadCallback.post(runInUIThread);
				}
			};
			lookupThread.start();
			// The thumbnail load starts right away, in parallel with the server lookup.
			showRemoteImage(upc);
    	}
	 }
	
    /**
     * For a new item the screen stays open for further saves. The status colour alternates between
     * green and blue so a repeated save visibly changes, and the Delete button becomes "Add
     * Another". An existing item returns RESULT_OK, finishes, and brings Main to the top without
     * animation.
     */
    private void adjustNew() {
    	if (this.bNew) {
    		// If the colour is green now, switch to blue, otherwise to green, so each save flips
    		// the colour.
    		if (txtStatus.getCurrentTextColor()==getResources().getColor(R.color.green)) {
				txtStatus.setTextColor(getResources().getColor(R.color.blue));
    			txtStatus2.setTextColor(getResources().getColor(R.color.blue));
    		} else {
    			txtStatus.setTextColor(getResources().getColor(R.color.green));
    			txtStatus2.setTextColor(getResources().getColor(R.color.green));
    		}
			txtStatus.setText("Your item has been saved");
    		txtStatus2.setText("Your item has been saved");
    		Button btnDelete = (Button)findViewById(R.id.delete);
    		btnDelete.setEnabled(true);
    		btnDelete.setText("Add Another");
    		btnDelete.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				addAnother();
    			}
    		});
	    }else{
	    	setResult(RESULT_OK);
	    	finish();
	        Intent newIntent = new Intent(this, Main.class);
	    	newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(newIntent);
    	}
    }
    
	/**
	 * Cancelled scans are ignored. A result sets upc to the scanned contents, checks for a
	 * duplicate only for new items, and then looks the barcode up.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// result of the barcode scan
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_CANCELED) {}
			else {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanResult != null) {
					upc = scanResult.getContents();
					if (this.bNew) {
		        		mDbHelper.open();
	        			// Same duplicate count check as in onCreate; a match only sets the warning
	        			// text.
	        			Cursor dbCount = mDbHelper.getCountBarcode(upc);
	        	        if (dbCount.moveToFirst()) {
	        	        	do {
	        	        		int intCount = dbCount.getInt(0);
	        	        		if (intCount > 0) {
	        	        			txtStatus.setText("This item is already in your collection\nSaving will add a duplicate");
	        	        		}
	        	        	} while (dbCount.moveToNext());
	        	        }
	        	        dbCount.close();
		        		mDbHelper.close();
	     		    }
		   			lookupBarcode();
				}
			}
		}
	}
	
	private void showThumbnail() {
		if(! this.upc.equals("")) {
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
		          public void run() { 
		        	  try {
		        		  ImageView img;
		        		  img = (ImageView)findViewById(R.id.thumbnail);
		        		  img.setVisibility(View.VISIBLE);
		        		  img.setImageBitmap(ItemEdit.this.bm);
		        	  }catch(Exception e){}
		          }
		      };
		    Thread BMThread = new Thread() {
				public void run() {
					InputStream is = null;
					try { 
						URLConnection conn = new URL("http://cover-thumbs.example/music/thumbs/" + ItemEdit.this.upc + ".jpg").openConnection();
						conn.connect();
						is = conn.getInputStream(); 
						BufferedInputStream bis = new BufferedInputStream(is,8196); 
				        ItemEdit.this.bm = BitmapFactory.decodeStream(bis);
				        bis.close();
						is.close();
					} catch (MalformedURLException e) {
						Log.e(TAG, "malformedexception=" + e.getMessage());
					} catch (IOException e) {

					} catch (Exception e) {
						Log.e(TAG, "ioexception=" + e.getMessage());
					}
					uiThreadCallback.post(runInUIThread);
				} 
			};
			BMThread.start();
		}
	}
	
	/**
	 * Shown when an add is attempted with an empty title; it is kept in myAlertDialog for
	 * dismissal on pause.
	 */
	private void showAlert() {
        try{
        	this.myAlertDialog = new AlertDialog.Builder(this).create();
        	this.myAlertDialog.setIcon(R.drawable.dialog);
        	this.myAlertDialog.setTitle("Music Collection");
        	this.myAlertDialog.setMessage("Please enter a title");
        	this.myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
        			if(myAlertDialog.isShowing()) try{myAlertDialog.dismiss();}catch(Exception e){}
                }});
        	this.myAlertDialog.show();
        }catch(Exception ex){
        	Log.i("ItemEdit", ex.getMessage());
        }
    }
	
	/**
	 * OK deletes the row with id mRowId and returns to Main with CLEAR_TOP; Cancel has an empty
	 * handler, so the dialog just closes. Any exception while building the dialog is logged.
	 */
	private void confirmDelete() {
        try{
        	this.myAlertDialog = new AlertDialog.Builder(this).create();
        	this.myAlertDialog.setIcon(R.drawable.dialog);
        	this.myAlertDialog.setTitle("Confirm Delete");
        	this.myAlertDialog.setMessage("Are you sure you want to delete this item?");
        	this.myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    mDbHelper.open();
                	mDbHelper.deleteNote(mRowId);
                    mDbHelper.close();
                    Intent newIntent = new Intent(ItemEdit.this, Main.class);
                    newIntent.putExtra("WithinApp", "true");
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newIntent);
        			if(myAlertDialog.isShowing()) try{myAlertDialog.dismiss();}catch(Exception e){}
                }});
        	
        	this.myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                }});
        	this.myAlertDialog.show();
        }catch(Exception ex){
        	Log.i("ItemEdit", ex.getMessage());
        }
    }

	/**
	 * With a row id, reads every column of the row into the fields and widgets and enables Delete.
	 * Without one it only disables Delete. Any exception is logged and leaves the form partly
	 * filled.
	 */
	private void populateFields() {
		try{
			if (mRowId!=null && mRowId!=0) {
				TextView txtHeader = (TextView)findViewById(R.id.header);
				txtHeader.setText("Edit Music");
				Button btnDelete = (Button)findViewById(R.id.delete);
				btnDelete.setEnabled(true);
				mDbHelper.open();
				Cursor note = mDbHelper.fetchNote(mRowId);
				if (note.moveToFirst()) {
				do {
					strName = note.getString(note.getColumnIndexOrThrow("name"));
					puid = note.getString(note.getColumnIndexOrThrow("puid"));
					strNote = note.getString(note.getColumnIndexOrThrow("note"));
					intYear = note.getInt(note.getColumnIndexOrThrow("year"));
					strCategory = note.getString(note.getColumnIndexOrThrow("category"));
					fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
					upc = note.getString(note.getColumnIndexOrThrow("barcode"));
					strLoaned = note.getString(note.getColumnIndexOrThrow("loaned"));
					strArtist = note.getString(note.getColumnIndexOrThrow("artist"));
					strFormat = note.getString(note.getColumnIndexOrThrow("format"));
					// Location is stored in column "text1" and the cover URL in "text2".
					strLocation = note.getString(note.getColumnIndexOrThrow("text1"));
					strCoverUrl = note.getString(note.getColumnIndexOrThrow("text2"));

					// A stored cover URL takes priority over the barcode thumbnail; "" and the
					// string "null" both count as no URL.
					if (strCoverUrl!=null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")) {
						// URL trumps barcode
						showDirectCover();
						txtCoverUrl.setText(strCoverUrl);
					}else if (upc!=null && !upc.equals("")) {
						showRemoteImage(upc);
					}
					
					if (upc!=null && !upc.equals("")) {
						
						txtBarcode.setText(upc);
						
					}
					
					txtName.setText(strName);

					// Category and format are stored as display strings and mapped back to spinner
					// positions by matching the resource arrays; with no match the current
					// selection stays.
					String[] arrCategories = getResources().getStringArray(R.array.categories);  
			        for(int i = 0; i < arrCategories.length; i++) {
			        	if(strCategory.equals(arrCategories[i])) {
			        		chcCategory.setSelection(i);
			        	}
			        }
			        
			        if (strFormat!=null) {
				        String[] arrFormats = getResources().getStringArray(R.array.formats);
				        for(int i = 0; i < arrFormats.length; i++) {
				        	if(strFormat.equals(arrFormats[i])) {
				        		chcFormat.setSelection(i);
				        	}
				        }
			        }
			        
					txtNote.setText(strNote);
					txtLoaned.setText(strLoaned);
					txtArtist.setText(strArtist);
					txtLocation.setText(strLocation);

					// A year of 0 or less shows as empty; saveState stores -1 for an unparseable
					// year, so an empty year stays empty after saving.
					if (intYear<=0) {
						txtYear.setText("");
					} else {
						txtYear.setText(Integer.toString(intYear));
					}
					ratingbar.setRating(fltRating);
				} while (note.moveToNext());
				}
				note.close();
				mDbHelper.close();
				
				
				
			} else {
				Button btnDelete = (Button)findViewById(R.id.delete);
				btnDelete.setEnabled(false);
			}
		}catch(Exception e){
			Log.i("ItemEdit", e.getMessage());
		}
	}
    
    /**
     * Opens a fresh ItemEdit with no "_id", so it starts as a new item; only mode is passed on,
     * and this activity is not finished.
     */
    private void addAnother() {
    	Intent myIntent = new Intent(this, ItemEdit.class);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	myIntent.putExtra("mode", mode);
    	startActivity(myIntent);
    }

	/**
	 * Copies the widgets into the fields. Category and format are read by spinner position from
	 * the resource arrays. The row is updated if it exists, otherwise created, and a positive new
	 * id is kept so later saves update it. Errors show in the status text.
	 */
	private void saveState() {
		try{
			mDbHelper.open();
			strName = txtName.getText().toString().trim();
			strNote = txtNote.getText().toString().trim();
			strLoaned = txtLoaned.getText().toString().trim();
			strArtist = txtArtist.getText().toString().trim();
			strLocation = txtLocation.getText().toString().trim();
			strCoverUrl = txtCoverUrl.getText().toString().trim();

			try{
				// Empty or non-numeric text throws NumberFormatException and stores -1.
				intYear = Integer.parseInt(txtYear.getText().toString());
			}catch(Exception ey){
				// year is not a number
				intYear = -1;
			}

			int intItem = chcCategory.getSelectedItemPosition();
			strCategory = getResources().getStringArray(R.array.categories)[intItem];
			intItem = chcFormat.getSelectedItemPosition();
			strFormat = getResources().getStringArray(R.array.formats)[intItem];
			fltRating = ratingbar.getRating();
			
			// The barcode saved is the upc field; typed barcode text reaches upc only when the
			// barcode field loses focus.
			if (mRowId!=null && mRowId!=0) {
				mDbHelper.updateNote(mRowId, strName, strCategory, fltRating, strNote, intYear, upc, strLoaned, strArtist, strFormat, strLocation, strCoverUrl);
			} else {
				// puid is passed only on create; updates keep the stored value.
				long id = mDbHelper.createNote(strName, puid, strCategory, fltRating, strNote, intYear, upc, strLoaned, strArtist, strFormat, strLocation, strCoverUrl);
				if (id > 0) {
					mRowId = id;
				}
			}
			mDbHelper.close();
		}catch (Exception ee){
			status = (TextView)findViewById(R.id.status);
			status.setText("There was a problem saving this music");
		}
	}
 
    /**
     * Only a non-null row id is stored, so a recreated unsaved item is rebuilt from its intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	try{
    		if (mRowId != null){
                outState.putLong("_id", mRowId);
            }
    	}catch(Exception ex){
    		Log.i("ItemEdit", ex.getMessage());
    	}
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
    	menu.add(0, 0, 0, "Home");
    	menu.add(0, 1, 0, "Settings");
    	menu.add(0, 2, 0, "Exit");
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case 0:
			    Intent newHomeIntent = new Intent(this, Main.class);
			    newHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    newHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(newHomeIntent);
			    return true;  
			case 1:
				Intent newSettingsIntent = new Intent(this, Settings.class);
				newSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(newSettingsIntent);
			    return true;
			case 2:
				Intent newExitIntent = new Intent(this, Main.class);
				newExitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				newExitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Main receives mode "exit", and this activity finishes as well.
				newExitIntent.putExtra("mode", "exit");
				startActivity(newExitIntent);
				this.finish();
			    return true;	    
        }
        return false;
    }
    
    /**
     * Dismisses any dialog that is still showing when the activity pauses; the posted runnables
     * check isShowing before dismissing again.
     */
    @Override
    protected void onPause(){
    	super.onPause();
    	if (this.myAlertDialog != null) {
    		if(this.myAlertDialog.isShowing()) try{this.myAlertDialog.dismiss();}catch(Exception e){}
    	}
    	if (this.myProgressDialog != null) {
    		if(this.myProgressDialog.isShowing()) try{this.myProgressDialog.dismiss();}catch(Exception e){}
    	}
    }
    
    @Override
    public void onDestroy(){
    	if (this.myAlertDialog != null) {
    		if(this.myAlertDialog.isShowing()) try{this.myAlertDialog.dismiss();}catch(Exception e){}
    	}
    	if (this.myProgressDialog != null) {
    		if(this.myProgressDialog.isShowing()) try{this.myProgressDialog.dismiss();}catch(Exception e){}
    	}
    	super.onDestroy();
    }
    
    /**
     * Loads the barcode's thumbnail with Fresco. Failures hide the view; exceptions thrown while
     * building the controller are logged.
     */
    private void showRemoteImage(String barcode){
    	try{
    		String imageUrl = "http://cover-thumbs.example/music/thumbs/" + barcode + ".jpg";
        	final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
            ControllerListener listener1 = new BaseControllerListener<ImageInfo>() {
                @Override public void onFinalImageSet(String id,@Nullable ImageInfo imageInfo,@Nullable Animatable anim){
                    // An image 1 pixel tall or less is treated as having no cover and hides the
                    // view.
                    if (imageInfo.getHeight() <= 1) {
                    	thumbnail.setVisibility(View.GONE);
                    }else{
                    	thumbnail.setVisibility(View.VISIBLE);
                    }
                }
                @Override public void onFailure(String id, Throwable throwable) {
                	thumbnail.setVisibility(View.GONE);
                }
            };
            Uri uri = Uri.parse(imageUrl);
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setControllerListener(listener1).build();
            thumbnail.setController(controller);
        } catch (Exception ioe) {
        	Log.e(TAG,"error loading local image:"+ioe.getMessage());
        }
	}
    
    /**
     * Shows strCoverUrl directly in the thumbnail view, so callers must set that field first.
     */
    private void showDirectCover(){
        try{
			SimpleDraweeView img;
			img = (SimpleDraweeView) findViewById(R.id.thumbnail);
			img.setImageURI(Uri.parse(this.strCoverUrl));
			img.setVisibility(View.VISIBLE);
        } catch (Exception ioe) {
           Log.e(TAG,"error loading image:"+ioe.getMessage());
        }
    }
}
