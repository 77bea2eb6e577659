/*
 * Edit text that reports user activity to one optional callback: every key event seen before the
 * input method, every text change, and every editor action. Key events and text changes report
 * IME_ACTION_NONE, while editor actions pass their action id, so the callback can tell an action
 * such as done from plain typing.
 */
package com.cytetix.control;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class WatchedEditText extends EditText
{
    public WatchedEditText( Context context )
    {
        super( context );
    }

    public WatchedEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public WatchedEditText( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Fires for every pre-IME key event, down and up alike, and returning false leaves normal
        // key handling in place.
        if (myCallback != null)
            myCallback.watchedKeyPressOccurred(EditorInfo.IME_ACTION_NONE);

        return false;
    }

    private WatchedKeyCallback myCallback;
    private TextWatcher textWatcher;

    public void setCallback(WatchedKeyCallback callback)
    {
        myCallback = callback;
        // A null callback detaches the watcher and the editor action listener, so nothing calls
        // into a missing callback.
        if (myCallback == null)
        {
            if (textWatcher != null )
                this.removeTextChangedListener(textWatcher);

            textWatcher = null;
            this.setOnEditorActionListener(null);
        }
        else
        {
            // The previous watcher is removed first, so repeated calls keep one watcher instead of
            // reporting each change several times.
            if (textWatcher != null)
                this.removeTextChangedListener(textWatcher);

            textWatcher = new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Reads the field at call time, so it reaches whichever callback is current.
                    myCallback.watchedKeyPressOccurred(EditorInfo.IME_ACTION_NONE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            };

            this.addTextChangedListener(textWatcher);

            this.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    myCallback.watchedKeyPressOccurred(actionId);
                    // Returning false lets the editor's default handling of the action still run.
                    return false;
                }
            });
        }
    }

    public interface WatchedKeyCallback
    {
        public abstract void watchedKeyPressOccurred(int actionType);
    }
}
