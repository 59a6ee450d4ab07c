/*
 * Handles AdMob load failures: for alternate types, error codes 0 and 3 make the controller
 * reload, which hides the ad because AdMob is last in the chain.
 */
package com.velvitia.photo.selfie.util;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {
	
	final AdController adController;

	public AdLoadListener(AdController adController) {
		this.adController = adController;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		if (adController.isAltType()) {
			// Other error codes leave the current view as it is.
			switch (errorCode) {
			case 0: // internal error
			case 3: // no fill
				adController.reload();
				break;
			}
		}
	}


}
