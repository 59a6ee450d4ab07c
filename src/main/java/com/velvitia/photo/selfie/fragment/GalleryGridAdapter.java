/*
 * Feeds a RecyclerView grid of square thumbnails from a list of media entries, each loaded through
 * a shared request that is cloned per cell. Item ids are row ids, so cells stay stable across
 * updates. With showBackDirectory set, cell 0 shows a back-folder icon instead of its list entry,
 * while the count still includes every entry. setItems only swaps the list, so callers must
 * notify.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.bbteam.photo.selfie.R;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velvitia.photo.selfie.PhotoRequest;
import com.velvitia.photo.selfie.PhotoRequestManager;
import com.velvitia.photo.selfie.adapter.SquaredImageView;

import java.util.List;

public class GalleryGridAdapter extends RecyclerView.Adapter<GalleryGridAdapter.ImageViewHolder>{

    private final PhotoRequest<Drawable> requestManager;
    List<MediaStoreData> items;
    Context context;
    int screenWidth;
    private boolean showBackDirectory = false;
    private int[] previewSize;

    public GalleryGridAdapter(Context context, PhotoRequestManager photoRequestManager, List<MediaStoreData> items) {
        this.context = context;
        int width = this.context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_width);

        // override with one size asks for a square of gallery_grid_width pixels per side, e.g. 200
        // gives 200x200, which the center crop fills.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .override(width);

        // Built once; each bind clones it so a signature or load never carries over between cells.
        requestManager = photoRequestManager.asDrawable().apply(options);
        this.items = items;
        // stable ids
        setHasStableIds(true);
        screenWidth = getScreenWidth(context);
    }


    public void setItems(List<MediaStoreData> items) {
        this.items = items;
    }

    @Override
    public GalleryGridAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(GalleryGridAdapter.ImageViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public GalleryGridAdapter.ImageViewHolder inflateHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.fragment_gallery_item, parent, false);

        // previewSize is taken once, from the first inflated cell on its first pre-draw, when its
        // laid-out size is known. The listener removes itself and returns true so drawing goes
        // ahead.
        if(previewSize == null) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if(previewSize == null) {
                        previewSize = new int[]{view.getWidth(), view.getHeight()};
                    }

                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }

        return new ImageViewHolder(view);
    }

    public void bindItem(GalleryGridAdapter.ImageViewHolder holder, int position) {
        if (items == null || items.size() == 0) return;

        if(showBackDirectory && position == 0) {
            // The back cell loads a drawable resource through the same request, so it gets the
            // same placeholder, crop and size.
            requestManager.clone().load(R.drawable.icon96_directory_back).into(holder.imageView);
        } else {
            MediaStoreData stillData = items.get(position);
            // Mime type, modification date and orientation form the cache key, so an edited image
            // reloads instead of reusing the old entry.
            MediaStoreSignature key = new MediaStoreSignature(stillData.mimeType, stillData.dateModified, stillData.orientation);

            // figure out how big I want the images
            int width = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_height);

            requestManager.clone()
                    .signature(key)
                    .load(stillData.uri)
                    .into(holder.imageView);
        }
    }





    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Row id serves as the stable id; with a null list the id is 0.
        return (items == null) ? 0 : items.get(position).rowId;
    }


    @Override
    public int getItemViewType(int position) {
        // One view type for every cell, including the back icon.
        return 0;
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private final SquaredImageView imageView;

        public ImageViewHolder(View view) {
            super(view);
            imageView = (SquaredImageView) view.findViewById(R.id.fgi_iv);
        }
    }


    /**
     * Uses Display.getSize on API 13 and later and getWidth before that; the result is in pixels.
     */
    private static int getScreenWidth(Context c)
    {
        int width = 0;
        WindowManager windowManager = (WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point point = new Point();
            defaultDisplay.getSize(point);
            width = point.x;
        } else {
            width = defaultDisplay.getWidth();
        }
        return width;
    }

    public void setShowBackDirectory(boolean show) {
        showBackDirectory = show;
    }

    public MediaStoreData getItemAt(int pos) {
        // Positions past the end give null, and callers check for it.
        if(items != null && pos < items.size()) {
            return items.get(pos);
        }
        return null;
    }
}
