package com.lantara.android.sdk.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The app's one Volley request queue, over HttpURLConnection and without a cache (the service's
 * answers are never cached). It is built by hand: Volley.newRequestQueue names the Apache HTTP
 * client of old Android versions, which a JVM can't load.
 */
public class VolleyHelper {

    private static VolleyHelper sInstance;

    private final RequestQueue mRequestQueue;

    private VolleyHelper() {
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyHelper();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
