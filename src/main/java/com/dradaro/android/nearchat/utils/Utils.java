/*
 * Reads an EditText's current text as a String with leading and trailing whitespace removed. A
 * null EditText throws NullPointerException.
 */
package com.dradaro.android.nearchat.utils;

import android.widget.EditText;

public class Utils {

    /**
     * Returns the trimmed text from an EditText.
     * @param et The {@link EditText} from which to get the text
     * @return The trimmed text from the EditText
     */
    public static String getTextFromEditText( EditText et ){
        return et.getText().toString().trim();
    }
    
}
