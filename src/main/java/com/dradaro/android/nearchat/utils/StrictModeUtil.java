/*
 * Exposes a static method that takes a Context and has an empty body, so calling it has no effect.
 */
package com.dradaro.android.nearchat.utils;

import android.content.Context;

public class StrictModeUtil {

    public static void activarStrictMode( Context context ){
    } 
    
}
