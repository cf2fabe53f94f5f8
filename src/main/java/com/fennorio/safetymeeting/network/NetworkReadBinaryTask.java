/*
 * Downloads an image with a Volley ImageRequest and hands the decoded Bitmap to a
 * CallbackBitmapFunction. execute shows the activity indicator when a message is given and queues
 * the request, and both listeners hide the indicator. A failure, whether in the download or in
 * decoding the image, calls the callback with null, so null is how the caller learns nothing
 * usable came back.
 */
package com.fennorio.safetymeeting.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.fennorio.safetymeeting.util.AlertUtils;
import com.fennorio.safetymeeting.util.CallbackBitmapFunction;

public class NetworkReadBinaryTask {
    private CallbackBitmapFunction m_callback;
    private String m_url;
    private String m_activityMsg;
    private Context m_context;

    /**
     * A null activityMsg skips the indicator; a null callback drops the result.
     */
    public NetworkReadBinaryTask(Context context, CallbackBitmapFunction callback, String activityMsg, String url) {
        m_callback = callback;
        m_context = context;
        m_activityMsg = activityMsg;
        m_url = url;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void execute() {

        RequestQueue queue = NetworkSingleton.getInstance(m_context).getRequestQueue();

        // Request an image from the provided URL.
        ImageRequest imageRequest = new ImageRequest(m_url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        AlertUtils.hideActivity();
                        if (m_callback != null) {
                            m_callback.fn(response);
                        }
                    }
                },
                0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertUtils.hideActivity();
                        if (m_callback != null) {
                            m_callback.fn(null);
                        }
                    }
                });

        // Show the activity indicator only when a message was given
        if (m_activityMsg != null) {
            AlertUtils.showActivity(m_context, m_activityMsg);
        }
        queue.add(imageRequest);
    }
}
