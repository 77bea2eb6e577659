package com.cytetix.control;

/**
 * Callbacks ListPreferenceRefresh invokes when its dialog is created, when Refresh is clicked, and
 * when the dialog closes.
 */
public interface ListPreferenceRefresh_Listener
    {
        public abstract void onNeutralClicked();
        public abstract void onDialogClosed( boolean positiveResult );
        public abstract void onDialogCreate();
    }
