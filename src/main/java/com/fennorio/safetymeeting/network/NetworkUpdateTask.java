/*
 * Sends a text body, labelled as XML, in a PUT through the shared Volley queue and passes the
 * reply to a CallbackFunction. execute builds the request, shows the activity indicator only when
 * a message was given, and queues it. Both listeners hide the indicator under the same condition.
 * A reply raises a modal error dialog when its text is empty, then gives the callback HTTP_OK and
 * the text. A failure hides the indicator and does nothing more, so the callback runs only for
 * replies.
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

public class NetworkUpdateTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    private Context m_context;
    private String m_body;
    /**
     * Set only in the constructor, so the callback always receives HTTP_OK.
     */
    private int m_respCode;

    /**
     * body must not be null, because getBody calls getBytes on it at send time. A null callback
     * drops the reply, and a null activityMsg skips the indicator.
     */
    public NetworkUpdateTask(Context context, CallbackFunction callback, String activityMsg, String url, String body) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_body = body;
        m_url = url;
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
                    if (m_activityMsg != null) {
                        AlertUtils.hideActivity();
                    }
                    // Example: a 200 with an empty body and a 204 both give empty text, so both
                    // show the dialog before the callback runs.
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
                    if (m_activityMsg != null) {
                        AlertUtils.hideActivity();
                    }
                }
            }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encoded in the platform default charset, which is UTF-8 on Android, each time
                // Volley asks for the body.
                return m_body.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

		        // Tells the server the body is XML.
		        params.put("content-type", "application/xml");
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
