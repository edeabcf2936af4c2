// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

public interface InterstitialAdListener {
	void onInterstitialAdReceived(String adapterName, InterstitialAd ad);

	void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad);

	void onInterstitialAdShown(String adapterName, InterstitialAd ad);

	void onInterstitialAdClosed(InterstitialAd ad);

	void onLeftClicked(String adapterName, InterstitialAd ad);

	void onRightClicked(String adapterName, InterstitialAd ad);
}
