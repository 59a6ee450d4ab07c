/*
 * Shows one banner ad from AdFit or AdMob inside a given LinearLayout and switches networks when
 * an ad fails. The constructor settles adType, with TYPE_RANDOM picking an alternate type at
 * random, and sets currentType to the matching STATE_ constant. pauseAds and resumeAds act only on
 * the view that currentType names. For alternate types, the failure listeners call reload, which
 * hides the current view and moves currentType along the chain AdFit, then AdMob, then none, using
 * resolveType. destroy releases both views and empties the layout.
 */
package com.velvitia.photo.selfie.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.kakao.adfit.publisher.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class AdController {
	
	static final String TAG = AppConfig.buildLogTag(AdController.class);

	/**
	 * TYPE_ values are what the caller asks for; only the _ALT variants let the failure listeners
	 * switch networks, as isAltType decides.
	 */
	public final static int TYPE_ADMOB = 1;
	public final static int TYPE_ADFIT = 2;
	public final static int TYPE_ADMOB_ALT = 11;
	public final static int TYPE_ADFIT_ALT = 12;
	public final static int TYPE_RANDOM = 20;
	public final static int TYPE_NONE = 0;
	/**
	 * STATE_ values say which network is on screen; STATE_ADMOB and STATE_ADFIT equal TYPE_ADMOB
	 * and TYPE_ADFIT, which resolveType depends on when it switches on a state.
	 */
	public final static int STATE_ADMOB = 1;
	public final static int STATE_ADFIT = 2;
	public final static int STATE_NONE = 3;
	/**
	 * Matches no STATE_ constant, so an adType outside the four handled types leaves pauseAds,
	 * resumeAds and reload's fallback without a view to act on.
	 */
	final static int DEFAULT_STATE = 0;
	
	private AdView adView = null;
	private com.google.android.gms.ads.AdView admobView = null;

	private Context context = null;
	private Activity activity = null;

	private LinearLayout adLayout = null;

	private int adType = TYPE_ADFIT;
	int currentType = DEFAULT_STATE;

	public AdController(Context context, Activity activity, LinearLayout layout, int adType) {
		this.adLayout = layout;
		this.context = context;
		this.activity = activity;

		// Shuffling and taking element 0 makes each listed alternate type equally likely, and an
		// alternate type keeps fallback enabled.
		if (adType == TYPE_RANDOM) {
			List<Integer> list = new ArrayList<Integer>();
			if ("YOUR_ADFIT_CLIENT_ID" != null) list.add(TYPE_ADFIT_ALT);
			if ("YOUR_ADMOB_AD_UNIT_ID" != null) list.add(TYPE_ADMOB_ALT);
			Collections.shuffle(list);
			this.adType = list.get(0);
		} else {
			this.adType = adType;
		}

		// Both the plain and the alternate type of a network load the same ID; they differ only in
		// what the failure listeners do afterwards.
		switch (this.adType) {
		case TYPE_ADFIT:
		case TYPE_ADFIT_ALT:
			currentType = STATE_ADFIT;
			loadAdFit("YOUR_ADFIT_CLIENT_ID", adLayout);
			break;
		case TYPE_ADMOB:
		case TYPE_ADMOB_ALT:
			currentType = STATE_ADMOB;
			loadAdMob("YOUR_ADMOB_AD_UNIT_ID", adLayout);
			break;
		}

		Log.d(TAG, "mAdType : " + this.adType);
		
		admobView = null;
	}

	/**
	 * Maps the current state to the next one in the fallback chain: STATE_ADFIT (2) gives
	 * STATE_ADMOB (1), STATE_ADMOB (1) gives STATE_NONE (3), and STATE_NONE stays 3. If the chosen
	 * network has no ID, it resolves once more from that network.
	 */
	private int resolveType(int type, int alttype) {
		int nextType = alttype;
		switch (nextType) {
		case TYPE_ADMOB:
			nextType = STATE_NONE;
			break;
		case TYPE_ADFIT:
			nextType = STATE_ADMOB;
			break;

		}
		if (type != nextType) {
			if (nextType == STATE_ADFIT && "YOUR_ADFIT_CLIENT_ID" == null) {
				nextType = resolveType(type, nextType);
			} else if (nextType == STATE_ADMOB && "YOUR_ADMOB_AD_UNIT_ID" == null) {
				nextType = resolveType(type, nextType);
			}
		}
		return nextType;
	}

	/**
	 * Hides and pauses the current view before switching. From STATE_ADFIT it shows AdMob, reusing
	 * an existing view through resumeAds. From STATE_ADMOB the result is STATE_NONE, so
	 * currentType stays STATE_ADMOB and the ad stays hidden.
	 */
	final void reload() {
		pauseAds(false);

		switch (resolveType(currentType, currentType)) {
		case STATE_NONE:
			break;
		case STATE_ADFIT:
			currentType = STATE_ADFIT;
			if (adView == null) {
				loadAdFit("YOUR_ADFIT_CLIENT_ID", adLayout);
			} else {
				resumeAds();
			}
			break;
		case STATE_ADMOB:
			currentType = STATE_ADMOB;
			if (admobView == null) {
				loadAdMob("YOUR_ADMOB_AD_UNIT_ID", adLayout);
			} else {
				resumeAds();
			}
			break;
		}
	}

	/**
	 * With keepVisible false the view is also set to GONE, so it takes no space in the layout
	 * until resumeAds.
	 */
	public void pauseAds(boolean keepVisible) {
		Log.d(TAG, "pauseAds ========================================");

		switch (currentType) {
		case STATE_ADFIT:
			if (adView != null) {
				if (!keepVisible) {
					adView.setVisibility(View.GONE);
				}
				adView.pause();
			}
			break;
		case STATE_ADMOB:
			if (admobView != null) {
				if (!keepVisible) {
					admobView.setVisibility(View.GONE);
				}
				admobView.pause();
			}
			break;
		}
	}

	/**
	 * Makes the view VISIBLE again in case pauseAds hid it.
	 */
	public void resumeAds() {
		Log.d(TAG, "resumeAds ========================================");
		switch (currentType) {
		case STATE_ADFIT:
			if (adView != null) {
				adView.setVisibility(View.VISIBLE);
				adView.resume();
			}
			break;
		case STATE_ADMOB:
			if (admobView != null) {
				admobView.setVisibility(View.VISIBLE);
				admobView.resume();
			}
			break;
		}
	}

	final boolean isAltType() {
		switch (adType) {
		case TYPE_ADFIT_ALT:
		case TYPE_ADMOB_ALT:
			return true;
		}
		return false;
	}

	private void loadAdFit(final String adid, final LinearLayout adLayout) {
		// ad loading is disabled
	}

	private void loadAdMob(final String adsId, final LinearLayout adLayout) {
		// ad loading is disabled
	}

	/**
	 * Destroys whichever views exist and nulls them, so a repeated call does nothing to them. It
	 * then clears the layout and asks for garbage collection.
	 */
	public void destroy(boolean all) {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (admobView != null) {
			Log.d(TAG, "ADMOB destroy!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			admobView.destroy();
			admobView = null;
		}

		if (adLayout != null) {
			adLayout.removeAllViews();
		}

		System.gc();
	}

}
