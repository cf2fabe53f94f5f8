/*
 * Shows one shared, indeterminate progress dialog and cancelable list-selection dialogs built from
 * string resource ids. The progress dialog is kept in a single static field, so showActivity first
 * dismisses any earlier dialog and hideActivity clears the field, leaving at most one tracked at a
 * time.
 */
package com.fennorio.safetymeeting.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class AlertUtils
{
    private static ProgressDialog m_dialogActivity = null;
    private AlertUtils()
    {
        m_dialogActivity = null;
    }

    public static void showActivity( Context ctx, String msg )
    {
        // Dismiss the previous dialog before replacing the reference, or it stays on screen with
        // nothing left to hide it.
        hideActivity();
        m_dialogActivity = ProgressDialog.show( ctx, "", msg, true );
    }

    public static void hideActivity()
    {
        if( null != m_dialogActivity && m_dialogActivity.isShowing() )
            m_dialogActivity.dismiss();
        m_dialogActivity = null;
    }

    public static void promptForSelection( final Context ctx, final String title, final List< Integer > items_id, final DialogInterface.OnClickListener listener )
    {
        // Resource ids are resolved in order, so a clicked position is also the index into
        // items_id.
        final String[] items = new String[ items_id.size() ];
        for( int i = 0; i < items_id.size(); ++i )
        {
            items[ i ] = ctx.getString( items_id.get( i ) );
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
        builder.setTitle( title );
        builder.setCancelable( true );
        builder.setItems( items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int position )
            {
                // The dialog is dismissed after the listener runs, and also when no listener is
                // given.
                if( null != listener )
                    listener.onClick( dialog, position );
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
