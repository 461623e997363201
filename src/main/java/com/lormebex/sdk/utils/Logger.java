package com.lormebex.sdk.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;

public class Logger {

    public static int LOG_LEVEL_VERBOSE=0;
    public static int LOG_LEVEL_DEBUG=1;
    public static int LOG_LEVEL_INFO=2;
    public static int LOG_LEVEL_WARN=3;
    public static int LOG_LEVEL_ERROR=4;

    public static int LOG_LEVEL=LOG_LEVEL_INFO;

    /**
     * send a debug log message
     * @param tag tag
     * @param msg message
     */
    public static void d(String tag, String msg) {
        if (LOG_LEVEL <= LOG_LEVEL_DEBUG)
            Log.d(tag, msg);
    }

    /**
     * send a verbose log message
     * @param tag tag
     * @param msg message
     */
    public static void v(String tag, String msg) {
        if (LOG_LEVEL <= LOG_LEVEL_VERBOSE)
            Log.v(tag, msg);
    }

    /**
     * send a warning log message
     * @param tag tag
     * @param msg message
     */
    public static void w(String tag, String msg) {
        if (LOG_LEVEL_WARN >= LOG_LEVEL)
            Log.w(tag, msg);
    }

    /**
     * send an error log message
     * @param tag tag
     * @param msg message
     */
    public static void e(String tag, String msg) {
        if (LOG_LEVEL_ERROR >= LOG_LEVEL)
            Log.e(tag, msg);
    }

    /**
     * send an info log message
     * @param tag tag
     * @param msg message
     */
    public static void i(String tag, String msg) {
        if (LOG_LEVEL_INFO >= LOG_LEVEL)
            Log.i(tag, msg);
    }

    public static void debugToast(Context context, String message){
    	if(GumpSDK.getSettings().isDebugToast()){
    		  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    	}
    }
}
