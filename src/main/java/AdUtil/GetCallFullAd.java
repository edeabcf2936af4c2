/*
 * Requests and starts a full-screen interstitial ad for the given activity, keeping it in one
 * static field that every call shares. The listener clears that field when an ad is received,
 * fails to load or is closed. The method itself also clears it right after startInterstitial
 * returns, so the field is null once CallFullAD finishes.
 */
package AdUtil;

import android.app.Activity;

import com.admixer.AdInfo;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;

public class GetCallFullAd{
	
	/**
	 * Shared by all calls; a second call overwrites whatever the first one left here.
	 */
	static InterstitialAd interstialAd;

	public static void CallFullAD(Activity activity){
		AdInfo adInfo=new AdInfo("YOUR_ADMIXER_APP_KEY");
		interstialAd = new InterstitialAd(activity);	
		interstialAd.setAdInfo(adInfo, activity);
		interstialAd.setInterstitialAdListener(new InterstitialAdListener() {
			
			@Override
			public void onInterstitialAdShown(String adapterName, InterstitialAd ad) {
			}
			
			@Override
			public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
				interstialAd = null;
			}
			

			@Override
			public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
				interstialAd = null;
			}
			
			@Override
			public void onRightClicked(String adapterName, InterstitialAd ad) {
			}
			
			@Override
			public void onLeftClicked(String adapterName, InterstitialAd ad) {
			}
			@Override
			public void onInterstitialAdClosed(InterstitialAd ad) {
				interstialAd = null;
			}
		});
		
		// The key and the listener are set before the load starts, so the result of this request
		// reaches the callbacks above.
		interstialAd.startInterstitial();
		interstialAd = null;
	}
}
