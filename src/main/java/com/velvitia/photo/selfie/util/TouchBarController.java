package com.velvitia.photo.selfie.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.image.ImageLoader;
import com.velvitia.base.popup.AnalyticsListener;
import com.velvitia.base.popup.ListItem;
import com.velvitia.base.util.PackageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Rotates a banner image through a list of promoted apps that are not
 * installed yet, and opens the app's link when the banner is clicked.
 */
public class TouchBarController {
	static final String appTag = "tcbapp";

	// Handler for the banner refresh
	Handler handler = null;

	// To refresh every 45 secs
	static final int REFRESH_DELAY_MS = 1000 * 45;

	// List of tcb objects
	List<ListItem> banners = null;

	Context context = null;
	Activity activity = null;
	ImageLoader imageLoader = null;
	LayoutInflater inflater = null;
	int currentIndex = -1;
	
	LinearLayout container = null;
	AnalyticsListener listener = null;
	
	
	/**
	 * The container must be non-null. The given list is shuffled in place, so the caller's order
	 * changes.
	 */
	public TouchBarController(List<ListItem> banners, Handler handler, Context context, Activity activity, LinearLayout container, AnalyticsListener listener) {
		this.banners = banners;
		this.handler = handler;
		this.context = context;
		this.activity = activity;
		this.listener = listener;
		
		this.container = container;
		// Set click listener to the container
		this.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A -1 index means no banner is shown, so clicks are ignored.
				if (currentIndex >=0 && TouchBarController.this.banners != null) {
					ListItem item = TouchBarController.this.banners.get(currentIndex);
					if (TouchBarController.this.listener != null) {
						TouchBarController.this.listener.trackEvent(appTag, item.title, item.uri);
					}
					openUrl(item.uri);
				}
			}
		});
		
		// Image loader for the banner image
		imageLoader = new ImageLoader(context);
		imageLoader.targetSize = 96;
		imageLoader.configure(1, -1, 1.0f);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Mix tcb list
		if (banners != null) {
			Collections.shuffle(banners);
		}
	}

	long lastShownTime = 0L;

	/**
	 * When every app is installed the index becomes -1 and the image stays as it was.
	 */
	private void showNextBanner() {

		if (container != null && banners != null) {

			currentIndex = nextBannerIndex();

			if (currentIndex >= 0) {
				ImageView bannerView = (ImageView) container.findViewById(R.id.process_iv_tcb);
				
				// Change the image in the banner view
				ListItem currentBannerItem = banners.get(currentIndex);

				// Drop a cached banner image older than a week
				File fileCheck = imageLoader.getCacheFile(currentBannerItem.icon);
				if (fileCheck != null && fileCheck.exists())
				{
					if((System.currentTimeMillis() - fileCheck.lastModified())/1000 > 604800L) {
						fileCheck.delete();
					}
				}
				imageLoader.displayImage(currentBannerItem.icon, bannerView);

				lastShownTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The package name is everything after the first "id=", including any later parameters.
	 * Returns -1 when none from start onward is missing.
	 */
	private int findNextNotInstalled ( int start) {
		// Look for the app not installed from beginning
		for (int j=start; j<banners.size();j++) {
			ListItem item = banners.get(j);

			// Extract package name from annotation
			String url = item.uri;
			int pos = url.indexOf("id=");

			// Make sure the URL has a package name
			if (pos >= 0) {
				pos += "id=".length();
				String pkgName = url.substring(pos);
				
				// If found a not installed id, return the index as the
				// next banner
				if (PackageUtils.isPackageInstalled(activity, pkgName) == false) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * After wrapping, the reshuffle may put the banner just shown first again.
	 */
	private int nextBannerIndex() {
		// Find the next uninstalled app in the current loop
		int nextInModel = findNextNotInstalled(currentIndex + 1);

		if ( nextInModel < 0 ) {
			// The current loop is done, mix up banners and try again
			Collections.shuffle(banners);
			nextInModel = findNextNotInstalled(0);
		}

		return nextInModel;
	}

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/*
	 * Start from the handler and setup to call the nextInView Runnable.
	 */
	public void start() {
		if (handler != null) {

			// This first holds time elapsed since the last show. It is huge before any show, so
			// the first start shows a banner at once.
			long millisUntilNextShow = (System.currentTimeMillis() - lastShownTime);
			
			// The runnable for the show next. It reposts itself after each banner.
			Runnable nextInView = new Runnable() {
				@Override
				public void run() {
					showNextBanner();
					// Register the handler for the next
					handler.postDelayed(this, REFRESH_DELAY_MS);
				}
			};

			// Means now was last time + Refresh delay has already passed
			if (millisUntilNextShow >= REFRESH_DELAY_MS ) {
				// Show an banner immediately
				showNextBanner();
			}
			
			// Potentially, need to wait for future banners
			if (millisUntilNextShow < REFRESH_DELAY_MS ) {
				// Example: shown 30 s ago waits 15 s, shown 43 s ago waits 2 s, raised to 5 s
				// below.
				millisUntilNextShow = REFRESH_DELAY_MS - millisUntilNextShow;
			}
			else {
				millisUntilNextShow = REFRESH_DELAY_MS;
			}
			
			// Min the millisUntil with 5 secs
			millisUntilNextShow = ((millisUntilNextShow < 5000) ? 5000 : millisUntilNextShow);
			// Max the millisUntil with REFRESH_DELAY_MS
			millisUntilNextShow = ((millisUntilNextShow < REFRESH_DELAY_MS) ? millisUntilNextShow : REFRESH_DELAY_MS);
			// Register the handler for the next shown
			handler.postDelayed(nextInView, millisUntilNextShow);
		}
	}
}
