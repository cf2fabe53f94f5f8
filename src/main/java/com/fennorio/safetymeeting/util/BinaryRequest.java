package com.fennorio.safetymeeting.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request whose reply is kept as raw bytes, such as a PDF report.
 */
public class BinaryRequest extends com.android.volley.Request<byte[]>
{
    private final Response.Listener<byte[]> m_listener;
    private final Map<String, String> m_params;

    /**
     * @param params form parameters for the body, or null for none
     */
    public BinaryRequest( int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> params )
    {
        super( method, url, errorListener );
        m_listener = listener;
        m_params = params;
        // reports are made on the server while the client waits
        setRetryPolicy( new DefaultRetryPolicy( 30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
        setShouldCache( false );
    }

    @Override
    protected Map<String, String> getParams()
    {
        return m_params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse( NetworkResponse response )
    {
        return Response.success( response.data, HttpHeaderParser.parseCacheHeaders( response ) );
    }

    @Override
    protected void deliverResponse( byte[] response )
    {
        m_listener.onResponse( response );
    }
}
