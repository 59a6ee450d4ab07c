/*
 * Subclasses Glide's RequestManager so that every builder it creates through as() is a
 * PhotoRequest. asDrawable goes through as() in Glide, which is why its result can be cast.
 */
package com.velvitia.photo.selfie;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Glide's request manager with typed PhotoRequest builders.
 */
public class PhotoRequestManager extends RequestManager {
    public PhotoRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
        super(glide, lifecycle, treeNode);
    }

    /**
     * The only place PhotoRequest is built; each request type the manager starts comes from here.
     */
    @Override
    public <ResourceType> PhotoRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new PhotoRequest<ResourceType>(glide, this, resourceClass);
    }

    @Override
    public PhotoRequest<Drawable> asDrawable() {
        return (PhotoRequest<Drawable>) super.asDrawable();
    }
}
