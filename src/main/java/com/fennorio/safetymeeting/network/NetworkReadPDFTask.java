/*
 * Fetches raw bytes by POST using the project's BinaryRequest and passes them to a
 * CallbackPDFFunction. execute shows the activity indicator when a message is given and queues the
 * request, and both listeners hide the indicator. On success the callback gets the byte array; on
 * failure it gets null, so null marks a failed fetch.
 */
package com.fennorio.safetymeeting.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fennorio.safetymeeting.util.AlertUtils;
import com.fennorio.safetymeeting.util.BinaryRequest;
import com.fennorio.safetymeeting.util.CallbackPDFFunction;

public class NetworkReadPDFTask {
    private CallbackPDFFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private Context m_context;

    /**
     * A null activityMsg runs without the indicator; a null callback drops the bytes.
     */
    public NetworkReadPDFTask(Context context, CallbackPDFFunction callback, String activityMsg, String url) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a binary response from the provided URL.
        final BinaryRequest binaryRequest = new BinaryRequest(Request.Method.POST, m_url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        AlertUtils.hideActivity();
                        // Any exception thrown by the callback is caught and printed here, so it
                        // never reaches Volley.
                        try {
                            if (m_callback != null) {
                                m_callback.fn(response);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertUtils.hideActivity();
                        // There is no try around this call, so an exception the callback throws on
                        // the failure path leaves this listener, unlike on the success path.
                        if (m_callback != null) {
                            m_callback.fn(null);
                        }
                    }
                }, null);

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }
        queue.add(binaryRequest);
    }
}
