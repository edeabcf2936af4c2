package AdUtil;

import android.app.Activity;
import android.util.Log;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.melneza.fakecall.R;

public class GetCallAd{
	
	/**
	 * Looks up ad_view in the activity's current layout, so call this only after setContentView.
	 * Otherwise findViewById returns null and the view cannot be used.
	 */
	public static void CallAd(Activity activity){
		AdInfo adInfo = new AdInfo("YOUR_ADMIXER_APP_KEY");
		
		AdView adView = activity.findViewById(R.id.ad_view);
		adView.setAdInfo(adInfo, activity);
		
		adView.setAdViewListener(new AdViewListener() {
			
			@Override
			public void onReceivedAd(String adapterName, AdView view) {
				Log.e("FAIL","FAIL");
			}
			
			@Override
			public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView view) {
				Log.e("FAIL","FAIL");
			}
			
			@Override
			public void onClickedAd(String adapterName, AdView view) {
				Log.e("FAIL","FAIL");
			}
		});
	}
}
