/*
 * Pager adapter that creates a PhotoPageFragment for each PhotoItem and decodes each page image on
 * a pool of five worker threads. getItem binds each new page to the shared lock and queues a
 * decode, and a page also queues one itself when it becomes visible. The worker picks a large size
 * for the visible or initially selected page and a small size otherwise. It then posts the bitmap
 * back to the main thread through the handler. setItems must be called before pages are requested,
 * because getItem reads items directly.
 */
package com.velvitia.photo.selfie.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.velvitia.base.util.ImageUtil;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.callbacks.OptionCallback;
import com.velvitia.photo.selfie.util.AppConfig;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	public OptionCallback callback = null;
	/**
	 * These are fractions of screenSize used as the decode target. With a screenSize of 1000 they
	 * give 300 and 800.
	 */
	public final static float SMALL_SCALE = 0.3f, LARGE_SCALE = 0.8f;

	Context context = null;
	List<PhotoItem> items = null;
	/**
	 * This position gets a large decode on its first load even before it is visible. It is reset
	 * to -1 once used, so only that first load counts.
	 */
	int selectedPosition = -1;
	int mode = 1;
	ExecutorService executor = null;
	/**
	 * Replaced in the constructor by the value from AppConfig.
	 */
	int screenSize = 1000;
	/**
	 * Every page receives this lock through bind, so all page flags and selectedPosition share
	 * this one monitor.
	 */
	private final Object lock = new Object();
	Handler handler = new Handler();
	
	public PhotoPagerAdapter(FragmentManager fm, Context context, Activity act, OptionCallback cb) {
		super(fm);
		executor = Executors.newFixedThreadPool(5);
		this.context = context;
		screenSize = AppConfig.computeLayoutSize(act);
		callback = cb;
	}

	public void loadPhoto(String path, int position, PhotoPageFragment pf) {
		PageRequest pr = new PageRequest(path, position, pf);
		executor.submit(new LoadPhotoTask(pr));
	}
	
	@Override
	public Fragment getItem(int position) {
		PhotoPageFragment frag = null;
		Logger.debug("PagerAdapterPhoto getItem : " + position);
		if (position >= 0 && position < items.size()) {
			PhotoItem item = items.get(position);
			frag = new PhotoPageFragment();
			frag.bind(item.path, position, lock, this, callback);
			loadPhoto(item.path, position, frag);
		}	
		return frag;
	}
	
	@Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop every page on notifyDataSetChanged, so all
        // pages are recreated and decoded again.
        return PagerAdapter.POSITION_NONE;        
    }

	@Override
	public int getCount() {
		if (items == null) return 0;
		return items.size();
	} 

	public void setItems(List<PhotoItem> lst, int selectedPosition) {
		items = lst;
		this.selectedPosition = selectedPosition;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		PhotoPageFragment pf = (PhotoPageFragment)object;
		Logger.debug("destroyItem : " + position + ", pf.position : " + pf.position + ", pf.path : " + pf.getPath());
		super.destroyItem(container, position, object);
	}
	
	class LoadPhotoTask implements Runnable {

		PageRequest request;
		
		public LoadPhotoTask(PageRequest request) {
			this.request = request;
		}
		
		@Override
		public void run() {
			// Requests are dropped for a page whose edited flag is set, because a large decode for
			// it is still in flight; the flag is cleared once that bitmap is shown.
			if (request.fragment == null || request.fragment.isEdited()) return;
			boolean selectedItem = request.fragment.isLoadable();
			
			// The initially selected page is always loaded in full size
			if (!selectedItem) {
				synchronized (lock) {
					// For example, with selectedPosition 2, the first task that runs for the page
					// at position 2 takes the large size and sets selectedPosition to -1. Later
					// tasks for that page depend only on visibility.
					if (selectedPosition >= 0 && selectedPosition == request.fragment.position) {
						selectedItem = true;
						selectedPosition = -1;
					}
				}
			}
			
			// RGB_565 stores two bytes per pixel and has no alpha.
			Bitmap.Config config = Bitmap.Config.RGB_565;
			int size = 0;
			if (selectedItem) {
				size = (int)(screenSize * LARGE_SCALE);
				// Marks the page busy until the large decode is shown.
				request.fragment.setEdited(true);
			} else {
				size = (int)(screenSize * SMALL_SCALE);
			}
			// origSize starts at -1, -1 and is passed to decodeFileWithSize and then to the photo
			// view's setOriginalSize.
			final Point origSize = new Point(-1, -1);
			final Bitmap bmp = ImageUtil.decodeFileWithSize(context, request.path, size, config, origSize);
			final boolean large = selectedItem;
			if (request.fragment != null) {
				// The view may only be touched on the main thread, and the old bitmap is recycled
				// there too; the handler was created on the thread that built the adapter.
				handler.post(new Runnable() {
					@Override
					public void run() {
						request.fragment.setBitmap(bmp);
						if (large) {
							// After a large decode the page is paused, so becoming visible again
							// does not queue another decode. edited is cleared so that future
							// requests are accepted.
							request.fragment.setPaused(true);
							request.fragment.setEdited(false);
						}
						if (request.fragment.photoView != null) {
							request.fragment.photoView.setOriginalSize(origSize);
						}
						request.fragment.redraw();
					}
				});
			}
		}
	}
	
	private class PageRequest {
		public PhotoPageFragment fragment = null;
		public String path;
		public int position;
		public PageRequest(String path, int position, PhotoPageFragment pf) {
			this.path = path;
			this.position = position;
			fragment = pf;
		}
	}
}
