/*
 * Extends Glide's RequestOptions so that chained calls keep the PhotoRequestOptions type. Each
 * instance method forwards to the base method and casts the result back, which relies on the base
 * returning this object or a clone of it. The static with* factories start a fresh instance owned
 * by the caller and apply one setting. The *Default factories instead hand out one shared
 * auto-cloning instance per setting, cached in static fields.
 */
package com.velvitia.photo.selfie;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type.
 */

public final class PhotoRequestOptions extends RequestOptions {

    /**
     * Caches for the shared *Default instances; each stays null until its factory first runs and
     * is not reassigned after that.
     */
    private static PhotoRequestOptions fitCenterOptions;
    private static PhotoRequestOptions centerCropOptions;
    private static PhotoRequestOptions centerInsideOptions;
    private static PhotoRequestOptions circleCropOptions;
    private static PhotoRequestOptions noTransformOptions;
    private static PhotoRequestOptions noAnimationOptions;

    /**
     * Glide scales the target size by the multiplier and rejects values outside 0 to 1; for
     * example, 0.5 on a 400 × 300 target decodes about 200 × 150.
     */
    public static PhotoRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return new PhotoRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    public static PhotoRequestOptions withDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return new PhotoRequestOptions().diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Sets the load priority to the given Priority value.
     */
    public static PhotoRequestOptions withTransition(Priority transition) {
        return new PhotoRequestOptions().priority(transition);
    }

    public static PhotoRequestOptions withPlaceholder(Drawable placeholder) {
        return new PhotoRequestOptions().placeholder(placeholder);
    }

    public static PhotoRequestOptions withPlaceholderId(int placeholderId) {
        return new PhotoRequestOptions().placeholder(placeholderId);
    }

    /**
     * Sets the error drawable, which Glide shows when the load fails; the fallback drawable for a
     * null model stays unset.
     */
    public static PhotoRequestOptions withFallback(Drawable fallback) {
        return new PhotoRequestOptions().error(fallback);
    }

    /**
     * Sets the error drawable by resource id, as withFallback does with a Drawable.
     */
    public static PhotoRequestOptions withFallbackId(int fallbackId) {
        return new PhotoRequestOptions().error(fallbackId);
    }

    /**
     * Applies the flag through skipMemoryCache, so true makes the load bypass the memory cache,
     * while onlyRetrieveFromCache stays unset.
     */
    public static PhotoRequestOptions withOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return new PhotoRequestOptions().skipMemoryCache(onlyRetrieveFromCache);
    }

    public static PhotoRequestOptions withOverride(int overrideWidth, int overrideHeight) {
        return new PhotoRequestOptions().override(overrideWidth, overrideHeight);
    }

    /**
     * Passes the value to override(int), which sets both target dimensions; for example, 200
     * requests a 200 × 200 load, and no priority is set.
     */
    public static PhotoRequestOptions withPriority(int priority) {
        return new PhotoRequestOptions().override(priority);
    }

    /**
     * Sets the cache signature, which becomes part of the cache key, so a different key misses
     * results cached under an earlier one.
     */
    public static PhotoRequestOptions withFormat(Key format) {
        return new PhotoRequestOptions().signature(format);
    }

    /**
     * Built lazily on first call and then reused. The same instance is returned to every caller;
     * autoClone makes every later change work on a copy. The null check is not synchronized, so
     * concurrent first calls may each build an instance, and the last write is the one kept. The
     * chain applies fitCenter before autoClone.
     */
    public static PhotoRequestOptions fitCenterDefault() {
        if(fitCenterOptions == null) {
            fitCenterOptions = new PhotoRequestOptions().fitCenter().autoClone();
        }
        return fitCenterOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies centerInside before
     * autoClone.
     */
    public static PhotoRequestOptions centerCropDefault() {
        if(centerCropOptions == null) {
            centerCropOptions = new PhotoRequestOptions().centerInside().autoClone();
        }
        return centerCropOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies centerCrop before
     * autoClone.
     */
    public static PhotoRequestOptions centerInsideDefault() {
        if(centerInsideOptions == null) {
            centerInsideOptions = new PhotoRequestOptions().centerCrop().autoClone();
        }
        return centerInsideOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies circleCrop before
     * autoClone.
     */
    public static PhotoRequestOptions circleCropDefault() {
        if(circleCropOptions == null) {
            circleCropOptions = new PhotoRequestOptions().circleCrop().autoClone();
        }
        return circleCropOptions;
    }

    /**
     * Builds a fresh instance on each call and caches nothing, unlike the other *Default methods.
     */
    public static PhotoRequestOptions withTransformationDefault(Transformation<Bitmap> transformation) {
        return new PhotoRequestOptions().transform(transformation);
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies dontTransform before
     * autoClone.
     */
    public static PhotoRequestOptions noAnimationDefault() {
        if(noAnimationOptions == null) {
            noAnimationOptions = new PhotoRequestOptions().dontTransform().autoClone();
        }
        return noAnimationOptions;
    }

    /**
     * The type parameter ties value to the option's type at compile time.
     */
    public static <T> PhotoRequestOptions withOption(Option<T> option, T value) {
        return new PhotoRequestOptions().set(option, value);
    }

    public static PhotoRequestOptions withDecode(Class<?> resourceClass) {
        // Limits decoding to resources of the given class, for example Bitmap.class.
        return new PhotoRequestOptions().decode(resourceClass);
    }

    /**
     * Sets the bitmap DecodeFormat passed in as signature; no cache signature is set.
     */
    public static PhotoRequestOptions withSignature(DecodeFormat signature) {
        return new PhotoRequestOptions().format(signature);
    }

    /**
     * The frame time is in microseconds for video decoding, so 2 seconds is 2000000.
     */
    public static PhotoRequestOptions withFrame(long frameTimeMicros) {
        return new PhotoRequestOptions().frame(frameTimeMicros);
    }

    public static PhotoRequestOptions withDownsample(DownsampleStrategy downsample) {
        return new PhotoRequestOptions().downsample(downsample);
    }

    /**
     * Quality is on the 0 to 100 scale that Bitmap.compress uses.
     */
    public static PhotoRequestOptions withEncodeQuality(int quality) {
        return new PhotoRequestOptions().encodeQuality(quality);
    }

    public static PhotoRequestOptions withEncodeFormat(Bitmap.CompressFormat format) {
        return new PhotoRequestOptions().encodeFormat(format);
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies dontAnimate before
     * autoClone.
     */
    public static PhotoRequestOptions noTransformDefault() {
        if(noTransformOptions == null) {
            noTransformOptions = new PhotoRequestOptions().dontAnimate().autoClone();
        }
        return noTransformOptions;
    }

    public PhotoRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (PhotoRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * The flag goes to the setter named by the method; the parameter name plays no part, here and
     * in the overrides below.
     */
    public PhotoRequestOptions useUnlimitedSourceGeneratorsPool(boolean skipMemoryCache) {
        return (PhotoRequestOptions) super.useUnlimitedSourceGeneratorsPool(skipMemoryCache);
    }

    /**
     * True limits the load to data that is already cached, so a load with nothing cached fails.
     */
    public PhotoRequestOptions onlyRetrieveFromCache(boolean useAnimationPool) {
        return (PhotoRequestOptions) super.onlyRetrieveFromCache(useAnimationPool);
    }

    public PhotoRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (PhotoRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    public PhotoRequestOptions priority(Priority transition) {
        return (PhotoRequestOptions) super.priority(transition);
    }

    public PhotoRequestOptions placeholder(Drawable placeholderDrawable) {
        return (PhotoRequestOptions) super.placeholder(placeholderDrawable);
    }

    public PhotoRequestOptions placeholder(int placeholderId) {
        return (PhotoRequestOptions) super.placeholder(placeholderId);
    }

    /**
     * Glide shows the fallback drawable when the model is null and the error drawable, set further
     * down, when loading fails.
     */
    public PhotoRequestOptions fallback(Drawable drawable) {
        return (PhotoRequestOptions) super.fallback(drawable);
    }

    public PhotoRequestOptions fallback(int resourceId) {
        return (PhotoRequestOptions) super.fallback(resourceId);
    }

    public PhotoRequestOptions error(Drawable drawable) {
        return (PhotoRequestOptions) super.error(drawable);
    }

    public PhotoRequestOptions error(int resourceId) {
        return (PhotoRequestOptions) super.error(resourceId);
    }

    public PhotoRequestOptions theme(Resources.Theme theme) {
        return (PhotoRequestOptions) super.theme(theme);
    }

    public PhotoRequestOptions skipMemoryCache(boolean onlyRetrieveCache) {
        return (PhotoRequestOptions) super.skipMemoryCache(onlyRetrieveCache);
    }

    public PhotoRequestOptions override(int width, int height) {
        return (PhotoRequestOptions) super.override(width, height);
    }

    /**
     * Sets width and height to the same size.
     */
    public PhotoRequestOptions override(int priority) {
        return (PhotoRequestOptions) super.override(priority);
    }

    public PhotoRequestOptions signature(Key format) {
        return (PhotoRequestOptions) super.signature(format);
    }

    /**
     * Overrides clone with a covariant return.
     */
    @Override
    public PhotoRequestOptions clone() {
        // A clone is independent, so changing it leaves the shared *Default instance it came from
        // untouched.
        return (PhotoRequestOptions) super.clone();
    }

    public <T> PhotoRequestOptions set(Option<T> option, T value) {
        return (PhotoRequestOptions) super.set(option, value);
    }

    public PhotoRequestOptions decode(Class<?> resourceClass) {
        return (PhotoRequestOptions) super.decode(resourceClass);
    }

    /**
     * Encodes with the given format.
     */
    public PhotoRequestOptions encodeFormat(Bitmap.CompressFormat format) {
        return (PhotoRequestOptions) super.encodeFormat(format);
    }

    public PhotoRequestOptions encodeQuality(int quality) {
        return (PhotoRequestOptions) super.encodeQuality(quality);
    }

    public PhotoRequestOptions format(DecodeFormat signature) {
        return (PhotoRequestOptions) super.format(signature);
    }

    public PhotoRequestOptions frame(long frameTimeMicros) {
        return (PhotoRequestOptions) super.frame(frameTimeMicros);
    }

    public PhotoRequestOptions downsample(DownsampleStrategy strategy) {
        return (PhotoRequestOptions) super.downsample(strategy);
    }

    /**
     * The optional* variants transform only resource types Glide knows how to transform and pass
     * other types through, whereas the plain versions fail the load for them.
     */
    public PhotoRequestOptions optionalCenterCrop() {
        return (PhotoRequestOptions) super.optionalCenterCrop();
    }


    public PhotoRequestOptions centerCrop() {
        return (PhotoRequestOptions) super.centerCrop();
    }

    public PhotoRequestOptions optionalFitCenter() {
        return (PhotoRequestOptions) super.optionalFitCenter();
    }

    public PhotoRequestOptions fitCenter() {
        return (PhotoRequestOptions) super.fitCenter();
    }


    public PhotoRequestOptions optionalCenterInside() {
        return (PhotoRequestOptions) super.optionalCenterInside();
    }

    public PhotoRequestOptions centerInside() {
        return (PhotoRequestOptions) super.centerInside();
    }

    public PhotoRequestOptions optionalCircleCrop() {
        return (PhotoRequestOptions) super.optionalCircleCrop();
    }


    public PhotoRequestOptions circleCrop() {
        return (PhotoRequestOptions) super.circleCrop();
    }

    /**
     * Applies a bitmap transformation.
     */
    public PhotoRequestOptions transform(Transformation<Bitmap> transformation) {
        return (PhotoRequestOptions) super.transform(transformation);
    }


    public PhotoRequestOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (PhotoRequestOptions) super.optionalTransform(transformation);
    }

    public <T> PhotoRequestOptions optionalTransform(Class<T> resourceClass, Transformation<T> transformation) {
        return (PhotoRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    public <T> PhotoRequestOptions transform(Class<T> resourceClass, Transformation<T> transformation) {
        return (PhotoRequestOptions) super.transform(resourceClass, transformation);
    }

    /**
     * Removes every transformation set so far, including ones added by fitCenter or centerCrop.
     */
    public PhotoRequestOptions dontTransform() {
        return (PhotoRequestOptions) super.dontTransform();
    }

    /**
     * Makes decoders return static resources, so an animated image loads as a still frame.
     */
    public PhotoRequestOptions dontAnimate() {
        return (PhotoRequestOptions) super.dontAnimate();
    }

    /**
     * Copies each value that is set on toApply, replacing this object's value for that option.
     */
    public PhotoRequestOptions apply(RequestOptions toApply) {
        return (PhotoRequestOptions) super.apply(toApply);
    }

    /**
     * After lock, any further change throws IllegalStateException; autoClone, below, instead
     * applies the change to a copy.
     */
    public PhotoRequestOptions lock() {
        return (PhotoRequestOptions) super.lock();
    }

    public PhotoRequestOptions autoClone() {
        return (PhotoRequestOptions) super.autoClone();
    }

}
