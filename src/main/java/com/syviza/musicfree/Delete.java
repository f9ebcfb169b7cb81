/*
 * Lets the user bulk-delete rows from two stores, My Music through DbAdapter and the Wish List
 * through WishDb, by ticking checkboxes. showItems reads every row of each store into a checkbox
 * whose id is the row id, whose text is the title and whose tag is the third column, and adds it
 * to one of two layouts. A delete button copies the ticked boxes into the shared parallel lists
 * and intDeleteCount. The confirm dialog then deletes each collected id on OK and rebuilds both
 * lists through showItems, while Cancel only empties the shared lists. The tab views and the
 * options menu move to other screens.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Delete extends Activity {
	
	private static final String TAG = Delete.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Parallel lists filled in step by a delete click: index i in arrNames, arrIds and arrPuids
	 * holds the text, id and tag of the same ticked checkbox. They are cleared at the start of
	 * each click and again after OK or Cancel, so they hold only the selection shown in the
	 * current dialog.
	 */
	ArrayList<String> arrNames;	
	ArrayList<Integer> arrIds;
	ArrayList<String> arrPuids;
	
    LinearLayout layout;
    LinearLayout layoutWish;

	/**
	 * Running row counts for the two lists. showItems only adds to them, so each must be reset to
	 * 0 before it runs again; otherwise 10 rows read twice would show 20 in the status text.
	 */
	int intCount = 0;
	int intCountWish = 0;
	
	private DbAdapter mDbHelper;
	private WishDb mWishDb;
	
	/**
	 * Kept as a field so the OK handler can dismiss it and onPause and onDestroy can close it if
	 * it is still showing.
	 */
	private AlertDialog myAlertDialog = null;
	
	/**
	 * Number of ticked boxes gathered by the latest delete click; it equals the size of arrIds and
	 * is shown in the dialog and in the result toast.
	 */
	int intDeleteCount = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new com.crashlytics.android.answers.Answers());
		Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.delete);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, rl);
        View v = findViewById(R.id.divider);
        v.setBackgroundColor(App.getDivider(this));

        setListeners();
		
		arrNames = new ArrayList<String>();
		arrIds = new ArrayList<Integer>();
		arrPuids = new ArrayList<String>();
		
    	mDbHelper = new DbAdapter(this);
    	mWishDb = new WishDb(this);
    	
    	layout = (LinearLayout) findViewById(R.id.view_empty);
    	layoutWish = (LinearLayout) findViewById(R.id.view_wish);

        // The buttons ending in 2 call the same My Music actions from a second button row; the
        // Wish buttons act on the Wish List.
        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        Button btnCheckAll = (Button) findViewById(R.id.btn_checkall);
        Button btnUncheckAll = (Button) findViewById(R.id.btn_uncheckall);

        Button btnDelete2 = (Button) findViewById(R.id.btn_delete2);
        Button btnCheckAll2 = (Button) findViewById(R.id.btn_checkall2);
        Button btnUncheckAll2 = (Button) findViewById(R.id.btn_uncheckall2);

        Button btnDeleteWish = (Button) findViewById(R.id.btn_delete_wish);
        Button btnCheckAllWish = (Button) findViewById(R.id.btn_checkall_wish);
        Button btnUncheckAllWish = (Button) findViewById(R.id.btn_uncheckall_wish);

        // Runs after every view lookup above, since showItems fills layout and layoutWish and sets
        // both status texts.
        showItems();
        
        // click action for delete button 
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				clickDelete();
            }
        });
        
        // click action for delete button 
        btnDelete2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				clickDelete();
            }
        });        
        
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				checkAll();
            }
        });  
        
        btnUncheckAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				uncheckAll();
            }
        });

        btnCheckAll2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAll();
            }
        });

        btnUncheckAll2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uncheckAll();
            }
        });

        btnDeleteWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickDeleteWish();
            }
        });

        btnCheckAllWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAllWish();
            }
        });

        btnUncheckAllWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uncheckAllWish();
            }
        });

    }
    
    // check all 
    private void checkAll() {
    	// Every child of layout is cast to CheckBox. This holds because showItems adds only
    	// CheckBoxes there; any other view added to layout would make the cast throw.
    	for (int i = 0; i < layout.getChildCount(); i++) {
    		CheckBox c = (CheckBox)layout.getChildAt(i);
    		c.setChecked(true);
    	}
    }

    // uncheck all 
    private void uncheckAll() {
    	for (int i = 0; i < layout.getChildCount(); i++) {
    		CheckBox c = (CheckBox)layout.getChildAt(i);
    		c.setChecked(false);
    	}
    }

    // check all in wish list
    private void checkAllWish() {
        // Same as checkAll but over layoutWish, whose children are also only the CheckBoxes added
        // by showItems.
        for (int i = 0; i < layoutWish.getChildCount(); i++) {
            CheckBox c = (CheckBox)layoutWish.getChildAt(i);
            c.setChecked(true);
        }
    }

    // uncheck all in wish list
    private void uncheckAllWish() {
        for (int i = 0; i < layoutWish.getChildCount(); i++) {
            CheckBox c = (CheckBox)layoutWish.getChildAt(i);
            c.setChecked(false);
        }
    }

    // delete selected items
    private void clickDelete() {
    	// Starts empty and gets details only for ticked boxes, so when nothing is ticked the toast
    	// below shows just the prompt text.
    	StringBuilder sbDeleteMessage = new StringBuilder("");

		// Clearing first drops any selection left from an earlier click or dialog before the
		// current one is collected.
		arrNames.clear();
		arrIds.clear();
		arrPuids.clear();
		intDeleteCount = 0;

    	for (int i = 0; i < layout.getChildCount(); i++) {
	    	CheckBox c = (CheckBox)layout.getChildAt(i);
	    	if (c.isChecked()) {
	    		sbDeleteMessage.append("name=" + c.getText());
		    	sbDeleteMessage.append("tag=" + c.getTag());
		    	sbDeleteMessage.append("id=" + c.getId());
	       		sbDeleteMessage.append("\n");
	       		arrNames.add(c.getText().toString());
	       		// The checkbox id is the My Music row id that showItems set, so this is the value
	       		// later passed to deleteNote.
	       		arrIds.add(c.getId());
	       		arrPuids.add(c.getTag().toString());
	       		intDeleteCount++;
	    	}
    	}
    	
    	// With zero ticked boxes no dialog is built; otherwise confirmDelete reads the lists just
    	// filled.
    	if (intDeleteCount == 0) {
	    	Toast toast = Toast.makeText(this, sbDeleteMessage.append("Please check an item to delete"), Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
	    	toast.show();	    		
    	} else {
    		confirmDelete();
    	}
    }
    
    // confirm delete items
    private void confirmDelete() {

    	// Any exception while building or showing the dialog is only logged, and the collected
    	// selection then stays in the lists until the next click clears them.
    	try {
	    	myAlertDialog = new AlertDialog.Builder(this).create();
	    	myAlertDialog.setIcon(R.drawable.dialog);
	    	myAlertDialog.setTitle("Confirm Bulk Delete");
	    	// The count goes in the header and each collected name follows on its own line. For
	    	// example, three ticked rows give "(3 checked)" followed by three titles.
	    	String strMessage = "Are you sure you want to delete the following items from My Music?" + "\n(" + intDeleteCount + " checked)\n";
	    	for (int i=0; i < arrIds.size(); i++) {
	    		strMessage = strMessage + "\n" +  arrNames.get(i);
	    	}
	    	myAlertDialog.setMessage(strMessage);
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Each id gets its own open, deleteNote and close on mDbHelper, so three
					// ticked rows make three open and close cycles.
					for (int i = 0; i < arrIds.size(); i++) {

						mDbHelper.open();
						mDbHelper.deleteNote(arrIds.get(i));
						mDbHelper.close();
	    			}
					
					if (myAlertDialog.isShowing()) {
						try {
							myAlertDialog.dismiss();
						} catch (Exception e) {
							
						}					
					}
					
			    	Toast toast = Toast.makeText(Delete.this, intDeleteCount + " items deleted from My Music", Toast.LENGTH_LONG);
			    	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
			    	toast.show();	
			    	
					// Both counters are zeroed before showItems, because showItems rebuilds both
					// layouts and adds its counts onto these fields.
					intCount = 0;
					intCountWish = 0;
					layout.removeAllViews();

					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					
					intDeleteCount = 0;

					showItems();
				}
			});
			// Cancel deletes nothing and only empties the shared selection so the next click
			// starts fresh; the checkboxes keep their ticks.
			myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();		
					intDeleteCount = 0;
				}
			});
			myAlertDialog.show();
			
    	} catch (Exception e) {
			Log.i("Delete", e.getMessage());
    	}
    }

    // delete selected wish list items
    private void clickDeleteWish() {

        StringBuilder sbDeleteMessage = new StringBuilder("");

        arrNames.clear();
        arrIds.clear();
        arrPuids.clear();
        intDeleteCount = 0;

        for (int i = 0; i < layoutWish.getChildCount(); i++) {
            // Only clickable children are cast and read, so a child of layoutWish that is not
            // clickable is skipped and not counted.
            if (layoutWish.getChildAt(i).isClickable()) {
                CheckBox c = (CheckBox)layoutWish.getChildAt(i);
                if (c.isChecked()) {
                    sbDeleteMessage.append("name=" + c.getText());
                    sbDeleteMessage.append("tag=" + c.getTag());
                    sbDeleteMessage.append("id=" + c.getId());
                    sbDeleteMessage.append("\n");
                    arrNames.add(c.getText().toString());
                    // The id is the Wish List row id set by showItems, which mWishDb.deleteNote
                    // removes on OK.
                    arrIds.add(c.getId());
                    arrPuids.add(c.getTag().toString());
                    intDeleteCount++;
                }
            }
        }

        if (intDeleteCount == 0) {
            Toast toast = Toast.makeText(this, sbDeleteMessage.append("Please check an item to delete"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
            toast.show();
        } else {
            confirmDeleteWish();
        }
    }

    // confirm delete wish list items
    private void confirmDeleteWish() {

        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Bulk Delete");
            String strMessage = "Are you sure you want to delete the following items from the Wish List?" + "\n(" + intDeleteCount + " checked)\n";
            for (int i=0; i < arrIds.size(); i++) {
                strMessage = strMessage + "\n" +  arrNames.get(i);
            }
            myAlertDialog.setMessage(strMessage);
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Wish List deletes go to mWishDb, one open, deleteNote and close per
                    // collected id.
                    for (int i = 0; i < arrIds.size(); i++) {

                        mWishDb.open();
                        mWishDb.deleteNote(arrIds.get(i));
                        mWishDb.close();

                    }

                    if (myAlertDialog.isShowing()) {
                        myAlertDialog.dismiss();
                    }

                    Toast toast = Toast.makeText(Delete.this, intDeleteCount + " movies deleted from Wish List", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
                    toast.show();

                    // The same reset as after a My Music delete: both counters go to zero, then
                    // showItems rebuilds both lists and their status texts.
                    intCount = 0;
                    intCountWish = 0;
                    layout.removeAllViews();

                    arrNames.clear();
                    arrIds.clear();
                    arrPuids.clear();

                    intDeleteCount = 0;

                    showItems();
                }
            });
            myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    arrNames.clear();
                    arrIds.clear();
                    arrPuids.clear();
                    intDeleteCount = 0;
                }
            });
            myAlertDialog.show();

        } catch (Exception e) {
            Log.i("Delete", e.getMessage());
        }
    }
    
    // show items
    private void showItems() {
    	
    	try {
    		
        	// Both layouts are emptied first so each call shows the current rows of the stores
        	// instead of appending to the old ones.
        	layout.removeAllViews();
        	layoutWish.removeAllViews();

        	// A local DbAdapter is opened for this read and closed once its cursor is done,
        	// separate from mDbHelper, which is used for deletes.
        	DbAdapter dba = new DbAdapter(this);
        	dba.open();
    		
    		Cursor cur = dba.getItemsAsc();
    		// moveToFirst returns false for an empty table, so no checkbox is added and intCount
    		// keeps its current value.
    		if (cur.moveToFirst()) {
    			do {
	    			// Columns are read by position: 0 is the row id used as the view id, 1 is the
	    			// shown title and 2 is the value kept in the tag.
	    			int id = cur.getInt(0);
	    			String strTitle = cur.getString(1);
	    			String strPuid = cur.getString(2);
	    	        CheckBox cb = new CheckBox(this);    
	    	        cb.setText(strTitle);
	    	        cb.setTag(strPuid);
	    	        cb.setId(id);
	        		layout.addView(cb);
	        		intCount++;
    			} while (cur.moveToNext());
    		}
    		cur.close();
    		dba.close();

    		TextView statusView = (TextView) this.findViewById(R.id.status);
    		statusView.setText(intCount + " items in My Music");

            // The top_buttons row is visible only when more than 15 My Music rows are counted, so
            // 16 rows show it and 15 hide it.
            if (intCount > 15) {
                LinearLayout top = (LinearLayout) this.findViewById(R.id.top_buttons);
                top.setVisibility(View.VISIBLE);
            } else {
                LinearLayout top = (LinearLayout) this.findViewById(R.id.top_buttons);
                top.setVisibility(View.GONE);
            }

            // The Wish List is read the same way into layoutWish through its own WishDb instance,
            // which is opened here and closed after its cursor.
            WishDb wishDb = new WishDb(this);
            wishDb.open();

            wishDb.getCount();
            Cursor curWish = wishDb.getItemsAsc();
            if (curWish.moveToFirst()) {
                do {
                    int id = curWish.getInt(0);
                    String strTitle = curWish.getString(1);
                    String strPuid = curWish.getString(2);
                    CheckBox cb = new CheckBox(this);
                    cb.setText(strTitle);
                    cb.setTag(strPuid);
                    cb.setId(id);
                    layoutWish.addView(cb);
                    intCountWish++;
                } while (curWish.moveToNext());
            }

            curWish.close();
            wishDb.close();

            TextView statusViewWish = (TextView) this.findViewById(R.id.status_wish);
            statusViewWish.setText(intCountWish + " items in Wish List");

    	} catch (Exception e) {
    		// Any failure above is logged and ends the rebuild, so later steps such as the Wish
    		// List part or a status text do not run.
    		Log.e("Delete", "error=" + e.toString());
    	}
    	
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
     * Shared by the four tab views registered in setListeners. The clicked view's id picks the
     * screen to start, and only the tab1 target, Main, gets FLAG_ACTIVITY_CLEAR_TOP.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tab1:
            	Intent i1 = new Intent(Delete.this, Main.class);
            	i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i1);
                break;
            case R.id.tab2:
            	Intent i2 = new Intent(Delete.this, Search.class);
            	i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i2);
                break;
            case R.id.tab3:
            	Intent i3 = new Intent(Delete.this, Dashboard.class);
            	i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i3);
                break;
            case R.id.tab4:
            	Intent i4 = new Intent(Delete.this, Wishlist.class);
            	i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(i4);
                break;
            }
        }
    };

    /**
     * Item ids 0, 1 and 2 added here are the values matched in onOptionsItemSelected.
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
        // Exit starts Main with CLEAR_TOP and the extra mode=exit, then finishes this activity.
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
    	// Dismisses a still-showing confirmation when the activity pauses, swallowing any
    	// exception from dismiss. The selection lists are not cleared here.
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			try {
    				myAlertDialog.dismiss();
    			} catch (Exception e) {
    				
    			}
    		}
    	}
	}    
    
	@Override
	public void onDestroy() {
    	// The same dismissal as in onPause, done before super.onDestroy.
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			try {
    				myAlertDialog.dismiss();
    			} catch (Exception e) {
    				
    			}
    		}
    	}
		super.onDestroy();
	}

}
