package com.velvitia.photo.selfie;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.n;
import com.a.a.j_2;

/**
 * Request options whose chained calls return this type.
 */

public final class PhotoRequestOptions extends com.a.a.h.f {

    private static PhotoRequestOptions fitCenterOptions;
    private static PhotoRequestOptions centerCropOptions;
    private static PhotoRequestOptions centerInsideOptions;
    private static PhotoRequestOptions circleCropOptions;
    private static PhotoRequestOptions noTransformOptions;
    private static PhotoRequestOptions noAnimationOptions;

    // Base class calls are forwarded to the typed methods below.
    @Override
    public com.a.a.h.f a(Context context) {
        return applyContext(context);
    }

    @Override
    public com.a.a.h.f a(Resources.Theme theme) {
        return theme(theme);
    }

    @Override
    public com.a.a.h.f a(com.a.a.h.f toApply) {
        return apply(toApply);
    }

    @Override
    public com.a.a.h.f a(Class resourceClass, n transformation) {
        return transformClass(resourceClass, transformation);
    }

    @Override
    public com.a.a.h.f b(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.a.a.h.f b(int width, int height) {
        return override(width, height);
    }

    @Override
    public com.a.a.h.f b(long frameTimeMicros) {
        return frame(frameTimeMicros);
    }

    @Override
    public com.a.a.h.f b(Context context) {
        return applicationContext(context);
    }

    @Override
    public com.a.a.h.f b(Context context, n transformation) {
        return transformationWithContext(context, transformation);
    }

    @Override
    public com.a.a.h.f b(Bitmap.CompressFormat format) {
        return encodeFormat(format);
    }

    @Override
    public com.a.a.h.f b(com.a.a.d.b.h diskCacheStrategy) {
        return diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.a.a.h.f b(com.a.a.d.b_2 signature) {
        return signature(signature);
    }

    @Override
    public com.a.a.h.f b(com.a.a.d.d.a.n strategy) {
        return downsample(strategy);
    }

    @Override
    public com.a.a.h.f b(com.a.a.d.h format) {
        return format(format);
    }

    @Override
    public com.a.a.h.f b(com.a.a.d.j option, Object value) {
        return set(option, value);
    }

    @Override
    public com.a.a.h.f b(n transformation) {
        return transformationSet(transformation);
    }

    @Override
    public com.a.a.h.f b(j_2 transition) {
        return transform(transition);
    }

    @Override
    public com.a.a.h.f b(Class resourceClass) {
        return decode(resourceClass);
    }

    @Override
    public com.a.a.h.f b(Class resourceClass, n transformation) {
        return transformClassDefault(resourceClass, transformation);
    }

    @Override
    public com.a.a.h.f b(boolean skipMemoryCache) {
        return skipMemoryCache(skipMemoryCache);
    }

    @Override
    public com.a.a.h.f c(Context context) {
        return withContext(context);
    }

    @Override
    public com.a.a.h.f c(Drawable drawable) {
        return placeholder(drawable);
    }

    @Override
    public com.a.a.h.f c(n transformation) {
        return optionalTransformation(transformation);
    }

    @Override
    public com.a.a.h.f c(boolean useAnimationPool) {
        return useAnimationPool(useAnimationPool);
    }

    @Override
    public com.a.a.h.f d(Drawable drawable) {
        return error(drawable);
    }

    @Override
    public com.a.a.h.f d(boolean onlyRetrieveCache) {
        return onlyRetrieveCache(onlyRetrieveCache);
    }

    @Override
    public com.a.a.h.f e(int resourceId) {
        return placeholderId(resourceId);
    }

    @Override
    public com.a.a.h.f e(Drawable drawable) {
        return fallback(drawable);
    }

    @Override
    public com.a.a.h.f f(int resourceId) {
        return errorId(resourceId);
    }

    @Override
    public com.a.a.h.f g(int resourceId) {
        return fallbackId(resourceId);
    }

    @Override
    public com.a.a.h.f h() {
        // Routes to clone, whose cast keeps the copy typed as this class.
        return clone();
    }

    @Override
    public com.a.a.h.f h(int priority) {
        return priority(priority);
    }

    @Override
    public com.a.a.h.f i(int quality) {
        return encodeQuality(quality);
    }

    @Override
    public com.a.a.h.f l() {
        return optionalCenterCrop();
    }

    @Override
    public com.a.a.h.f m() {
        return centerCrop();
    }

    @Override
    public com.a.a.h.f n() {
        return fitCenter();
    }

    @Override
    public com.a.a.h.f o() {
        return centerInside();
    }

    @Override
    public com.a.a.h.f p() {
        return circleCrop();
    }

    @Override
    public com.a.a.h.f q() {
        return dontTransform();
    }

    @Override
    public com.a.a.h.f r() {
        return optionalFitCenter();
    }

    @Override
    public com.a.a.h.f s() {
        return dontAnimate();
    }

    @Override
    public com.a.a.h.f t() {
        return onlyCache();
    }

    @Override
    public com.a.a.h.f u() {
        return noTransformOptional();
    }

    @Override
    public com.a.a.h.f v() {
        return clearCache();
    }

    @Override
    public com.a.a.h.f w() {
        return lockOptions();
    }

    /**
     * Each static with factory builds a fresh instance, so it never changes one of the cached
     * shared defaults below.
     */
    public static PhotoRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return new PhotoRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    public static PhotoRequestOptions withDiskCacheStrategy(com.a.a.d.b.h diskCacheStrategy) {
        return new PhotoRequestOptions().diskCacheStrategy(diskCacheStrategy);
    }

    public static PhotoRequestOptions withTransition(j_2 transition) {
        return new PhotoRequestOptions().transform(transition);
    }

    public static PhotoRequestOptions withPlaceholder(Drawable placeholder) {
        return new PhotoRequestOptions().placeholder(placeholder);
    }

    public static PhotoRequestOptions withPlaceholderId(int placeholderId) {
        return new PhotoRequestOptions().placeholderId(placeholderId);
    }

    public static PhotoRequestOptions withFallback(Drawable fallback) {
        return new PhotoRequestOptions().fallback(fallback);
    }

    public static PhotoRequestOptions withFallbackId(int fallbackId) {
        return new PhotoRequestOptions().fallbackId(fallbackId);
    }

    public static PhotoRequestOptions withOnlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return new PhotoRequestOptions().onlyRetrieveCache(onlyRetrieveFromCache);
    }

    public static PhotoRequestOptions withOverride(int overrideWidth, int overrideHeight) {
        return new PhotoRequestOptions().override(overrideWidth, overrideHeight);
    }

    public static PhotoRequestOptions withPriority(int priority) {
        return new PhotoRequestOptions().priority(priority);
    }

    public static PhotoRequestOptions withFormat(com.a.a.d.h format) {
        return new PhotoRequestOptions().format(format);
    }

    /**
     * Built lazily on first call and then reused. The same instance is returned to every caller,
     * so a change made through it is seen by all. The null check is not synchronized, so
     * concurrent first calls may each build an instance, and the last write is the one kept. The
     * chain applies centerInside before lockOptions.
     */
    public static PhotoRequestOptions fitCenterDefault() {
        if(fitCenterOptions == null) {
            fitCenterOptions = new PhotoRequestOptions().centerInside().lockOptions();
        }
        return fitCenterOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies dontTransform before
     * lockOptions.
     */
    public static PhotoRequestOptions centerCropDefault() {
        if(centerCropOptions == null) {
            centerCropOptions = new PhotoRequestOptions().dontTransform().lockOptions();
        }
        return centerCropOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies centerCrop before
     * lockOptions.
     */
    public static PhotoRequestOptions centerInsideDefault() {
        if(centerInsideOptions == null) {
            centerInsideOptions = new PhotoRequestOptions().centerCrop().lockOptions();
        }
        return centerInsideOptions;
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies dontAnimate before
     * lockOptions.
     */
    public static PhotoRequestOptions circleCropDefault() {
        if(circleCropOptions == null) {
            circleCropOptions = new PhotoRequestOptions().dontAnimate().lockOptions();
        }
        return circleCropOptions;
    }

    /**
     * Not cached, because the result depends on the transformation passed in.
     */
    public static PhotoRequestOptions withTransformationDefault(n<Bitmap> transformation) {
        return new PhotoRequestOptions().transformationSet(transformation);
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies onlyCache before
     * lockOptions.
     */
    public static PhotoRequestOptions noAnimationDefault() {
        if(noAnimationOptions == null) {
            noAnimationOptions = new PhotoRequestOptions().onlyCache().lockOptions();
        }
        return noAnimationOptions;
    }

    /**
     * The type parameter ties value to the option's type at compile time, which the untyped base
     * override cannot do.
     */
    public static <T> PhotoRequestOptions withOption(com.a.a.d.j<T> option, T value) {
        return new PhotoRequestOptions().set(option, value);
    }

    public static PhotoRequestOptions withDecode(Class<?> resourceClass) {
        return new PhotoRequestOptions().decode(resourceClass);
    }

    public static PhotoRequestOptions withSignature(com.a.a.d.b_2 signature) {
        return new PhotoRequestOptions().signature(signature);
    }

    public static PhotoRequestOptions withFrame(long frameTimeMicros) {
        return new PhotoRequestOptions().frame(frameTimeMicros);
    }

    public static PhotoRequestOptions withDownsample(com.a.a.d.d.a.n downsample) {
        return new PhotoRequestOptions().downsample(downsample);
    }

    public static PhotoRequestOptions withEncodeQuality(int quality) {
        return new PhotoRequestOptions().encodeQuality(quality);
    }

    public static PhotoRequestOptions withEncodeFormat(Bitmap.CompressFormat format) {
        return new PhotoRequestOptions().encodeFormat(format);
    }

    /**
     * Shared and lazily built like fitCenterDefault. The chain applies noTransformOptional before
     * lockOptions.
     */
    public static PhotoRequestOptions noTransformDefault() {
        if(noTransformOptions == null) {
            noTransformOptions = new PhotoRequestOptions().noTransformOptional().lockOptions();
        }
        return noTransformOptions;
    }

    /**
     * Each typed method casts the base result back to this class. The cast holds only while the
     * base call returns this object or another instance of this class.
     */
    public PhotoRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (PhotoRequestOptions) super.b(sizeMultiplier);
    }

    public PhotoRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (PhotoRequestOptions) super.b(skipMemoryCache);
    }

    public PhotoRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (PhotoRequestOptions) super.c(useAnimationPool);
    }

    public PhotoRequestOptions diskCacheStrategy(com.a.a.d.b.h diskCacheStrategy) {
        return (PhotoRequestOptions) super.b(diskCacheStrategy);
    }

    public PhotoRequestOptions transform(j_2 transition) {
        return (PhotoRequestOptions) super.b(transition);
    }

    public PhotoRequestOptions placeholder(Drawable placeholderDrawable) {
        return (PhotoRequestOptions) super.c(placeholderDrawable);
    }

    public PhotoRequestOptions placeholderId(int placeholderId) {
        return (PhotoRequestOptions) super.e(placeholderId);
    }

    public PhotoRequestOptions error(Drawable drawable) {
        return (PhotoRequestOptions) super.d(drawable);
    }

    public PhotoRequestOptions errorId(int resourceId) {
        return (PhotoRequestOptions) super.f(resourceId);
    }

    public PhotoRequestOptions fallback(Drawable drawable) {
        return (PhotoRequestOptions) super.e(drawable);
    }

    public PhotoRequestOptions fallbackId(int resourceId) {
        return (PhotoRequestOptions) super.g(resourceId);
    }

    public PhotoRequestOptions theme(Resources.Theme theme) {
        return (PhotoRequestOptions) super.a(theme);
    }

    public PhotoRequestOptions onlyRetrieveCache(boolean onlyRetrieveCache) {
        return (PhotoRequestOptions) super.d(onlyRetrieveCache);
    }

    public PhotoRequestOptions override(int width, int height) {
        return (PhotoRequestOptions) super.b(width, height);
    }

    public PhotoRequestOptions priority(int priority) {
        return (PhotoRequestOptions) super.h(priority);
    }

    public PhotoRequestOptions format(com.a.a.d.h format) {
        return (PhotoRequestOptions) super.b(format);
    }

    /**
     * Overrides Object.clone with a covariant return. It goes through super.h rather than
     * Object.clone.
     */
    @Override
    public PhotoRequestOptions clone() {
        return (PhotoRequestOptions) super.h();
    }

    public <T> PhotoRequestOptions set(com.a.a.d.j<T> option, T value) {
        return (PhotoRequestOptions) super.b(option, value);
    }

    public PhotoRequestOptions decode(Class<?> resourceClass) {
        return (PhotoRequestOptions) super.b(resourceClass);
    }

    /**
     * Shares the name b with the format, strategy and signature overloads. Java chooses between
     * them by argument type.
     */
    public PhotoRequestOptions encodeFormat(Bitmap.CompressFormat format) {
        return (PhotoRequestOptions) super.b(format);
    }

    public PhotoRequestOptions encodeQuality(int quality) {
        return (PhotoRequestOptions) super.i(quality);
    }

    public PhotoRequestOptions signature(com.a.a.d.b_2 signature) {
        return (PhotoRequestOptions) super.b(signature);
    }

    public PhotoRequestOptions frame(long frameTimeMicros) {
        return (PhotoRequestOptions) super.b(frameTimeMicros);
    }

    public PhotoRequestOptions downsample(com.a.a.d.d.a.n strategy) {
        return (PhotoRequestOptions) super.b(strategy);
    }

    public PhotoRequestOptions optionalCenterCrop() {
        return (PhotoRequestOptions) super.l();
    }

    public PhotoRequestOptions applyContext(Context context) {
        return (PhotoRequestOptions) super.a(context);
    }

    public PhotoRequestOptions centerCrop() {
        return (PhotoRequestOptions) super.m();
    }

    public PhotoRequestOptions fitCenter() {
        return (PhotoRequestOptions) super.n();
    }

    public PhotoRequestOptions centerInside() {
        return (PhotoRequestOptions) super.o();
    }

    public PhotoRequestOptions applicationContext(Context context) {
        return (PhotoRequestOptions) super.b(context);
    }

    public PhotoRequestOptions circleCrop() {
        return (PhotoRequestOptions) super.p();
    }

    public PhotoRequestOptions dontTransform() {
        return (PhotoRequestOptions) super.q();
    }

    public PhotoRequestOptions optionalFitCenter() {
        return (PhotoRequestOptions) super.r();
    }

    public PhotoRequestOptions withContext(Context context) {
        return (PhotoRequestOptions) super.c(context);
    }

    public PhotoRequestOptions dontAnimate() {
        return (PhotoRequestOptions) super.s();
    }

    /**
     * Takes n<Bitmap> here, while the base override accepts a raw n and forwards it unchecked.
     */
    public PhotoRequestOptions transformationSet(n<Bitmap> transformation) {
        return (PhotoRequestOptions) super.b(transformation);
    }

    public PhotoRequestOptions transformationWithContext(Context context, n<Bitmap> transformation) {
        return (PhotoRequestOptions) super.b(context, transformation);
    }

    public PhotoRequestOptions optionalTransformation(n<Bitmap> transformation) {
        return (PhotoRequestOptions) super.c(transformation);
    }

    public <T> PhotoRequestOptions transformClass(Class<T> resourceClass, n<T> transformation) {
        return (PhotoRequestOptions) super.a(resourceClass, transformation);
    }

    public <T> PhotoRequestOptions transformClassDefault(Class<T> resourceClass, n<T> transformation) {
        return (PhotoRequestOptions) super.b(resourceClass, transformation);
    }

    public PhotoRequestOptions onlyCache() {
        return (PhotoRequestOptions) super.t();
    }

    public PhotoRequestOptions noTransformOptional() {
        return (PhotoRequestOptions) super.u();
    }

    public PhotoRequestOptions apply(com.a.a.h.f toApply) {
        return (PhotoRequestOptions) super.a(toApply);
    }

    public PhotoRequestOptions clearCache() {
        return (PhotoRequestOptions) super.v();
    }

    /**
     * Used as the last step of every cached default before it is stored.
     */
    public PhotoRequestOptions lockOptions() {
        return (PhotoRequestOptions) super.w();
    }

}
