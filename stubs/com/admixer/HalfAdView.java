// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class HalfAdView {
	public HalfAdView(Context context) {
	}

	public void setAdViewListener(HalfAdListener listener) {
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
	}

	public void setAdapterOption(String key, String value, Boolean state) {
	}

	public void startLoad(boolean preload) {
	}

	public void stopHalfAd() {
	}

	/** No ad is ever loaded, so there is none to show. */
	public boolean showHalfAd() {
		return false;
	}

	public void closeHalfAd() {
	}

	public String getCurrentAdapterName() {
		return null;
	}

	public String getLoadingAdapterName() {
		return null;
	}
}
