/*
 * Image button whose image is wrapped in a drawable that tints on press and focus and fades when
 * disabled, like the background button but applied to the image. Two custom XML attributes can
 * make a disabled button swap its background for a separate hide image and restore the original
 * background on re-enable. The attribute constructors capture the inflated background first and
 * then read those attributes, and the drawable's state callback uses both.
 */
package com.cytetix.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.cytetix.safetylink.R;
import com.cytetix.service.GlobalData;

public class SAutoImageButton extends ImageButton
{
    /**
     * These stay at their defaults when built with only a Context, because that constructor reads
     * no attributes, so the hide swap is then off.
     */
    private boolean enableHide = false;
    private Drawable hideImage = null;

    private Drawable backgroundImage = null;

    public SAutoImageButton( Context context )
    {
        super( context );
    }

    public SAutoImageButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // Taken after super has applied the XML background and before any swap, so it is the
        // background restored on re-enable.
        backgroundImage = this.getBackground();

        setCustomAttributes( attrs );
    }

    public SAutoImageButton( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        backgroundImage = this.getBackground();

        setCustomAttributes( attrs );
    }

    private void setCustomAttributes( AttributeSet attrs )
    {
        // Attributes are resolved through the application context from GlobalData rather than the
        // view's own context; the array is recycled once read.
        TypedArray a = GlobalData.GetApplicationContext().obtainStyledAttributes( attrs, R.styleable.SL_SAutoImageButton );

        final int N = a.getIndexCount();

        // Only attributes present in the XML appear among the indexes, so absent ones keep their
        // field defaults.
        for ( int i = 0; i < N; ++i )
        {
            int attr = a.getIndex( i );
            // Attribute 0 enables hiding, attribute 1 is the image shown while hidden
            switch ( attr )
            {
                case 0:
                    enableHide = a.getBoolean( attr, false );
                    break;
                case 1:
                    hideImage = a.getDrawable( attr );
                    break;
            }
        }

        a.recycle();

        return;
    }

    @Override
    public void setImageDrawable( Drawable drawable )
    {
        // Every image set through this method is wrapped, so it gets the tint and fade below.
        super.setImageDrawable( new SAutoImageButtonDrawable( drawable ) );
    }

    protected class SAutoImageButtonDrawable extends LayerDrawable
    {
        protected ColorFilter _pressedFilter = new LightingColorFilter( 0xFFCCCCCC, 1 );
        /**
         * The focus multiplier scales red to 0xB2 over 0xFF, about 70 percent, a milder cyan tint
         * than the background button's; pressed scales all channels to about 80 percent.
         */
        protected ColorFilter _focusedFilter = new LightingColorFilter( 0xFFB2FFFF, 1 );

        protected int _disabledAlpha = 100;
        protected int _enabledAlpha = 255;

        public SAutoImageButtonDrawable( Drawable d )
        {
            super( new Drawable[] { d } );
        }

        @Override
        protected boolean onStateChange( int[] states )
        {
            boolean enabled = false;
            boolean pressed = false;
            boolean focused = false;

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

            this.mutate();

            if ( enabled )
            {
                this.setAlpha( _enabledAlpha );

                // setBackground here resolves to the enclosing button, since the layer drawable
                // has no such method; re-enabling puts the captured background back.
                if ( enableHide )
                {
                    // setBackground exists only from API 16, so older versions use the deprecated
                    // setBackgroundDrawable.
                    if ( Build.VERSION.SDK_INT < 16 )
                    {
                        setBackgroundDrawable( backgroundImage );
                    }
                    else
                    {
                        setBackground( backgroundImage );
                    }
                }
            }

            if ( enabled && pressed )
            {
                this.setColorFilter( _pressedFilter );
            }
            else if ( enabled && focused )
            {
                this.setColorFilter( _focusedFilter );
            }
            else if ( !enabled )
            {
                this.setColorFilter( null );
                this.setAlpha( _disabledAlpha );

                // A disabled button with hiding on shows hideImage as its background; if that
                // attribute was not given, hideImage is null and the background is cleared.
                if ( enableHide )
                {
                    if ( Build.VERSION.SDK_INT < 16 )
                    {
                        setBackgroundDrawable( hideImage );
                    }
                    else
                    {
                        setBackground( hideImage );
                    }
                }
            }
            else
            {
                this.setColorFilter( null );
            }

            this.invalidateSelf();
            return super.onStateChange( states );
        }

        /**
         * Needed for the image view to forward state changes to this drawable.
         */
        @Override
        public boolean isStateful()
        {
            return true;
        }
    }
}
