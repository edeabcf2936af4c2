/*
 * Wraps a HalfAdView and registers itself as that view's listener, so every view callback passes
 * through here before reaching the optional listener set by setHalfAdListener. The two load calls
 * record the instance in the static currentHalfAd. Failure, close or stopHalfAd then run clear,
 * which drops the listener and frees that static slot.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;

public class HalfAd implements HalfAdListener {
	
	HalfAdView adView;
	HalfAdListener listener;
	
	public HalfAd(Context context)
	{
		adView = new HalfAdView(context);
		adView.setAdViewListener(this);
	}
	
	public void setHalfAdListener(HalfAdListener listener)
	{
		this.listener = listener;
	}
	
	
	/**
	 * startHalfAd and loadHalfAd differ only in the flag passed to startLoad, and both mark this
	 * instance as the current one.
	 */
	public void startHalfAd()
	{
		adView.startLoad(false);
		currentHalfAd = this;
	}
	
	public void stopHalfAd()
	{
		adView.stopHalfAd();
		
		clear();
	}
	
	public void loadHalfAd()
	{
		adView.startLoad(true);
		currentHalfAd = this;
	}
		
	public boolean showHalfAd()
	{
		return adView.showHalfAd();
	}
	
	public void closeHalfAd()
	{
		if(adView != null)
		{
			adView.closeHalfAd();
		}
	}
	
	public void setAdInfo(AdInfo adInfo, Activity activity)
	{
		adView.setAdInfo(adInfo, activity);
	}
	
	public void setAdapterOption(String key, String value, Boolean state)
	{
		adView.setAdapterOption(key, value, state);
	}
	
	public String getCurrentAdapterName()
	{
		return adView.getCurrentAdapterName();
	}
	
	public String getLoadingAdapterName()
	{
		return adView.getLoadingAdapterName();
	}
	
	@Override
	public void onHalfAdReceived(String adapterName, HalfAd ad) {
		if(listener != null)
		{
			// Received, shown and click callbacks forward this wrapper, while failure and close
			// forward the ad argument they were given.
			listener.onHalfAdReceived(adapterName, this);
		}
	}

	@Override
	public void onHalfAdFailedToReceive(int code, String message, HalfAd ad) {
		if(listener != null)
		{
			listener.onHalfAdFailedToReceive(code, message, ad);
		}
		
		// The listener is told first and only then cleared, so it still receives the failure.
		clear();
	}

	@Override
	public void onHalfAdClosed(HalfAd ad) {
		if(listener != null)
		{
			listener.onHalfAdClosed(ad);
		}
		
		clear();
	}
	
	@Override
	public void onHalfAdShown(String adapterName, HalfAd ad) {
		if(listener != null)
		{
			listener.onHalfAdShown(adapterName, this);
		}
	}
	
	@Override
	public void onLeftClicked(String adapterName, HalfAd ad) {
		if(listener != null)
		{
			listener.onLeftClicked(adapterName, this);
		}
	}

	@Override
	public void onRightClicked(String adapterName, HalfAd ad) {
		if(listener != null)
		{
			listener.onRightClicked(adapterName, this);
		}
	}	
	
	static HalfAd currentHalfAd;
	
	/**
	 * Resets the static slot only while currentHalfAd still points here, so a newer instance
	 * started later keeps its slot.
	 */
	void clear()
	{
		listener = null;
		
		if(currentHalfAd == this)
		{
			currentHalfAd.setHalfAdListener(null);
			currentHalfAd = null;
		}
	}
}
