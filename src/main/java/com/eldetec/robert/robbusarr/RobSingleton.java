/*
 * Keeps a single Volley RequestQueue for the process: the first getInstance call builds it from
 * the given context's application context, later calls ignore their context, and addToRequestQueue
 * hands each request to that queue.
 */
package com.eldetec.robert.robbusarr;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app, made from the application context.
 */
public class RobSingleton {

    private static RobSingleton instance;
    private RequestQueue requestQueue;

    private RobSingleton(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads calling at once cannot both build a queue.
     */
    public static synchronized RobSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RobSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
