package com.velvitia.photo.selfie;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvitia.base.util.ImageUtil;
import com.velvitia.base.util.Resources2;
import com.velvitia.photo.selfie.util.FileHelper;

import java.io.File;

/**
 * The app's image operations, written in Java.
 */
public class HamProcessing {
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
        context.getFilesDir().mkdirs();
        FileHelper.copyRawResource(context, Resources2.RawRes.lbpcascade_frontalface, getDataFileInLocalDir(context));
    }

    public void saveImageJPG(Bitmap bitmap, String path) {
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
}
