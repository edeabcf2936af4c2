// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdInfo(AdInfo adInfo, Activity activity) {
	}

	public void setAdViewListener(AdViewListener listener) {
	}
}
