package com.dalrirex.teretere.rajab192;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad network is built in, so no ad is ever loaded or shown: the ad
 * container is emptied and hidden. A screen's layout may have no container, in which case null is
 * passed.
 */
public class AdHelper {

	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen restarts. No ad was loaded, so there is nothing to reset. */
	public static void resetAds() {
	}
}
