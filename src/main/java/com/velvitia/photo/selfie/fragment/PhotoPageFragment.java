/*
 * Shows one photo as a page of a pager and runs the crop flow on it. The pager adapter creates
 * each page and calls bind to give it its path, its position, a lock shared by all pages, the
 * adapter and a callback. The adapter then decodes the image off the main thread and delivers it
 * through setBitmap. The visible, paused, ready and edited flags are read and written under the
 * shared lock, so bind must run before any of them is touched. startCrop switches to crop mode and
 * runs face detection in a background task. The crop buttons then either go back to view mode, or
 * save the cropped image and open the processing screen.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.AnimUtil;
import com.velvitia.base.util.DirectoryHelper;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.HamPhotos;
import com.velvitia.photo.selfie.ProcessActivity;
import com.velvitia.photo.selfie.callbacks.OptionCallback;

import java.io.File;

public class PhotoPageFragment extends Fragment implements View.OnClickListener {

	String photoPath = "";
	int position = 0;
	ViewGroup rootView = null;
	HPhotoView photoView = null;
	/**
	 * processing is set while face detection runs, and onClick ignores both crop buttons while it
	 * is true.
	 */
	boolean paused = false, processing = false;
	PhotoPagerAdapter pagerAdapter = null;
	/**
	 * The lock comes from the adapter through bind and is shared with it, so it is null until bind
	 * has run.
	 */
	Object stateLock = null;
	/**
	 * visible follows setUserVisibleHint, and ready becomes true once the view exists. The adapter
	 * sets edited while a large decode for this page is pending.
	 */
	boolean visible = false, ready = false, edited = false;
	/**
	 * The fragment owns this bitmap: it is recycled when it is replaced and when the view is
	 * destroyed.
	 */
	Bitmap bitmap = null;
	OptionCallback callback = null;
	
	public PhotoPageFragment() {
		photoPath = "";
		position = 0;
		rootView = null;
		photoView = null;
		visible = false;
		processing = false;
	}
	
	private void setVisibleFlag(boolean visible) {
		synchronized (stateLock) {
			this.visible = visible;
		}
	}
	
	private boolean isVisibleFlag() {
		synchronized (stateLock) {
			return visible;
		}
	}
	
	private void setReady(boolean ready) {
		synchronized (stateLock) {
			this.ready = ready;
		}
	}
	
	private boolean isReady() {
		synchronized (stateLock) {
			return ready;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.fragment_photos, container, false);
		bindViews(rootView);
		// A bitmap that arrived before the view existed waits in the field and is applied here,
		// because setBitmap only pushes to the view once ready is set.
		setReady(true);
		if (bitmap != null)
			photoView.setBitmap(bitmap);
		return rootView;
	}
	
	private void bindViews(ViewGroup rootView) {
		if (rootView == null) return;
		
		// The photo view is looked up only when a path is bound and the fragment is attached.
		// Otherwise photoView stays null, and onClick, startCrop and redraw do nothing.
		if (photoPath != null && photoPath.length() > 0 && getActivity() != null) {
			photoView = (HPhotoView)rootView.findViewById(R.id.fp_surface);
		} 
		rootView.findViewById(R.id.fp_linbtn_crop_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.fp_linbtn_crop_edit).setOnClickListener(this);
	}

	public void bind(String path, int position, Object stateLock, PhotoPagerAdapter pagerAdapter, OptionCallback cb) {
		this.photoPath = path;
		this.position = position;
		this.stateLock = stateLock;
		this.pagerAdapter = pagerAdapter;
		this.callback = cb;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Logger.debug("setUserVisibleHine : position : " + position + ", path : " + photoPath + ", " + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		setVisibleFlag(isVisibleToUser);
		// A page that becomes visible and is not paused asks the adapter to decode it again, and
		// the adapter decodes it at the large size. Once that large decode is shown the adapter
		// pauses the page, so later visibility changes do not reload it.
		if (this.isLoadable()) {
			pagerAdapter.loadPhoto(photoPath, position, PhotoPageFragment.this);
		}
		// Leaving the screen turns off the view animation that startCrop turns on.
		if (photoView != null && !isVisibleToUser) {
			photoView.setEnableAnimation(false);
		}
	}
	
	public boolean isLoadable() {
		synchronized (stateLock) {
			return (visible && !paused);
		}
	}
	
	public void setPaused(boolean paused) {
		synchronized (stateLock) {
			this.paused = paused;
		}
	}

	@Override
	public void onClick(View v) {
		if (photoView == null || processing) return;
		switch (v.getId()) {
			case R.id.fp_linbtn_crop_cancel:
	        	setToolboxVisible(R.id.fp_lin_toolbox_crop, false);
	        	photoView.setCurrentMode(HPhotoView.MODE_VIEW);
	        	if (callback != null) callback.onSelect(1);
	        	break;
			case R.id.fp_linbtn_crop_edit:
				cropAndSave();
				break;
		}
	}
	
	private void cropAndSave() {
		if (photoView == null) return;
		// The output path is derived from the source path, and its directory is prepared before
		// saving. Only a successful save opens the processing activity and reports the output path
		// to the callback.
		String outPath = HamPhotos.getOutputPath(getActivity(), photoPath);
		DirectoryHelper.prepareDirectory(outPath);
		if (photoView.saveCroppedImage(getActivity(), photoPath, outPath)) {
			openProcessActivity(outPath);
			if (callback != null) callback.onMessage(outPath);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Frees the pixel memory whenever the view goes away; the next setBitmap from the adapter
		// fills the field again.
		recycleBitmap();
	}
	
	public void setBitmap(Bitmap bmp) {
		// The previous bitmap is recycled before it is replaced, so a caller must not keep using a
		// bitmap after handing in a new one. The adapter calls this on the main thread.
		recycleBitmap();
		bitmap = bmp;
		if (isReady() && photoView != null) {
			photoView.setBitmap(bitmap);
		}
	}
	
	/**
	 * The isRecycled check avoids a second recycle, and clearing the field keeps onCreateView from
	 * applying a recycled bitmap.
	 */
	private void recycleBitmap() {
		if (bitmap != null) {
			if (!bitmap.isRecycled())
				bitmap.recycle();
			bitmap = null;
		}
	}
	
	public void redraw() {
		if (photoView != null) {
			// The adapter calls redraw after every new bitmap and original size, so the image is
			// refitted to the view bounds.
			photoView.fitBitmapToView();
			photoView.invalidate();
		}
	}
	
	public void setEdited(boolean edited) {
		synchronized (stateLock) {
			this.edited = edited;
		}
	}
	
	public boolean isEdited() {
		synchronized (stateLock) {
			return edited;
		}
	}
	
	public void startCrop() {
	    if (photoView != null) {
	    	photoView.setEnableAnimation(true);
	    	setToolboxVisible(R.id.fp_lin_toolbox_crop, true);
	    	photoView.setCurrentMode(HPhotoView.MODE_CROP);
	    	// Clicks are ignored until detection has finished.
	    	setProcessing(true);
	    	// applyCrop does not read the argument. Detection runs on the AsyncTask executor, and
	    	// its result reaches onCropFinished on the main thread.
	    	new CropTask().execute(new Integer[]{0});
	    }
	}
	
	private void setToolboxVisible(int id, boolean visible) {
    	// Slides the toolbox with the given id in or out, and does nothing once the view or
    	// activity is gone.
    	if (rootView != null && getActivity() != null) {
    		View crop = rootView.findViewById(id);
    		AnimUtil.slideUp(crop, getActivity().getApplicationContext(), visible);
    	}
    }
	
	protected void openProcessActivity(String path) {
		Intent intent = new Intent(getActivity(), ProcessActivity.class);
		intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		getActivity().startActivity(intent);
	}
	
	/**
	 * Runs on the main thread both on success (viewId 1) and on cancel (0). processing is cleared
	 * in either case, but the view is redrawn only after detection has finished.
	 */
	private void onCropFinished(int viewId) {
    	setProcessing(false);
    	if (viewId > 0 && photoView != null) {
    		photoView.post(new Runnable() {
				@Override
				public void run() {
					photoView.redraw();
				}
			});
    	}
    }
	
	/**
	 * Unlike the other flags, processing is not guarded by stateLock. The callback hears every
	 * change so the host can follow the busy state.
	 */
	private void setProcessing(boolean processing) {
    	this.processing = processing;
    	if (callback != null) callback.onToggle(processing);
    }
	
	public String getPath() {
		return photoPath;
	}
	
	class CropTask extends AsyncTask<Integer, Integer, Integer> {

    	@Override
        protected Integer doInBackground(Integer... params) {
            return applyCrop(params);
        }

        @Override
        protected void onCancelled() {
        	onCropFinished(0);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCropDone(result);
        }

        protected void onCropDone(Integer result) {
        	onCropFinished(result);
        	super.onPostExecute(result);
        }

        /**
         * Returns 0 without a photo view and 1 once detectFace has returned; onCropFinished
         * redraws only on 1.
         */
        protected Integer applyCrop(Integer... params) {
        	if (photoView == null)
        		return 0;
        	photoView.detectFace(getActivity());
            return 1;
        }
    }
}
