/*
 * Blocks typed or pasted text that holds emoji or other supplementary characters. Returning an
 * empty string drops the whole inserted range, while returning null lets Android keep the input
 * unchanged.
 */
package com.cytetix.common;

import android.text.InputFilter;
import android.text.Spanned;

public class EmojiInputFilter implements InputFilter
    {
    @Override
    public CharSequence filter(CharSequence sequence, int start, int end, Spanned dest, int dstart, int end2)
        {
        String result = "";

        // Reject the whole input if any character is a surrogate (type 19).
        for(int i = start; i < end; i++)
            {
            if (Character.getType(sequence.charAt(i)) == 19)
                {
                return result;
                }
            }
        return null;
        }             
    }
