// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

public interface AdViewListener {
	void onReceivedAd(String adapterName, AdView view);

	void onFailedToReceiveAd(int errorCode, String errorMsg, AdView view);

	void onClickedAd(String adapterName, AdView view);
}
