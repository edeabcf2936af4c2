// Stand-in for the AdFit ad SDK: only the members that ViewableChecker calls, done through Android.
package com.kakao.adfit.common.viewable;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

class DeviceState {
    static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
