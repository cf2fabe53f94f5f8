/*
 * Sends a DELETE to a URL through the shared Volley queue and reports the result to a
 * CallbackFunction. execute builds the request with no body, shows the activity indicator when a
 * message is given, and queues it. Both listeners hide the indicator. A reply passes HTTP_OK and
 * the reply text to the callback, and a failure passes the failed status, or -1, with an empty
 * string. Unlike the create and update tasks here, an empty reply raises no dialog.
 */
package com.fennorio.safetymeeting.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.safetymeeting.util.AlertUtils;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class NetworkDeleteTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private Context m_context;
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    private int m_respCode;

    /**
     * A null activityMsg skips the indicator; with a null callback the outcome is not reported
     * anywhere.
     */
    public NetworkDeleteTask(Context context, CallbackFunction callback, String activityMsg, String url) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
        m_respCode = HttpURLConnection.HTTP_OK;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        // The request runs on the queue that NetworkSingleton hands out for this context.
        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest deleteRequest = new StringRequest(Request.Method.DELETE, m_url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AlertUtils.hideActivity();
                    // m_respCode stays HTTP_OK unless a failure set it, so in practice this only
                    // checks whether a callback was given.
                    if (m_respCode == HttpURLConnection.HTTP_OK && m_callback != null) {
                        m_callback.fn(m_respCode, response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the callback gets the status it failed with, or -1 when none came.
                    AlertUtils.hideActivity();
                    // Example: a 404 from the server gives 404, and a timeout gives -1 because no
                    // networkResponse exists.
                    m_respCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                    if (m_callback != null) {
                        m_callback.fn(m_respCode, "");
                    }
                }
            }) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

		        // getBody is not overridden, so the DELETE goes out without a body; this map only
		        // adds the header.
		        params.put("content-type", "application/xml");
                return params;
            }

        };

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }
        queue.add(deleteRequest);
    }
}
