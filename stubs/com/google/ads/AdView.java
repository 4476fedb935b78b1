// Stand-in for the ad SDK's AdView (an outside ad service, not rebuilt): it shows no ad and only
// logs each request, so a run shows when the game asks for one.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "ad requested");
	}

	/**
	 * Frees the ad view; the activity calls it on destroy.
	 */
	public void destroy() {
	}
}
