/*
 * Collects every row of the music table and of the wish list into one delimited string, then posts
 * it with a name, an email and the device id through the shared Volley queue. The Send button
 * calls startBackup, which checks the two fields and saves them in the default SharedPreferences
 * so they are filled in next time. It then builds the data with backupData and passes it to
 * sendBackup. backupData sets intCount and intCountWish, which the request parameters and the
 * success text read later, so it has to run first. Progress and results appear in the note
 * TextView; a failed field check shows an alert that onPause dismisses.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the whole collection and wish list to the backup server under a name and email address;
 * Restore lists and reads these backups back.
 */
public class Backup extends Activity {

    /**
     * The class name, used both as the Crashlytics activity tag and as the log tag.
     */
    private static final String TAG = Backup.class.getName();
    private EditText txtName;
    private EditText txtEmail;
    private TextView txtNote;
    /**
     * Holds the latest alert so that its OK handler and onPause can dismiss it.
     */
    private AlertDialog myAlertDialog = null;
    private SharedPreferences prefs;
    /**
     * Set by sendBackup and read by getParams when Volley builds the request body.
     */
    private String Android_ID = "";
    /**
     * Row counts from the last backupData call; they stay 0 until a backup is built.
     */
    private int intCount = 0;
    private int intCountWish = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        setContentView(R.layout.backup);

        RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);

        txtName = (EditText) findViewById(R.id.export_name);
        txtEmail = (EditText) findViewById(R.id.export_email);
        txtNote = (TextView) findViewById(R.id.note);

        // The "nickname" and "email" keys are read here and written back by startBackup after a
        // successful field check.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        txtName.setText(prefs.getString("nickname", ""));
        txtEmail.setText(prefs.getString("email", ""));

        Button btnExport = (Button) findViewById(R.id.export_send);
        btnExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startBackup();
            }
        });
        setListeners();
    }

    private void startBackup() {
        String mName = txtName.getText().toString();
        String mEmail = txtEmail.getText().toString();

        // The name is checked first, so when both fields are empty only the name alert appears.
        // The test is for an exact empty string, so a value of only spaces passes.
        if (mName.equals("")) {
            showAlert("Please enter a Name");
        } else if (mEmail.equals("")) {
            showAlert("Please enter an email address, so you can restore this backup later");
        } else {
            // all is ok, save nick and email
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nickname", mName);
            editor.putString("email", mEmail);
            // commit writes synchronously, so the saved name and email are on disk before the
            // tables are read.
            editor.commit();

            // Any exception thrown while the tables are read or encoded lands here and shows the
            // failure note. In that case sendBackup is never called, because its arguments are not
            // complete.
            try {
                sendBackup(mName, mEmail, backupData());
            } catch (Exception e) {
                Log.e(TAG, "problem reading the music to back up " + e.getMessage());
                txtNote.setText("Unable to back up your music");
            }
        }
    }

    private void showAlert(String message) {
        // Each call builds a new dialog and replaces the field with it.
        myAlertDialog = new AlertDialog.Builder(this).create();
        myAlertDialog.setIcon(R.drawable.dialog);
        myAlertDialog.setTitle("Backup Music");
        myAlertDialog.setMessage(message);
        myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (myAlertDialog.isShowing())
                    myAlertDialog.dismiss();
            }
        });
        myAlertDialog.show();
    }

    /**
     * The data as Restore reads it: each row's columns in table order joined by "~", rows joined
     * by "|", the wish list after the "<==================>" marker. Names and item notes are
     * URL-encoded, so they may hold those characters.
     */
    private String backupData() throws Exception {
        StringBuilder data = new StringBuilder();
        DbAdapter db = new DbAdapter(this);
        db.open();
        // getItems orders by _id, so rows are written in row-id order.
        Cursor c = db.getItems();
        // 15 is the number of columns in CREATE_MUSIC, _id through text2; column 7 is note, which
        // is encoded because the flag is true.
        intCount = appendRows(data, c, 15, true);
        c.close();
        db.close();

        // The marker is written even when both tables are empty, so an empty backup is the marker
        // alone.
        data.append("<==================>");

        WishDb wishDb = new WishDb(this);
        wishDb.open();
        Cursor cw = wishDb.getItemsAsc();
        // Only the first 11 wish-table columns are written, in name order, and only column 1 is
        // encoded.
        intCountWish = appendRows(data, cw, 11, false);
        cw.close();
        wishDb.close();
        return data.toString();
    }

    /**
     * Appends each row's first columns joined by "~", with rows joined by "|", and returns the row
     * count. For example, rows (1, "a b", x) and (2, c, y) with columns 3 become "1~a+b~x|2~c~y",
     * because URLEncoder turns a space into "+". A NULL in an unencoded column, such as an unset
     * year, is appended as the text null.
     */
    private int appendRows(StringBuilder data, Cursor c, int columns, boolean encodeNote) throws Exception {
        int rows = 0;
        if (c.moveToFirst()) {
            do {
                // The separator goes before every row except the first, so the string has no
                // trailing "|".
                if (rows > 0) data.append("|");
                for (int i = 0; i < columns; i++) {
                    String value = c.getString(i);
                    if (i == 1 || (encodeNote && i == 7)) value = URLEncoder.encode(value, "UTF-8");
                    if (i > 0) data.append("~");
                    data.append(value);
                }
                rows++;
            } while (c.moveToNext());
        }
        // An empty cursor fails moveToFirst and returns 0 without appending anything.
        return rows;
    }

    private void sendBackup(final String strNickname, final String strEmail, final String strData) {
        // This note stays until the success or error listener replaces it.
        txtNote.setText("Backing up your music...");
        try {
            // If the lookup throws, "id_not_found" is sent instead; a null result is sent as "" by
            // getParams.
            Android_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception ex) {
            Android_ID = "id_not_found";
        }

        // A POST request, so Volley form-encodes the map from getParams as the body.
        StringRequest stringreq = new StringRequest(Method.POST, "https://backup.example/music/a102/backup",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers responses on the main thread, so the view can be updated
                        // here. Any reply counts as success. For example, counts of 1 and 3 give
                        // "Backed up 1 item and 3 wish list items".
                        txtNote.setText("Backed up " + intCount + (intCount == 1 ? " item" : " items") + " and "
                                + intCountWish + (intCountWish == 1 ? " wish list item" : " wish list items"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached on a network failure or an HTTP error status; the counts are not
                        // shown.
                        Log.e(TAG, "error sending backup " + error.getMessage());
                        txtNote.setText("Unable to back up your music. Please check your connection and try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", Android_ID == null ? "" : Android_ID);
                params.put("version", Main.VERSION);
                params.put("nickname", strNickname);
                params.put("email", strEmail);
                params.put("count", Integer.toString(intCount));
                params.put("wishcount", Integer.toString(intCountWish));
                params.put("data", strData);
                return params;
            }
        };
        // The "backup" tag lets the shared queue cancel these requests by tag.
        App.getInstance().addToRequestQueue(stringreq, "backup");
    }

    private void setListeners() {
        ((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.tab1:
                    i = new Intent(Backup.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to the Main already in the back stack and finishes the
                    // screens above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    i = new Intent(Backup.this, Search.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab3:
                    i = new Intent(Backup.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(Backup.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            case 2:
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives mode=exit, and finish() also ends this screen.
                i.putExtra("mode", "exit");
                startActivity(i);
                finish();
                return true;
        }
        // Ids not handled here return false, so the framework may handle them.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog still showing when the activity is destroyed leaks its window, so it is closed
        // when the screen leaves the foreground.
        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            myAlertDialog.dismiss();
        }
    }
}
