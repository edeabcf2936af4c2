// Stand-in for the AdFit ad SDK: only the members that ViewableChecker calls, done through Android.
package com.kakao.adfit.common.viewable;

import android.content.Context;

class ScreenSize {
    static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
