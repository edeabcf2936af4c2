// Stand-in for the AdFit ad SDK: only the members that ViewableChecker calls, done through Android.
package com.kakao.adfit.common.report;

import android.util.Log;

public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable e) {
        Log.e("ErrorReporter", "error reported", e);
    }
}
