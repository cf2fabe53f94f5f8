/*
 * Fetches text with a GET through the shared Volley queue and hands it, with a status code, to a
 * CallbackFunction. The error message can be replaced with setErrorMessage before execute runs.
 * execute builds the request, sets a longer timeout, shows the activity indicator when a message
 * is given, and queues it. An empty reply shows the message in a modal dialog and still reaches
 * the callback. The indicator is hidden in both listeners only when a message was given, matching
 * how it was shown.
 */
package com.fennorio.safetymeeting.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.safetymeeting.util.AlertUtils;
import com.fennorio.safetymeeting.util.CallbackFunction;

import java.net.HttpURLConnection;

/**
 * Runs a GET and passes the text reply to the callback. Unlike the update tasks, it calls the
 * callback on failure too.
 */
public class NetworkReadTask {
    private CallbackFunction m_callback;
    private String m_url;
    private String m_errorMsg = "Network communication failed.  Please check your network settings and try again.";
    private String m_activityMsg;
    private Context m_context;
    /**
     * Set to HTTP_OK in the constructor and never reassigned in this class, so the callback always
     * receives 200, on failure too. The empty text is what marks a failure, though an empty
     * successful reply looks the same.
     */
    private int m_respCode;

    public NetworkReadTask(Context context, CallbackFunction callback, String activityMsg, String url) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
        m_respCode = HttpURLConnection.HTTP_OK;
    }

    /**
     * The dialog reads m_errorMsg only when a reply arrives, so the new text applies only if this
     * is called before then.
     */
    public void setErrorMessage(String errMessage) {
        m_errorMsg = errMessage;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request a string response from the provided URL.
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, m_url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (m_activityMsg != null) {
                        AlertUtils.hideActivity();
                    }
                    // Both null and empty text count here. The dialog cannot be cancelled and only
                    // closes with OK.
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
                    if (m_callback != null) {
                        // Passes an empty string with the unchanged HTTP_OK code, so callers must
                        // check the text rather than the code.
                        m_callback.fn(m_respCode, new String());
                    }
                }
            });

        // The timeout is 30 s, with one retry and the default backoff multiplier of 1, so the
        // retry's timeout grows to 30000 + 30000 × 1 = 60000 ms. One call can therefore take about
        // 90 s before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }
        queue.add(stringRequest);
    }
}
