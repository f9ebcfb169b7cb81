/*
 * Shows a random item from the local collection each time the pick button is pressed, with three
 * scrolling marquees of shuffled titles behind it. onCreate reads every row once from DbAdapter
 * into a title list, an id list and four SparseArrays keyed by row id, and all later code reads
 * only these in-memory copies. A pick shuffles the id list and treats its first entry as the
 * current item, so the title, the image and the tap-through to ItemView all read ids.get(0). The
 * image comes from a stored cover URI when one is present, otherwise from a remote thumbnail
 * loaded with Fresco by barcode.
 */
package com.syviza.musicfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class PickRandom extends Activity {

    private static final String TAG = PickRandom.class.getName();
    /**
     * Titles in database order until first shuffled; used only to build the marquees and to test
     * for an empty collection, never to look anything up.
     */
    private ArrayList<String> items;
    /**
     * Row ids in read order, shuffled in place on each pick; its first element is always the item
     * currently shown.
     */
    private ArrayList<Integer> ids;
    /**
     * Lookups from row id to that row's title, barcode, column-2 value and cover string, filled
     * once in onCreate and only read afterwards.
     */
    private SparseArray<String> ids_items, ids_barcodes, ids_puid,ids_covers;
    private Bitmap bm = null;
    /**
     * Barcode of the last picked item; it starts empty and becomes null if that row's barcode
     * column is SQL NULL.
     */
    private String mBarcodeActive = "";
    private AdView mAdView;
    int randomAd = 1;
    /**
     * Loaded once in onCreate and reused for the title and for both image paths.
     */
    Animation myFadeInAnimation;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Crashlytics and Answers start before the layout is set, so failures during the rest of
        // setup are reported, tagged with this activity's name.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.pick_random);

        RelativeLayout mLayout = (RelativeLayout) this.findViewById(R.id.baselayout);
        App.getTheme(this, mLayout);
        setListeners();

        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

        items = new ArrayList<>();
        ids = new ArrayList<>();
        ids_items = new SparseArray<>();
        ids_barcodes = new SparseArray<>();
        ids_puid = new SparseArray<>();
        ids_covers = new SparseArray<>();

        // Each row is copied out before the cursor and database are closed, so the lists and maps
        // stay usable after close.
        DbAdapter mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        Cursor cursor = mDbHelper.getItems();
        if (cursor.moveToFirst()) {
            do {
                if (cursor != null) {
                    items.add(cursor.getString(1));
                    // Column 0 is the row id and the key for all four maps; a duplicate id would
                    // overwrite the earlier map entries while ids and items would still hold both
                    // copies.
                    ids.add(cursor.getInt(0));
                    ids_items.put(cursor.getInt(0), cursor.getString(1));
                    ids_puid.put(cursor.getInt(0), cursor.getString(2));
                    ids_barcodes.put(cursor.getInt(0), cursor.getString(9));
                    // Column 9 feeds the barcode map and column 14 the cover map; either may hold
                    // null, empty or the text null, which the pick handler treats alike for
                    // covers.
                    ids_covers.put(cursor.getInt(0), cursor.getString(14));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        mDbHelper.close();

        // Each marquee gets its own shuffle of the same titles, so the three rows scroll in
        // different orders; for titles A and B a row may read "B   |   A   |   " with a trailing
        // separator. An empty collection leaves all three rows blank.
        Collections.shuffle(items);
        StringBuilder marquee_text = new StringBuilder("");
        for (int i = 0; i < items.size(); i++) {
            marquee_text.append(items.get(i) + "   |   ");
        }

        Collections.shuffle(items);
        String marquee_text2 = "";
        for (int i = 0; i < items.size(); i++) {
            marquee_text2 = marquee_text2 + items.get(i) + "   |   ";
        }

        Collections.shuffle(items);
        String marquee_text3 = "";
        for (int i = 0; i < items.size(); i++) {
            marquee_text3 = marquee_text3 + items.get(i) + "   |   ";
        }

        // scrollers
        TextView myMarqueeText = (TextView) findViewById(R.id.MarqueeText);
        myMarqueeText.setText(marquee_text);
        TextView myMarqueeText2 = (TextView) findViewById(R.id.MarqueeText2);
        myMarqueeText2.setText(marquee_text2);
        TextView myMarqueeText3 = (TextView) findViewById(R.id.MarqueeText3);
        myMarqueeText3.setText(marquee_text3);

        // A marquee TextView only scrolls while selected, so each one is selected after its text
        // is set.
        myMarqueeText.setSelected(true);
        myMarqueeText2.setSelected(true);
        myMarqueeText3.setSelected(true);

        // <!-- Admob ADVERT -->
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Admob banner
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


        Button btnPick = (Button)findViewById(R.id.pick);
        btnPick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // With no rows the button does nothing, which also keeps ids.get(0) from being
                // called on an empty list.
                if (items.size() > 0) {
                    // randomize the ids
                    Collections.shuffle(ids);

                    // get the title and thumbnail views
                    TextView tvTitle = (TextView)findViewById(R.id.title);
                    ImageView imThumb = (ImageView) findViewById(R.id.thumbnail);

                    // show dummy image
                    imThumb.setImageResource(R.drawable.blank);

                    // grab the barcode of the 1st result
                    mBarcodeActive = ids_barcodes.get(ids.get(0));

                    // get the cover - if we have one!
                    String coverart = ids_covers.get(ids.get(0));
                    // A stored cover wins over the barcode thumbnail; the literal text null is
                    // rejected along with null and empty, so a cover of "null" falls through to
                    // the barcode branch.
                    if(coverart != null && !coverart.equals("") && !coverart.equals("null")){
                        try{
                            imThumb.setImageURI(Uri.parse(coverart));
                            imThumb.setVisibility(View.VISIBLE);
                            imThumb.startAnimation(myFadeInAnimation);
                        }
                        catch(Exception e){
                            // Any exception from the local image is only logged, leaving the blank
                            // image in place.
                            Log.e(TAG, "error loading image:"+e.getMessage());
                        }
                    }
                    else if(mBarcodeActive!=null && !mBarcodeActive.equals("")){
                        // Reached only when there is no usable cover; a null or empty barcode
                        // skips this too and leaves the blank image.
                        showRemoteImage(mBarcodeActive);
                    }

                    // show title
                    tvTitle.setText(ids_items.get(ids.get(0)));

                    // animate!
                    tvTitle.startAnimation(myFadeInAnimation);

                    // set ITEM VIEW jump
                    tvTitle.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // open the item view for this item
                            Intent i = new Intent(PickRandom.this, ItemView.class);
                            // ids.get(0) is read at tap time rather than captured; it still
                            // matches the shown item because ids is reshuffled only by the next
                            // pick, which also redraws the title and image. The int row id is
                            // widened to long for the _id extra.
                            i.putExtra("_id", (long) ids.get(0));
                            startActivity(i);
                        }
                    });
                    imThumb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // open the item view for this item
                            Intent i = new Intent(PickRandom.this, ItemView.class);
                            // Same target as the title tap, so tapping either the title or the
                            // image opens the item.
                            i.putExtra("_id", (long) ids.get(0));
                            startActivity(i);
                        }
                    });
                }
            }
        });
    }

    private void showThumbnail(final String itemName,final String upc){

        // only when we have a barcode
        if(!upc.equals("")){
            final Handler handler = new Handler();
            final Runnable updateUI = new Runnable() {
                @Override
                public void run() {
                    try{
                        // are we still looking for the same barcode?
                        if(mBarcodeActive.equals(upc)){

                            ImageView imThumb = (ImageView)findViewById(R.id.thumbnail);
                            imThumb.setVisibility(View.VISIBLE);
                            imThumb.setImageBitmap(bm);
                        }
                    }
                    catch(Exception e){
                        // do nothing!
                    }
                }
            };
            new Thread()
            {
                public void run()
                {
                    try{
                        URL url = new URL("http://thumbs.example/music/thumbs/"+upc+".jpg");
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is, 8192);
                        bm = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();
                    }
                    catch(MalformedURLException me){
                        Log.e(TAG, "malformedexception="+me.getMessage());
                    }
                    catch(Exception e){
                        // ignore
                    }

                    handler.post(updateUI);

                }
            }.start();
        }
    }

    private void setListeners() {
        TextView mHome = (TextView)this.findViewById(R.id.tab1);
        mHome.setOnClickListener(this.onClickListener);
        TextView mSearch = (TextView)this.findViewById(R.id.tab2);
        mSearch.setOnClickListener(this.onClickListener);
        TextView mManage = (TextView)this.findViewById(R.id.tab3);
        mManage.setOnClickListener(this.onClickListener);
        TextView mWishlist = (TextView)this.findViewById(R.id.tab4);
        mWishlist.setOnClickListener(this.onClickListener);
    }

    /**
     * One listener serves all four tabs and branches on the tapped view's id; only the home tab
     * adds CLEAR_TOP, the others stack a new screen on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.tab1:
                    i = new Intent(PickRandom.this, Main.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // With CLEAR_TOP, an existing Main in the back stack is brought forward and
                    // the screens above it, this one included, are closed instead of another Main
                    // being added.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;
                case R.id.tab2:
                    i = new Intent(PickRandom.this, Search.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab3:
                    i = new Intent(PickRandom.this, Dashboard.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
                case R.id.tab4:
                    i = new Intent(PickRandom.this, Wishlist.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids 0, 1 and 2 given here are the values onOptionsItemSelected switches on, so both
        // places must change together.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            case 1:
                Intent jj = new Intent(this, Settings.class);
                jj.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(jj);
                return true;
            case 2:
                Intent k = new Intent(this, Main.class);
                k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Main receives mode=exit and, with CLEAR_TOP, comes to the top; finish() also
                // ends this screen so it does not stay in the back stack.
                k.putExtra("mode", "exit");
                startActivity(k);
                finish();
                return true;

        }
        // Any other menu id is reported as not handled.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if our picker list exists then re-draw marquee
        try{
            // onResume also runs straight after onCreate, so the first marquee is reshuffled once
            // more before it is first seen; only that row is redrawn here, the other two keep
            // their onCreate order.
            if(items!=null){
                Collections.shuffle(items);
                String marquee_text = "";
                for (int i=0; i<items.size(); i++) {
                    marquee_text = marquee_text + items.get(i) + "   |   ";
                }

                // scroller
                TextView myMarqueeText = (TextView) findViewById(R.id.MarqueeText);
                myMarqueeText.setText(marquee_text);
            }
        }
        catch(Exception e){
            Log.e(TAG, "error in PickRandom");
        }
    }

    private void showRemoteImage(String id){
        try {
            // The thumbnail address is the barcode with .jpg appended, so a barcode of 123
            // requests the file 123.jpg under the thumbs path.
            String imageHeroUrl = "http://thumbs.example/music/thumbs/"+id+".jpg";
            // The cast requires the thumbnail view to be a Fresco SimpleDraweeView; the pick
            // handler treats the same view as a plain ImageView, which the subclass allows.
            final SimpleDraweeView thumbnail = ((SimpleDraweeView)findViewById(R.id.thumbnail));
            thumbnail.setVisibility(View.VISIBLE);

            // load image using Fresco
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                // Visibility is settled here because the view was already made visible before the
                // load started; an image no taller than 1 pixel hides it, while a taller one fades
                // in.
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    // if the image is 1x1 - just don't show it!
                    if (imageInfo.getHeight() > 1) {
                        thumbnail.startAnimation(myFadeInAnimation);
                        thumbnail.setVisibility(View.VISIBLE);
                    } else {
                        thumbnail.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onFailure(String id, Throwable throwable) {
                    // A failed download hides the view instead of leaving the blank image showing.
                    thumbnail.setVisibility(View.GONE);
                }
            };
            Uri uri = Uri.parse(imageHeroUrl);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setControllerListener(listener)
                    .build();
            // The load begins once the controller is attached, and the listener above then decides
            // visibility.
            thumbnail.setController(controller);
        }
        catch(Exception e){
            // Errors while building the request are only logged, and the view keeps its current
            // state.
            Log.e(TAG, "error loading local image:"+e.getMessage());
        }
    }

}
