/*
 * Uploads a byte array, labelled as JPEG, in a PUT through the shared Volley queue. execute shows
 * the activity indicator when a message is given and queues the request. A reply hides the
 * indicator, raises a modal error dialog if its text is empty, and passes HTTP_OK and the text to
 * the callback. A failure only hides the indicator and does not call the callback, so the caller
 * hears nothing back in that case.
 */
package com.fennorio.safetymeeting.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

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

public class NetworkUpdateBinaryTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private byte[]  m_body;
    private Context m_context;
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    /**
     * Stays HTTP_OK for the life of the object, because no listener here assigns it, so every
     * callback call gets 200.
     */
    private int m_respCode;

    /**
     * body is kept by reference and read when Volley writes the request. A null activityMsg skips
     * the indicator, and a null callback drops the reply.
     */
    public NetworkUpdateBinaryTask(Context context, CallbackFunction callback, String activityMsg, String url, byte[] body) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
        m_body = body;
        m_respCode = HttpURLConnection.HTTP_OK;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest putRequest = new StringRequest(Request.Method.PUT, m_url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AlertUtils.hideActivity();
                    // Example: a 204 reply with no content has empty text, so the dialog appears
                    // and the callback still runs with 200.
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
                    // The VolleyError, along with any status it holds, is dropped here.
                    AlertUtils.hideActivity();
                }
            }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Sent as is: the same array the caller passed in.
                return m_body;
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

		        // Tells the server the body is JPEG data.
		        params.put("content-type", "image/jpeg");
                return params;
            }

        };

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }

        queue.add(putRequest);
    }
}
