/*
 * Gives a button automatic press, focus and disabled feedback by wrapping every background it is
 * given in a one-layer drawable that recolors itself when the button's state changes. It also
 * treats releasing the D-pad center key as a click.
 */
package com.cytetix.control;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;

public class SAutoBgButton extends Button
{
    public SAutoBgButton( Context context )
    {
        super( context );
    }

    public SAutoBgButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public SAutoBgButton( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    @Override
    public void setBackground( Drawable d )
    {
        // Both background setters wrap, so a background set through either path gets the state
        // handling.
        super.setBackground( new SAutoBgButtonBackgroundDrawable( d ) );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void setBackgroundDrawable( Drawable d )
    {
        super.setBackgroundDrawable( new SAutoBgButtonBackgroundDrawable( d ) );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Releasing the D-pad center key clicks and drops focus, and returning true consumes the
        // event so the superclass does not handle it as well.
        if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
        {
            this.performClick();
            this.clearFocus();
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    protected class SAutoBgButtonBackgroundDrawable extends LayerDrawable
    {
        /**
         * LightingColorFilter multiplies each channel: 0xCC over 0xFF scales red, green and blue
         * to about 80 percent when pressed, and the add of 1 nudges only blue by one step. The
         * focus multiplier zeroes red and keeps green and blue.
         */
        protected ColorFilter       _pressedFilter  = new LightingColorFilter( 0xFFCCCCCC, 1 );
        protected ColorFilter       _focusedFilter  = new LightingColorFilter( 0xFF00FFFF, 1 );

        /**
         * Alpha 100 of 255 leaves a disabled button about 39 percent opaque.
         */
        protected int               _disabledAlpha  = 100;
        protected int               _enabledAlpha   = 255;

        public SAutoBgButtonBackgroundDrawable( Drawable d )
        {
            super( new Drawable[] { d } );
        }

        @Override
        protected boolean onStateChange( int[] states )
        {
            boolean enabled = false;
            boolean pressed = false;
            boolean focused = false;

            // Each flag is set if its attribute appears anywhere in the state array; absent
            // attributes leave it false.
            for ( int i = 0; i < states.length; i++ )
            {
                if ( states[ i ] == android.R.attr.state_enabled )
                {
                    enabled = true;
                }
                else if ( states[ i ] == android.R.attr.state_pressed )
                {
                    pressed = true;
                }
                else if ( states[ i ] == android.R.attr.state_focused )
                {
                    focused = true;
                }
            }

            // mutate keeps the filter and alpha from reaching other drawables that share this
            // one's constant state.
            mutate();

            if ( enabled )
            {
                setAlpha( _enabledAlpha );
            }

            // Pressed wins over focused, so a state of enabled, pressed and focused gets the
            // pressed filter; disabled clears any filter and applies the low alpha.
            if ( enabled && pressed )
            {
                setColorFilter( _pressedFilter );
            }
            else if ( enabled && focused )
            {
                setColorFilter( _focusedFilter );
            }
            else if ( !enabled )
            {
                setColorFilter( null );
                setAlpha( _disabledAlpha );
            }
            else
            {
                setColorFilter( null );
            }

            invalidateSelf();
            return super.onStateChange( states );
        }

        /**
         * Returning true makes the view pass drawable state changes here; without it onStateChange
         * would not be called.
         */
        @Override
        public boolean isStateful()
        {
            return true;
        }
    }
}
