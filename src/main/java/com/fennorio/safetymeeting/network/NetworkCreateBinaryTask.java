/*
 * Uploads a byte array, labelled as JPEG, in a POST through the shared Volley queue and reports
 * the outcome to a CallbackFunction. The constructor only stores its arguments, and execute builds
 * the request, shows the activity indicator when a message is given, and queues it. When a reply
 * arrives, the indicator is hidden, an empty reply also raises a modal error dialog, and the
 * callback gets m_respCode together with the reply text. On failure the callback gets the status
 * the request failed with, or -1, along with an empty string.
 */
package com.fennorio.safetymeeting.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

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

public class NetworkCreateBinaryTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private byte[]  m_body;
    private Context m_context;
    /**
     * Shown in the dialog when a reply comes back empty; this class offers no way to change it.
     */
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    /**
     * HTTP_OK from the constructor; a failed request sets the status it failed with, or -1 when no
     * status came.
     */
    private int m_respCode;

    /**
     * activityMsg may be null to run without the indicator, and callback may be null, in which
     * case results are dropped. The body array is stored as given and read only when Volley writes
     * the request, so changes made to it before then are sent.
     */
    public NetworkCreateBinaryTask(Context context, CallbackFunction callback, String activityMsg, String url, byte[] body) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
        m_body = body;
        m_respCode = HttpURLConnection.HTTP_OK;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        // The request runs on the queue that NetworkSingleton hands out for this context.
        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, m_url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Called on every reply, whether or not execute showed the indicator.
                    AlertUtils.hideActivity();
                    Log.i("NetworkCreateBinaryTask", "HTTP POST response: " + response);
                    // A null or empty reply gets a dialog that can only be closed with OK, but the
                    // callback below still runs with HTTP_OK and the empty text.
                    if (TextUtils.isEmpty(response)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                        builder.setMessage(m_errorMsg).setCancelable(false).
                            setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    // now execute callback
                    if (m_callback != null) {
                        m_callback.fn(m_respCode, response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback learns of the failure from a code other than HTTP_OK.
                    AlertUtils.hideActivity();
                    // Example: a 500 reply gives 500, while a timeout or a lost connection has no
                    // networkResponse and gives -1. The value is kept in m_respCode, which the
                    // success path also reads.
                    m_respCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                    if (m_callback != null) {
                        m_callback.fn(m_respCode, "");
                    }
                }
            }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Sent unchanged as the request body: the same array the caller passed to the
                // constructor.
                return m_body;
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

		        // Labels the body as JPEG data for the server.
		        params.put("content-type", "image/jpeg");
                return params;
            }

        };

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }

        queue.add(postRequest);
    }
}
