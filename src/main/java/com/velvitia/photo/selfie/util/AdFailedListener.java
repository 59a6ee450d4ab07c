/*
 * Handles AdFit load failures for an AdController. When AdFit is on screen and the controller uses
 * an alternate type, it asks the controller to reload, which moves to AdMob. It then logs the
 * failure's error name and message.
 */
package com.velvitia.photo.selfie.util;

import android.util.Log;

import com.kakao.adfit.publisher.AdView;
import com.kakao.adfit.publisher.impl.AdError;

class AdFailedListener implements AdView.OnAdFailedListener {

	final AdController adController;
	
	public AdFailedListener(AdController adController) {
		this.adController = adController;
	}
	
	@Override
	public void OnAdFailed(AdError error, String errorMsg) {
		// Both checks are needed: a failure arriving after the controller has left AdFit, or for a
		// non-alternate type, must not advance the chain.
		if (adController.currentType == AdController.STATE_ADFIT && adController.isAltType()) {
			adController.reload();
		}
		
		// compareTo returning 0 means the error is that exact constant; an error matching none of
		// these gets no name line, only the message below.
		if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_FAILTODRAW");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_HTTPFAILED");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_INVALID_DEVICE) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_INVALID_DEVICE");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_INVALIDAD) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_INVALIDAD");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_NOAD) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_NOAD");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_PERMISSION_DENIED) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_PERMISSION_DENIED");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_SDKEXCEPTION");
		} else if (error.compareTo(AdError.AD_DOWNLOAD_ERROR_UNKNOWN_CLIENTID) == 0) {
			Log.d(AdController.TAG, "ADAM failed : AD_DOWNLOAD_ERROR_UNKNOWN_CLIENTID");
		}
		Log.d(AdController.TAG, "adam adv failed : " + errorMsg);
	}

}
