// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

import android.app.Activity;

public class InterstitialAd {
	public InterstitialAd(Activity activity) {
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	public void startInterstitial() {
	}
}
