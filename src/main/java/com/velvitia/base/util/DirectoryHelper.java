package com.velvitia.base.util;

import android.content.Context;

import java.io.File;

public class DirectoryHelper {
    /**
     * The app's private data directory, made if it does not exist yet.
     */
    public static File getDataDirectory(Context context) {
        File directory = context.getFilesDir();
        directory.mkdirs();
        return directory;
    }

    /**
     * Makes the folder that the file at filePath will be written into.
     */
    public static boolean prepareDirectory(String filePath) {
        File parent = new File(filePath).getParentFile();
        // A path with no folder part gives false; a folder that already exists gives true without
        // mkdirs.
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    public static boolean fileExists(String path) {
        // A null or zero-length path gives false without touching the file system.
        return path != null && path.length() > 0 && new File(path).exists();
    }
}
