package com.minenor.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app-wide Volley request queue.
 */
public class LollipopSingleton {

    private static LollipopSingleton instance;
    private final RequestQueue requestQueue;

    private LollipopSingleton(Context context) {
        // The application context keeps the queue from leaking an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized LollipopSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new LollipopSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
