/*
 * Writes info messages to the Android log under one fixed tag.
 */
package com.draneren.qkds.app;

import android.util.Log;

public class Logger {
    private static String TAG = "gvoice";

    public static void info( String msg ) {
        Log.i ( TAG, msg );
    }
}
