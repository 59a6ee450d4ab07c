/*
 * Builds a store link for the app's own package, or for tstoreId with STORE_TSTORE, and hands it
 * to LinkOpener.openLink with the second context.
 */
package com.velvitia.base.util;

import android.content.Context;

public class StoreLauncher {
	public static final int STORE_GOOGLE = 0;
	public static final int STORE_AMAZON = 1;
	public static final int STORE_TSTORE = 2;
	public static final int STORE_APPSTORE = 3;
	
	public static void openStore(int store, Context srcContext, Context context, String tstoreId) {
		String packageName = srcContext.getPackageName();
		String linkUrl = "";
		// An unknown store value leaves linkUrl empty, and openLink is still called with "".
		switch (store) {
		case STORE_GOOGLE:
			linkUrl = "market://details?id=" + packageName;
			break;
		case STORE_AMAZON:
			linkUrl = "amzn://apps/android?p=" + packageName;
			break;
		case STORE_TSTORE:
			linkUrl = "tstore://PRODUCT_VIEW/" + tstoreId;
			break;
		case STORE_APPSTORE:
			linkUrl = "appstore://store?packageName=" + packageName;
			break;
		}
		
		LinkOpener.openLink(context, linkUrl);
	}
}
