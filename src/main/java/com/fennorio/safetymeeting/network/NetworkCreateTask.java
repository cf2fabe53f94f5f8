/*
 * Sends a text body, labelled as XML, in a POST through the shared Volley queue and reports the
 * result to a CallbackFunction. execute builds the request, shows the activity indicator only when
 * a message was given, and queues it. Both listeners hide the indicator under the same condition,
 * so each hide matches a show. A reply raises a modal error dialog when its text is empty and then
 * passes HTTP_OK and the text to the callback. A failure passes the failed status, or -1, and an
 * empty string.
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

public class NetworkCreateTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    /**
     * Shown when a reply comes back empty; this class has no setter for it.
     */
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    private Context m_context;
    private String m_body;
    private int m_respCode;

    /**
     * body must be non-null, because getBody calls getBytes on it when Volley writes the request.
     * A null callback drops all results, and a null activityMsg skips the indicator.
     */
    public NetworkCreateTask(Context context, CallbackFunction callback, String activityMsg, String url, String body) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_body = body;
        m_url = url;
        // Changed only by a failure, which passes its own status (-1 when none came).
        m_respCode = HttpURLConnection.HTTP_OK;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, m_url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (m_activityMsg != null) {
                        AlertUtils.hideActivity();
                    }
                    // Example: a 201 reply with an empty body still shows the dialog. The callback
                    // then gets HTTP_OK (200), not 201, and the empty text, because the success
                    // path never reads the real status.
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
                    // The callback is told of a failure by a code other than HTTP_OK.
                    if (m_activityMsg != null) {
                        AlertUtils.hideActivity();
                    }
                    // A server reply such as 404 gives its own status. A timeout or a missing
                    // connection leaves networkResponse null and gives -1.
                    m_respCode = (error.networkResponse != null) ? error.networkResponse.statusCode : -1;
                    if (m_callback != null) {
                        m_callback.fn(m_respCode, "");
                    }
                }
            }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // getBytes with no argument encodes the text in the platform default charset,
                // which is UTF-8 on Android.
                return m_body.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

		        // Labels the body as XML for the server.
		        params.put("content-type", "application/xml");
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
