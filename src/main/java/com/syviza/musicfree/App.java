package com.syviza.musicfree;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Application class: holds the Volley request queue and the screen theme. The free version stores
 * no theme, so every screen gets theme 0, the blue background.
 */
public class App extends Application {

    private static App mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    // The queue is made on first use, so screens that never go online start no network threads.
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    // background of a screen
    public static void getTheme(Context context, RelativeLayout layout) {
        layout.setBackgroundResource(R.drawable.back_gradient_blue);
    }

    // background of a list screen
    public static void getListTheme(Context context, RelativeLayout layout) {
        getTheme(context, layout);
    }

    // colour of dividers and list separators
    public static int getDivider(Context context) {
        return context.getResources().getColor(R.color.gray);
    }

    public static void getListDivider(Context context, ListView list) {
        list.setDivider(new ColorDrawable(getDivider(context)));
    }
}
