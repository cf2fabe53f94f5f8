package com.fennorio.safetymeeting.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.fennorio.safetymeeting.R;

/**
 * Asks the user what to do with a page whose certificate is not trusted.
 */
public final class SslErrorHelper
{
    private SslErrorHelper()
    {
    }

    /**
     * Ends in exactly one call: handler.proceed() when the user continues, handler.cancel() otherwise.
     */
    public static void handleSslError( final Context ctx, final WebView view, final SslErrorHandler handler, final SslError error )
    {
        final boolean[] answered = { false };
        AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
        builder.setMessage( R.string.ssl_certificate_error );
        builder.setPositiveButton( "Continue", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                answered[ 0 ] = true;
                handler.proceed();
            }
        });
        builder.setNegativeButton( "Cancel", null );
        builder.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                // Cancel, back and a tap outside all end here
                if( !answered[ 0 ] )
                {
                    answered[ 0 ] = true;
                    handler.cancel();
                }
            }
        });
        builder.show();
    }
}
