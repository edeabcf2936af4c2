// Stand-in for the AdFit ad SDK: only the members that ViewableChecker calls, done through Android.
package com.kakao.adfit.ads;

import android.util.Log;

public class Logger {
    private static final String TAG = "AdFit";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
