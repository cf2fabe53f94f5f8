package com.fennorio.safetymeeting.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that every network task uses.
 */
public class NetworkSingleton {
    private static NetworkSingleton m_instance;
    private final Context m_context;
    private RequestQueue m_requestQueue;

    private NetworkSingleton(Context context) {
        // the application context outlives the activity that asked first
        m_context = context.getApplicationContext();
    }

    public static synchronized NetworkSingleton getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new NetworkSingleton(context);
        }
        return m_instance;
    }

    public RequestQueue getRequestQueue() {
        if (m_requestQueue == null) {
            m_requestQueue = Volley.newRequestQueue(m_context);
        }
        return m_requestQueue;
    }
}
