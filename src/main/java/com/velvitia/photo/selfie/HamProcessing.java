package com.velvitia.photo.selfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.velvitia.base.util.ImageUtil;
import com.velvitia.base.util.Resources2;
import com.velvitia.photo.selfie.util.FileHelper;

import java.io.File;

/**
 * The app's image operations, written in Java. Bitmaps handed in as destinations are written in
 * full and must be mutable and as large as their sources.
 */
public class HamProcessing {
    /**
     * Name of the face data file, both as copied into the app's private folder and as looked up
     * there.
     */
    static final String DATA_FILE = "lbpcascade_frontalface.xml";

    /**
     * The face data file in the app's private folder, where copyDataFiles puts it.
     */
    public static File getDataFileInLocalDir(Context context) {
        return new File(context.getFilesDir(), DATA_FILE);
    }

    public boolean isDataFileInLocalDir(Context context) {
        return getDataFileInLocalDir(context).exists();
    }

    public void copyDataFiles(Context context) {
        // The copy goes straight into this folder, so the folder is made first in case it is
        // absent.
        context.getFilesDir().mkdirs();
        FileHelper.copyRawResource(context, Resources2.RawRes.lbpcascade_frontalface, getDataFileInLocalDir(context));
    }

    public void saveImageJPG(Bitmap bitmap, String path) {
        // JPEG quality on the 0–100 scale.
        ImageUtil.saveBitmap(bitmap, path, 95);
    }

    /**
     * The face's landmarks in the bitmap as x,y pairs. They need a trained landmark model, and
     * none ships with the app, so this answers "no face" (-1 first): the callers then place their
     * reference layout and let the user adjust it.
     */
    public int[] getLandmarks(Bitmap bitmap, String dataFilePath) {
        return new int[] {-1};
    }

    /** Enhance types of enhanceEffect. */
    public static final int ENHANCE_WARM = 1, ENHANCE_COOL = 2, ENHANCE_DARKEN = 3, ENHANCE_CONTRAST = 4;
    /** enhanceEffect type that blurs, procNo giving the radius. */
    public static final int EFFECT_BLUR = 100;

    public void saveImage(Bitmap bitmap, String path) {
        // Only a name ending in ".png", in any letter case, is written as PNG; every other name is
        // written as JPEG at quality 100.
        ImageUtil.saveBitmap(bitmap, path, 100,
                path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
    }

    /**
     * One ARGB int per pixel, row by row, so pixel (x, y) sits at y * width + x. For example, a
     * 4×3 bitmap gives 12 ints, and (1, 2) is at 9.
     */
    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static void setPixels(Bitmap bitmap, int[] pixels) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Truncates toward zero, so 254.9 gives 254. NaN fails both tests and casts to 0.
     */
    static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    /**
     * Colour enhancement of src into dst: warm raises red and lowers blue, cool the opposite,
     * darken dims, contrast stretches each channel between its 1st and 99th percentile. EFFECT_BLUR
     * writes src blurred by radius procNo.
     */
    public void enhanceEffect(Bitmap src, Bitmap dst, int type, int procNo, int particle) {
        // The blur path ignores particle. A procNo of 0 or less runs no pass and writes an
        // unchanged copy.
        if (type == EFFECT_BLUR) {
            setPixels(dst, blur(pixels(src), src.getWidth(), src.getHeight(), procNo));
            return;
        }
        int[] p = pixels(src);
        int[] low = new int[3], high = {255, 255, 255};
        if (type == ENHANCE_CONTRAST) {
            for (int c = 0; c < 3; c++) {
                int[] histogram = new int[256];
                for (int v : p) {
                    // A shift of 16, 8 or 0 picks red, green or blue for c = 0, 1 or 2.
                    histogram[(v >> (16 - 8 * c)) & 0xFF]++;
                }
                int sum = 0;
                // Stops at the first level where the running count reaches 1% of the pixels: 10000
                // pixels gives a threshold of 100. With fewer than 100 pixels the threshold is 0,
                // and low stays at 0.
                for (low[c] = 0; low[c] < 255 && (sum += histogram[low[c]]) < p.length / 100; low[c]++) {
                }
                sum = 0;
                // high never drops below low + 1, so the stretch below never divides by zero.
                for (high[c] = 255; high[c] > low[c] + 1 && (sum += histogram[high[c]]) < p.length / 100; high[c]--) {
                }
            }
        }
        for (int i = 0; i < p.length; i++) {
            float[] rgb = {Color.red(p[i]), Color.green(p[i]), Color.blue(p[i])};
            switch (type) {
                case ENHANCE_WARM:
                    rgb[0] *= 1.12f;
                    rgb[2] *= 0.88f;
                    break;
                case ENHANCE_COOL:
                    rgb[0] *= 0.88f;
                    rgb[2] *= 1.12f;
                    break;
                case ENHANCE_DARKEN:
                    for (int c = 0; c < 3; c++) {
                        rgb[c] *= 0.75f;
                    }
                    break;
                case ENHANCE_CONTRAST:
                    for (int c = 0; c < 3; c++) {
                        // For example, with low 20 and high 230, a value of 125 becomes 105 * 255
                        // / 210 = 127.5, which clamps to 127.
                        rgb[c] = (rgb[c] - low[c]) * 255f / (high[c] - low[c]);
                    }
                    break;
            }
            p[i] = Color.argb(Color.alpha(p[i]), clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
        }
        setPixels(dst, p);
    }

    /**
     * Box blur, three passes each way, which comes close to a gaussian blur.
     */
    static int[] blur(int[] p, int w, int h, int radius) {
        // With a radius of 0 or less no pass runs and this copy comes back, so the caller may
        // write into the result without changing p.
        int[] out = p.clone();
        for (int pass = 0; pass < 3 && radius > 0; pass++) {
            // First pass: rows of length w with neighbours 1 apart. Second pass: columns of length
            // h with neighbours w apart, columns 1 apart.
            out = boxBlur(out, w, h, radius, 1, w);
            out = boxBlur(out, h, w, radius, w, 1);
        }
        return out;
    }

    /** Blurs along lines of length len, neighbours step apart, lines lineStep apart. */
    private static int[] boxBlur(int[] p, int len, int lines, int radius, int step, int lineStep) {
        int[] out = new int[p.length];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            long[] sum = new long[4];
            // The window starts centred on pixel 0. Positions beyond either end repeat the edge
            // pixel.
            for (int i = -radius; i <= radius; i++) {
                add(sum, p[base + Math.max(0, Math.min(len - 1, i)) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                // Radius 2 averages 5 pixels.
                int n = 2 * radius + 1;
                out[base + i * step] = Color.argb((int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n), (int) (sum[3] / n));
                // Slides the window one step: the pixel at i + radius + 1 enters, and the one at i
                // - radius leaves. Both are clamped to the line like the first window.
                add(sum, p[base + Math.min(len - 1, i + radius + 1) * step], 1);
                add(sum, p[base + Math.max(0, i - radius) * step], -1);
            }
        }
        return out;
    }

    private static void add(long[] sum, int color, int sign) {
        // The slots are alpha, red, green, blue, the order boxBlur hands them to Color.argb. sign
        // is 1 to add a pixel and -1 to remove one.
        sum[0] += sign * Color.alpha(color);
        sum[1] += sign * Color.red(color);
        sum[2] += sign * Color.green(color);
        sum[3] += sign * Color.blue(color);
    }

    /**
     * Photo filter of src into dst. type 0 and 27 copy (27's skin smoothing follows in Java), 1
     * grey, 2 sepia, 3 warm, 4 cool, 5 faded, other types cycle through these. procNo softens
     * with a blur of that radius, particle adds film grain of that strength.
     */
    public void filter(Bitmap src, Bitmap dst, int type, int procNo, int particle) {
        int[] p = procNo > 0 ? blur(pixels(src), src.getWidth(), src.getHeight(), procNo) : pixels(src);
        // Types 0 and 27 leave the colours as they are. Others cycle: type 8 gives (7 % 5) + 1 =
        // 3, warm.
        int look = type == 0 || type == 27 ? 0 : (type - 1) % 5 + 1;
        // Seeded by type, so the same type on the same size gives the same grain on every call.
        java.util.Random grain = new java.util.Random(type);
        for (int i = 0; i < p.length; i++) {
            float r = Color.red(p[i]), g = Color.green(p[i]), b = Color.blue(p[i]);
            // Luma weights 0.299, 0.587 and 0.114, as in BT.601.
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            switch (look) {
                case 1:
                    r = g = b = grey;
                    break;
                case 2:
                    r = grey * 1.07f + 20;
                    g = grey * 0.95f + 10;
                    b = grey * 0.82f;
                    break;
                case 3:
                    r *= 1.1f;
                    b *= 0.85f;
                    break;
                case 4:
                    r *= 0.88f;
                    b *= 1.1f;
                    break;
                case 5:
                    r = r * 0.8f + 40;
                    g = g * 0.8f + 40;
                    b = b * 0.8f + 45;
                    break;
            }
            // The same noise, in [-particle/2, particle/2), goes on all three channels, so grain
            // shifts brightness, not hue.
            float noise = particle > 0 ? (grain.nextFloat() - 0.5f) * particle : 0;
            p[i] = Color.argb(Color.alpha(p[i]), clamp(r + noise), clamp(g + noise), clamp(b + noise));
        }
        setPixels(dst, p);
    }

    /**
     * Writes the filtered thumbnail to the file named preset; params hold the filter's type, procNo
     * and particle.
     */
    public void makeFilterPreview(Bitmap input, String preset, int[] params) {
        // Mutable and as large as input, as filter requires of its destination.
        Bitmap preview = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        // params needs at least the type. Absent procNo and particle count as 0, so no blur and no
        // grain.
        filter(input, preview, params[0], params.length > 1 ? params[1] : 0, params.length > 2 ? params[2] : 0);
        saveImage(preview, preset);
        preview.recycle();
    }

    /**
     * Reads the photo at normal and writes it with smoothed skin tones to smooth.
     */
    public void makeSkinBase(String smooth, String normal) {
        // A file that cannot be decoded leaves smooth untouched.
        Bitmap photo = BitmapFactory.decodeFile(normal);
        if (photo == null) {
            return;
        }
        // Decoded bitmaps are immutable by default, and setPixels needs a mutable one.
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        setPixels(out, smoothTones(pixels(photo), photo.getWidth(), photo.getHeight()));
        saveImage(out, smooth);
        out.recycle();
        photo.recycle();
    }

    /**
     * Each pixel takes its blurred value in the measure that it differs little from it, so skin
     * evens out while edges stay sharp.
     */
    static int[] smoothTones(int[] p, int w, int h) {
        // The radius grows with the larger side: 1200 px gives 8, and anything under 300 px gets
        // the minimum of 2.
        int[] blurred = blur(p, w, h, Math.max(2, Math.max(w, h) / 150));
        for (int i = 0; i < p.length; i++) {
            int diff = Math.abs(Color.red(p[i]) - Color.red(blurred[i])) + Math.abs(Color.green(p[i]) - Color.green(blurred[i]))
                    + Math.abs(Color.blue(p[i]) - Color.blue(blurred[i]));
            // diff is summed over three channels. At 0 the pixel takes the blurred value, at 150
            // or more it stays as is, and 75 mixes half and half.
            float keep = Math.min(1f, diff / 150f);
            p[i] = Color.argb(Color.alpha(p[i]), clamp(Color.red(p[i]) * keep + Color.red(blurred[i]) * (1 - keep)),
                    clamp(Color.green(p[i]) * keep + Color.green(blurred[i]) * (1 - keep)),
                    clamp(Color.blue(p[i]) * keep + Color.blue(blurred[i]) * (1 - keep)));
        }
        // p itself is overwritten and returned.
        return p;
    }

    /**
     * Fills bitmap with the smoothed photo at smooth, brightened by 4% a mode step.
     */
    public void skinTune(Bitmap bitmap, String smooth, int mode) {
        Bitmap base = BitmapFactory.decodeFile(smooth);
        if (base == null) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        // Cleared first so transparent parts of base do not show the old pixels.
        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(base, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        base.recycle();
        // Mode 1 multiplies by 1.04 and mode 0 leaves the pixels as they are. Negative modes
        // darken.
        brighten(bitmap, 1 + 0.04f * mode);
    }

    static void brighten(Bitmap bitmap, float factor) {
        int[] p = pixels(bitmap);
        for (int i = 0; i < p.length; i++) {
            p[i] = Color.argb(Color.alpha(p[i]), clamp(Color.red(p[i]) * factor), clamp(Color.green(p[i]) * factor),
                    clamp(Color.blue(p[i]) * factor));
        }
        setPixels(bitmap, p);
    }

    /**
     * Smooths bitmap in place, as makeSkinBase does for a file, and saves it to savePath.
     */
    public void skinTuneDirect(Bitmap bitmap, int mode, String savePath) {
        setPixels(bitmap, smoothTones(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight()));
        saveImage(bitmap, savePath);
    }

    /**
     * Recolours the lips in place toward tint, keeping each pixel's lightness; a tint of 0 is no
     * colour.
     */
    public void enhanceLips(Bitmap bitmap, int mode, int tint) {
        // Only exactly 0 skips. The lip colours used have alpha 0 but non-zero RGB, and the tint's
        // alpha is never read.
        if (tint == 0) {
            return;
        }
        int[] p = pixels(bitmap);
        for (int i = 0; i < p.length; i++) {
            // Mid grey (128) gives 1 and white about 1.99, so darker pixels take less of the tint.
            float light = (0.299f * Color.red(p[i]) + 0.587f * Color.green(p[i]) + 0.114f * Color.blue(p[i])) / 128f;
            p[i] = Color.argb(Color.alpha(p[i]), clamp((Color.red(p[i]) + Color.red(tint) * light) / 2),
                    clamp((Color.green(p[i]) + Color.green(tint) * light) / 2), clamp((Color.blue(p[i]) + Color.blue(tint) * light) / 2));
        }
        setPixels(bitmap, p);
    }

    /**
     * Copies crop into target where mask is white, fading out toward the edge of the mask's disc
     * around cx, cy, and shifting the copied pixels by the difference of the two squares' average
     * colours so the patch takes the target's tone.
     */
    public void blemishBlend(Bitmap crop, Bitmap target, Bitmap mask, int cx, int cy) {
        // crop, target and mask share one index, so all three must be the same size.
        int w = target.getWidth();
        int[] c = pixels(crop), t = pixels(target), m = pixels(mask);
        int white = 0;
        long[] sumC = new long[3], sumT = new long[3];
        for (int i = 0; i < m.length; i++) {
            // A mask pixel counts as white when its red channel is above 127.
            if (Color.red(m[i]) > 127) {
                white++;
            } else {
                // the ring outside the disc tells each square's tone
                sumC[0] += Color.red(c[i]);
                sumC[1] += Color.green(c[i]);
                sumC[2] += Color.blue(c[i]);
                sumT[0] += Color.red(t[i]);
                sumT[1] += Color.green(t[i]);
                sumT[2] += Color.blue(t[i]);
            }
        }
        // At least 1, so an all-white mask divides by 1 and gets a colour shift of 0.
        int outside = Math.max(1, m.length - white);
        // The radius of a disc with the white area: 314 white pixels give about 10.
        float radius = (float) Math.sqrt(white / Math.PI);
        for (int i = 0; i < t.length; i++) {
            if (Color.red(m[i]) > 127) {
                float d = (float) Math.hypot(i % w - cx, i / w - cy) / Math.max(radius, 1);
                // a is 1 within half the radius and falls to 0 at the radius; d = 0.75 gives 0.5.
                float a = Math.min(1f, 2 * (1 - d));
                t[i] = Color.argb(Color.alpha(t[i]),
                        clamp(Color.red(t[i]) * (1 - a) + (Color.red(c[i]) + (sumT[0] - sumC[0]) / outside) * a),
                        clamp(Color.green(t[i]) * (1 - a) + (Color.green(c[i]) + (sumT[1] - sumC[1]) / outside) * a),
                        clamp(Color.blue(t[i]) * (1 - a) + (Color.blue(c[i]) + (sumT[2] - sumC[2]) / outside) * a));
            }
        }
        setPixels(target, t);
    }
}
