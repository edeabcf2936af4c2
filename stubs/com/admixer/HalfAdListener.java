// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

public interface HalfAdListener {
	void onHalfAdReceived(String adapterName, HalfAd ad);

	void onHalfAdFailedToReceive(int code, String message, HalfAd ad);

	void onHalfAdShown(String adapterName, HalfAd ad);

	void onHalfAdClosed(HalfAd ad);

	void onLeftClicked(String adapterName, HalfAd ad);

	void onRightClicked(String adapterName, HalfAd ad);
}
