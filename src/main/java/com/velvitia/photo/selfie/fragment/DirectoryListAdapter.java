/*
 * Backs the album list: one row per bucket, each with the bucket name and a thumbnail loaded
 * through the photo request pipeline. The row list is the same list object passed to the
 * superclass. addItem keeps at most one entry per non-null bucket name. addItem, clearItems and
 * removeById do not notify the view, so callers call notifyDataSetChanged.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bbteam.photo.selfie.R;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velvitia.photo.selfie.PhotoRequest;
import com.velvitia.photo.selfie.PhotoRequestManager;

import java.util.List;

public class DirectoryListAdapter extends ArrayAdapter {
	Context context;
	List<MediaStoreData> items = null;
    private int textViewId = 0;
    private int imageViewId = 0;
    private final PhotoRequest<Drawable> imageRequest;

	public DirectoryListAdapter(Context context, int resource, int textViewId, int imageViewId, List<MediaStoreData> objects, PhotoRequestManager requestManager) {
		super(context, resource, textViewId, objects);
		this.context = context;
		items = objects;
        this.textViewId = textViewId;
        this.imageViewId = imageViewId;

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder);
        // Shared base request with a placeholder and center crop; getView clones it per row so one
        // load never changes it.
        imageRequest = requestManager.asDrawable().centerCrop().apply(options);
	}
	
	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} 
		return items.size();
	}

    @Override
    public Object getItem(int position) {
        return getMediaStoreData(position);
    }

    public MediaStoreData getMediaStoreData(int position) {
        // Positions past the end return null instead of throwing.
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void removeById(int id)
    {
        // Removes only the first entry with that row id.
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).rowId == id) {
                items.remove(i);
                break;
            }
        }
    }
	
	public boolean addItem(MediaStoreData item) {
		boolean ret = false;
		boolean contains = false;
		// An existing entry with a null bucketName never matches, so items with a null bucket name
		// are all added. Returns true only when a copy was appended.
		for (int i=0; i<items.size(); i++) {
			MediaStoreData tmp = items.get(i);
			if (tmp.bucketName != null && tmp.bucketName.equals(item.bucketName)) {
				contains = true;
				break;
			}
		}
		if (!contains) {
			MediaStoreData newItem = new MediaStoreData(item);
			items.add(newItem);
			ret = true;
		}
		return ret;
	}

	public void clearItems() {
		items.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and fills its text from the item; that text is
		// then replaced by the bucket name.
		View view = super.getView(position, convertView, parent);
		if (position >= items.size()) {
			return view;
		}
		ImageView thumbnail = (ImageView) view.findViewById(imageViewId);
		TextView tv = (TextView) view.findViewById(textViewId);
		MediaStoreData item = items.get(position);
		if (item != null) {
            if(imageRequest != null) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_width);
                int height = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_height);
                // The signature ties the cached thumbnail to mime type, modification date and
                // orientation, so a change in any of them loads a fresh image.
                MediaStoreSignature key = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
                imageRequest.clone().load(item.uri).signature(key).into(thumbnail);
            }
            tv.setText(item.bucketName);
		}
		return view;
	}	
}
