/*
 * Limits a text field to mMax lines by rejecting any insertion that contains a newline once the
 * current text already holds mMax - 1 newlines. Insertions without a newline always pass.
 * countOccurrences counts the newlines with a plain scan.
 */
package com.cytetix.common;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLinesInputFilter implements InputFilter
    {
    private final int mMax;

    public MaxLinesInputFilter(int max)
        {
        mMax = max;
        }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
        int keep = countOccurrences(source.toString(), '\n');
        int dest_cnt = countOccurrences(dest.toString(), '\n');

        // With mMax 3, text that already has two newlines refuses a third, so at most three lines
        // remain.
        if (dest_cnt >= (mMax - 1) && keep > 0)
            return ""; // source filter out...
        else
            return null; // keep original
        }

    public int getMax()
        {
        return mMax;
        }
    

    public static int countOccurrences(String haystack, char needle)
        {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++)
            {
            if (haystack.charAt(i) == needle)
                count++;
            }
        return count;
        }
    }
