/*
 * Subclasses Glide's RequestBuilder so the option setters return PhotoRequest and calls can chain
 * without casts. The two setters apply one option each to the builder's request options, and the
 * overrides narrow the base return types back to this class.
 */
package com.velvitia.photo.selfie;

import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide's request builder with the options the gallery sets on it.
 */
public class PhotoRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    PhotoRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    /**
     * Stores the option set on the options from getMutableOptions back in requestOptions, so it
     * sticks to this builder.
     */
    public PhotoRequest<TranscodeType> centerCrop() {
        requestOptions = getMutableOptions().centerCrop();
        return this;
    }

    public PhotoRequest<TranscodeType> signature(Key signature) {
        requestOptions = getMutableOptions().signature(signature);
        return this;
    }

    /**
     * The cast holds because the base builder hands back itself, and clone keeps the runtime
     * class.
     */
    @Override
    public PhotoRequest<TranscodeType> apply(RequestOptions options) {
        return (PhotoRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public PhotoRequest<TranscodeType> load(Uri uri) {
        return (PhotoRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public PhotoRequest<TranscodeType> load(Integer resourceId) {
        return (PhotoRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    public PhotoRequest<TranscodeType> clone() {
        return (PhotoRequest<TranscodeType>) super.clone();
    }
}
