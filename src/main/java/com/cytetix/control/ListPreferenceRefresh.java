/*
 * Extends the list preference dialog with a neutral Refresh button that reopens the dialog instead
 * of closing it, and forwards dialog creation, closing and refresh clicks to one optional
 * listener. showDialog replaces the button's click handling after the dialog exists; a refresh
 * tells the listener, dismisses, and shows the dialog again so the list is built anew.
 */
package com.cytetix.control;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ListPreferenceRefresh extends ListPreference
{
    public ListPreferenceRefresh( Context context )
    {
        super( context );
    }

    public ListPreferenceRefresh( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public ListPreferenceRefresh( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    public ListPreferenceRefresh( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    @Override
    protected void onDialogClosed( boolean positiveResult )
    {
        // The listener hears the result before the superclass handles it, so it runs before a
        // chosen value is stored.
        if ( onDialogListener != null )
        {
            onDialogListener.onDialogClosed( positiveResult );
        }

        super.onDialogClosed( positiveResult );
    }

    @Override
    protected View onCreateDialogView()
    {
        if ( onDialogListener != null )
        {
            onDialogListener.onDialogCreate();
        }

        return super.onCreateDialogView();
    }

    @Override
    protected void onPrepareDialogBuilder( AlertDialog.Builder builder )
    {
        super.onPrepareDialogBuilder( builder );

        // A null click handler is given here because the button is wired in showDialog; the
        // builder's own handling would close the dialog on click.
        builder.setNeutralButton( "Refresh", null );
    }

    @Override
    protected void showDialog( final Bundle state )
    {
        super.showDialog( state );

        // The button exists only once super.showDialog has shown the dialog, so the lookup must
        // follow that call. Setting the view's click listener directly keeps the dialog open after
        // a click; with no listener set, a click does nothing.
        Button nb = (( AlertDialog ) getDialog() ).getButton( AlertDialog.BUTTON_NEUTRAL );
        final AlertDialog dialog = ( AlertDialog )getDialog();
        final ListPreferenceRefresh preference = this;

        nb.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( onDialogListener != null )
                {
                    onDialogListener.onNeutralClicked();
                    dialog.dismiss();
                    onDialogListener.onDialogCreate();
                    // Reopens with a null state, so the dialog is built fresh rather than restored
                    // from saved state.
                    preference.showDialog( null );
                }
            }
        } );

        return;
    }

    private ListPreferenceRefresh_Listener onDialogListener;

    public void setOnListener( ListPreferenceRefresh_Listener onDialogListener )
    {
        this.onDialogListener = onDialogListener;
    }
}
