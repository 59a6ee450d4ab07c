/*
 * File and storage helpers. initFaceData makes sure the database exists and that processing data
 * files are present locally. Sample images are looked up under a FaceWarp folder in the public
 * Pictures directory, and raw resources can be copied to files.
 */
package com.velvitia.photo.selfie.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {
	public final static String FOLDER_NAME = "FaceWarp";

	public static void initFaceData(Context context) {
		FaceDatabase db = new FaceDatabase(context);
		// initialize internal db
		db.open();
		db.close();

		AppConfig.initProcessing();
		// The copy runs only when the check reports the data files absent, so later launches skip
		// it.
		if (!AppConfig.processing.isDataFileInLocalDir(context)) {
			AppConfig.processing.copyDataFiles(context);
		}
	}

	/**
	 * Uses external cache only while external storage is mounted; when getExternalCacheDir still
	 * returns null, the internal cache is used.
	 */
	public static File getCacheFile(Context context, String file) {
		File dir = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// Creates the cache directory if it is missing, so the returned File can be written to
		// directly.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, file);
	}

	public static String getBgSamplePath(int no) {
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
		// Returns null when the folder is missing and cannot be made. Otherwise, for example, no=3
		// gives Pictures/FaceWarp/IMG_BGSAMPLE_3.jpg.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}

		return mediaStorageDir.getPath() + File.separator + "IMG_BGSAMPLE_"
				+ String.valueOf(no) + ".jpg";
	}

	/**
	 * Same folder rule as getBgSamplePath, with an IMG_SAMPLE_ prefix: no=3 gives
	 * Pictures/FaceWarp/IMG_SAMPLE_3.jpg.
	 */
	public static String getSamplePath(int no) {
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}

		return mediaStorageDir.getPath() + File.separator + "IMG_SAMPLE_"
				+ String.valueOf(no) + ".jpg";
	}
	public static File getSampleFile(int no) {
		String path = getSamplePath(no);
		if (path == null) {
			return null;
		}
		return new File(path);
	}

	public static boolean hasSampleFiles() {
		boolean hasFile = false;
		// Samples are numbered 1 to 6. The loop stops with true at the first one found, or with
		// false if the folder is unavailable.
		for (int no = 1; no <= 6; ++no) {
			File f = FileHelper.getSampleFile(no);

			if (f == null) {
				break;
			}

			if (f.exists()) {
				hasFile = true;
				break;
			}
		}
		
		return hasFile;
	}
	/**
	 * Copies in 4 KB chunks; on an IOException the error is printed and the partial target file is
	 * deleted, so it is copied again next time.
	 */
	public static void copyRawResource(Context context, int resource,
			File targetFile) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = context.getResources().openRawResource(resource);
			out = new FileOutputStream(targetFile);

			byte[] buff = new byte[4096];
			int read = 0;
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			targetFile.delete();
		} finally {
			// Each stream is closed in its own try, so a failure closing one still closes the
			// other.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}

	}

}
