/*
 * Builds timestamped file paths inside a public Pictures album or an external video folder, and
 * decodes images from files, content URIs and URLs into Bitmaps whose longer side is capped at
 * maxWidth. The decoders share one pattern: a bounds-only decode reads the dimensions, a
 * power-of-two inSampleSize is chosen, then the full decode runs, followed by optional EXIF
 * rotation through rotateBitmap and exact scaling through scaleBitmap. rotateBitmap and
 * scaleBitmap recycle their input whenever they produce a new bitmap, so callers must keep only
 * the returned reference. Failures inside the decoders' try blocks are caught and printed rather
 * than thrown.
 */
package com.velvitia.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {

	/**
	 * Target sizes reported by getModifiedBitmapSize: portrait or square sources get 640x800, and
	 * landscape sources get 720x720.
	 */
	private final static int PORTRAIT_WIDTH = 640;
	private final static int PORTRAIT_HEIGHT = 800;
	private final static int LANDSCAPE_WIDTH = 720;
	private final static int LANDSCAPE_HEIGHT = 720;

	/**
	 * ext becomes the name suffix in getImagePath, so ext "a" gives IMG_<timestamp>_a.jpg. Returns
	 * null when the album folder cannot be created.
	 */
	public static File getPhotoFile(String albumName, Context context, String ext) {
		String path = getImagePath(albumName, context, ext);
		if (path == null) {
			return null;
		}
		return new File(path);
	}

	/**
	 * Returns null only when the folder is missing and mkdirs fails. Otherwise it returns the
	 * album folder under the shared Pictures directory, creating it if needed.
	 */
	public static File getPicturesDir(String albumName) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		return mediaStorageDir;
	}

	public static String getGifPath(String albumName, Context context, String name) {
		File pictureDir = getPicturesDir(albumName);
		if (pictureDir == null) {
			return null;
		}
		// The timestamp has one-second resolution, so two calls in the same second with the same
		// name give the same path.
		String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
		timeStamp = timeStamp + "_" + name;
		String path = pictureDir.getPath() + File.separator + "GIF_" + timeStamp + ".gif";
		return path;
	}

	/**
	 * Same naming scheme as getGifPath, with an IMG_ prefix and a .jpg extension.
	 */
	public static String getImagePath(String albumName, Context context, String name) {
		File pictureDir = getPicturesDir(albumName);
		if (pictureDir == null) {
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
		timeStamp = timeStamp + "_" + name;
		String path = pictureDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
		return path;
	}

	public static String getSharePath(String albumName, Context context) {
		File pictureDir = getPicturesDir(albumName);
		if (pictureDir == null) {
			return null;
		}
		// The name is fixed, so every call returns the same path and each save replaces the
		// previous share image.
		return pictureDir.getPath() + File.separator + "IMG_SHARE.jpg";
	}

	public static String getVideoPath(Context context, String subPath) {
		// This folder sits under the external storage root, not the Pictures album used by the
		// other path builders.
		File externalDir = new File(Environment.getExternalStorageDirectory(), "Video/FaceWarp");
		if (!externalDir.exists()) {
			if (!externalDir.mkdirs()) {
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.KOREAN).format(new Date());
		timeStamp = timeStamp + "_" + subPath;
		String path = externalDir.getPath() + File.separator + timeStamp + ".h264";
		return path;
	}

	/**
	 * With inJustDecodeBounds set, no pixels are allocated and only the size fields are filled.
	 * Unreadable input leaves outWidth and outHeight at -1.
	 */
	public static Options getImageBounds(String imgPath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opt);
		return opt;
	}

	/**
	 * The stream is consumed by this read, so a full decode needs a freshly opened stream. The
	 * caller still owns the stream and must close it.
	 */
	public static Options getImageBounds(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opt);
		return opt;
	}

	/**
	 * The result starts at the portrait default, so an IOException still returns 640x800. Only a
	 * strictly wider image counts as landscape: 1000x1000 gets 640x800, while 1200x800 gets
	 * 720x720.
	 */
	public static ImageSize getModifiedBitmapSize(Context context, Uri pictureUri) {
		ImageSize size = new ImageSize(PORTRAIT_WIDTH, PORTRAIT_HEIGHT);

		FileDescriptor fd = null;
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(pictureUri, "r");
			fd = pfd.getFileDescriptor();
			FileInputStream in = new FileInputStream(fd);
			Options bounds = ImageUtil.getImageBounds(in);
			in.close();
			pfd.close();
			if (bounds.outWidth > bounds.outHeight) {
				size.width = LANDSCAPE_WIDTH;
				size.height = LANDSCAPE_HEIGHT;
			} else {
				size.width = PORTRAIT_WIDTH;
				size.height = PORTRAIT_HEIGHT;
			}

			Logger.debug("ImageUtil::getModifiedBitmapSize uri path : " + pictureUri.getPath());
			Logger.debugFormat("ImageUtil opt [%d/%d], size [%d/%d]", bounds.outWidth, bounds.outHeight, size.width, size.height);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return size;
	}

	/**
	 * Mutable width and height pair whose fields are overwritten in place by
	 * getModifiedBitmapSize.
	 */
	public static class ImageSize {
		public int width;
		public int height;

		public ImageSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The selection coordinates are in a view that is maxWidth wide. For example, with imgWidth
	 * 4000 and maxWidth 1000 the scale is 4, so a selection from 100 to 350 becomes 400 to 1400.
	 * Its width of 1000 divided by insampleSizeDiv 250 gives inSampleSize 4. When the image is no
	 * wider than maxWidth, the coordinates are used as given with inSampleSize 1. An empty path, a
	 * missing file or any failure returns null.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public static Bitmap decodeRegion(ContentResolver resolver, String filePath, int maxWidth, int insampleSizeDiv, float selectedLeft, float selectedTop, float selectedRight, float selectedBottom) {
		Bitmap bitmap = null;

		int insampleSize = 1;
		if (filePath != null && !"".equals(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				BitmapRegionDecoder decoder = null;
				InputStream in = null;
				try {
					Options opt = new Options();
					opt.inJustDecodeBounds = true;
					// The bounds are read by path before the decoder's stream is opened through
					// the resolver.
					BitmapFactory.decodeFile(filePath, opt);
					int imgWidth = opt.outWidth;
					int imgHeight = opt.outHeight;

					in = resolver.openInputStream(Uri.fromFile(file));
					decoder = BitmapRegionDecoder.newInstance(in, false);
					if (decoder != null) {
						if (imgWidth > maxWidth) {
							float scale = (float) imgWidth / (float) maxWidth;

							selectedLeft *= scale;
							selectedTop *= scale;
							selectedRight *= scale;
							selectedBottom *= scale;

							int width = (int) (selectedRight - selectedLeft);
							insampleSize = width / insampleSizeDiv;
							// A selection narrower than insampleSizeDiv gives 0 from the integer
							// division, so the sample size is clamped to 1.
							if (insampleSize < 1) {
								insampleSize = 1;
							}
							Logger.debug("decodeRegion insampleSize : " + insampleSize);
						}
						Options options = new Options();
						options.inSampleSize = insampleSize;
						bitmap = decoder.decodeRegion(new Rect((int) selectedLeft, (int) selectedTop, (int) selectedRight, (int) selectedBottom), options);
					}
				} catch (Throwable t) {
					t.printStackTrace();
					if (t instanceof OutOfMemoryError) {
						System.gc();
					}
				} finally {
					// The decoder is recycled and the stream closed on every path, including after
					// a caught failure.
					if (decoder != null) {
						decoder.recycle();
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Any string starting with "http", including https, is fetched as a URL. Everything else is
	 * treated as a local file path. A null or empty path returns null.
	 */
	public static Bitmap loadBitmap(Context context, String imgPath, int maxWidth, Config config) {
		Bitmap bitmap = null;
		if (imgPath == null || imgPath.length() == 0) {
			return bitmap;
		}
		if (imgPath.startsWith("http")) {
			bitmap = loadUrlBitmap(context, imgPath, maxWidth, config);
		} else {
			bitmap = loadScaledBitmap(context, imgPath, maxWidth, config);
		}
		return bitmap;
	}

	/**
	 * The URL is opened twice, once for the bounds and once for the pixels, because the first
	 * stream is consumed. A maxWidth of 0 or less skips both the sampling and the final scaling
	 * and returns full resolution.
	 */
	public static Bitmap loadUrlBitmap(Context context, String imgUrl, int maxWidth, Config config) {
		Bitmap bitmap = null;
		int insampleSize = 1;
		if (imgUrl != null && !"".equals(imgUrl)) {
			Logger.debug("ImageUtil : 1");
			try {
				URL url = new URL(imgUrl);

				Logger.debug("ImageUtil : 2");

				if (maxWidth > 0) {
					Options opt = new Options();
					opt.inJustDecodeBounds = true;
					InputStream boundsStream = url.openConnection().getInputStream();
					BitmapFactory.decodeStream(boundsStream, null, opt);
					boundsStream.close();

					Logger.debug("ImageUtil : 3 cancel : " + opt.mCancel + ", width : " + opt.outWidth + ", height : " + opt.outHeight);

					// A -1 size means the bounds could not be read. Throwing here routes to the
					// catch block, which returns null.
					if (opt.mCancel || opt.outWidth == -1 || opt.outHeight == -1) {
						throw new Exception("Error! Image not loaded");
					}

					// The loop halves while the result stays at or above maxWidth. For a longer
					// side of 3000 and maxWidth 700: 3000 becomes 1500 (sample 2), then 750
					// (sample 4), then it stops because 375 is below 700. The decoded size is
					// therefore never below maxWidth, so the final step only has to shrink.
					int width = opt.outWidth <= opt.outHeight ? opt.outHeight : opt.outWidth;
					while (width / 2 >= maxWidth) {
						width /= 2;
						insampleSize = insampleSize * 2;
					}

					Logger.debug("ImageUtil : 4");
				}

				Options options = new Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = insampleSize;
				options.inDither = false;
				options.inScaled = false;
				options.inPreferredConfig = config;

				InputStream imageStream = url.openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();

				Logger.debug("ImageUtil : 5");

				if (bitmap == null) {
					return null;
				}

				// The longer side is scaled exactly to maxWidth, and a square image takes the
				// first branch. Example: 750x500 with maxWidth 700 becomes 700x466, since
				// 500*700/750 truncates to 466.
				if (maxWidth > 0 && bitmap.getWidth() >= bitmap.getHeight() && bitmap.getWidth() > maxWidth) {
					bitmap = scaleBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth());
					Logger.debug("ImageUtil : 6");
				} else if (maxWidth > 0 && bitmap.getHeight() > bitmap.getWidth() && bitmap.getHeight() > maxWidth) {
					bitmap = scaleBitmap(bitmap, bitmap.getWidth() * maxWidth / bitmap.getHeight(), maxWidth);
					Logger.debug("ImageUtil : 7");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Throwable t) {
				t.printStackTrace();
				if (t instanceof OutOfMemoryError) {
					System.gc();
				}
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Fills size with the original, unsampled dimensions, swapped for 90 and 270 degree EXIF
	 * rotations so they match the displayed orientation. size is written only when maxWidth > 0.
	 * The result is reduced only by the power-of-two sample and is not scaled exactly to maxWidth.
	 */
	public static Bitmap decodeFileWithSize(Context context, String imgPath, int maxWidth, Config config, Point size) {
		Bitmap bitmap = null;
		int insampleSize = 1;
		if (imgPath != null && !"".equals(imgPath)) {
			try {
				int orientation = ExifInterface.ORIENTATION_NORMAL;

				// The EXIF constructor throws on an unreadable file, which ends in the catch block
				// and a null result.
				ExifInterface exif = new ExifInterface(imgPath);
				if (exif != null) {
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				}

				if (maxWidth > 0) {
					Options opt = new Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imgPath, opt);

					if (opt.mCancel || opt.outWidth == -1 || opt.outHeight == -1) {
						throw new Exception("Error! Image not loaded");
					}

					size.x = opt.outWidth;
					size.y = opt.outHeight;

					int width = Math.max(opt.outWidth, opt.outHeight);
					while (width / 2 >= maxWidth) {
						width /= 2;
						insampleSize = insampleSize * 2;
					}
				}

				Options options = new Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = insampleSize;
				options.inDither = false;
				options.inScaled = false;
				options.inPreferredConfig = config;
				options.inMutable = true;
				
				bitmap = BitmapFactory.decodeFile(imgPath, options);

				// Only the three pure rotation tags are applied. Mirrored or transposed
				// orientations are left as decoded.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = rotateBitmap(bitmap, 90);
					// The swap keeps size in displayed orientation. A 4000x3000 source tagged 90
					// degrees reports 3000x4000.
					int temp = size.x;
					size.x = size.y;
					size.y = temp;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = rotateBitmap(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = rotateBitmap(bitmap, 270);
					temp = size.x;
					size.x = size.y;
					size.y = temp;
					break;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				if (t instanceof OutOfMemoryError) {
					System.gc();
				}
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Returns null for an empty or nonexistent path. After a caught failure it returns whatever
	 * bitmap was last assigned, because the variable is not reset.
	 */
	public static Bitmap loadScaledBitmap(Context context, String imgPath, int maxWidth, Config config) {
		Bitmap bitmap = null;
		int insampleSize = 1;
		if (imgPath == null || "".equals(imgPath) || !(new File(imgPath).exists())) {
			return bitmap;
		}
		try {
			
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			
			ExifInterface exif = new ExifInterface(imgPath);
			if (exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			
			if (maxWidth > 0) {
				Options opt = new Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgPath, opt);

				if (opt.mCancel || opt.outWidth == -1 || opt.outHeight == -1) {
					throw new Exception("Error! Image not loaded");
				}

				int width = Math.max(opt.outWidth, opt.outHeight);
				while (width / 2 >= maxWidth) {
					width /= 2;
					insampleSize = insampleSize * 2;
				}
			}

			Options options = new Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = insampleSize;
			options.inDither = false;
			options.inScaled = false;
			options.inPreferredConfig = config;
			options.inMutable = true;
			
			bitmap = BitmapFactory.decodeFile(imgPath, options);
			
			// Rotation happens before scaling, so the width-versus-height test below uses the
			// displayed orientation.
			switch (orientation) {
		    case ExifInterface.ORIENTATION_ROTATE_90:
		    	bitmap = rotateBitmap(bitmap, 90);
		        break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        	bitmap = rotateBitmap(bitmap, 180);
		        break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		        	bitmap = rotateBitmap(bitmap, 270);
		        break;
		    }
			
			// Example: after rotation the bitmap is 1200x1600 and maxWidth is 1000. Height is the
			// longer side, so the width becomes 1200*1000/1600 = 750 and the height becomes 1000.
			if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxWidth && maxWidth > 0) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (bitmap.getWidth() >= bitmap.getHeight()) {
					height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
					width = maxWidth;
				} else {
					width = bitmap.getWidth() * maxWidth / bitmap.getHeight();
					height = maxWidth;
				}
				bitmap = scaleBitmap(bitmap, width, height);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (t instanceof OutOfMemoryError) {
				System.gc();
			}
		}
		return bitmap;
	}

	/**
	 * JPEG is the default format, and quality is passed straight to Bitmap.compress.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
		return saveBitmap(bitmap, path, quality, CompressFormat.JPEG);
	}
	
	public static boolean saveBitmap(Bitmap bitmap, String path, int quality, CompressFormat format) {
		boolean result = false;
		
		// Null or recycled bitmaps give false without touching the file. A failed compress or an
		// IOException also gives false.
		if (bitmap != null && !bitmap.isRecycled()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path);
				// compress returns false when encoding fails. PNG ignores the quality value.
				result = bitmap.compress(format, quality, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
				try {
					fos.close();
				} catch (IOException closeError) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Rotates about the centre. createBitmap sizes the output to the rotated bounds, so 90 and 270
	 * swap width and height. A degree of 0 or a null source returns the input. On OutOfMemoryError
	 * the unrotated source is returned.
	 */
	public static Bitmap rotateBitmap(Bitmap srcBitmap, int degree) {
		Bitmap bitmap = srcBitmap;
		if (degree != 0 && srcBitmap != null) {
			Matrix m = new Matrix();
			m.setRotate(degree, (float) srcBitmap.getWidth() / 2, (float) srcBitmap.getHeight() / 2);
			try {
				Bitmap converted = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
				// createBitmap can return the source itself, and recycling it then would
				// invalidate the returned bitmap.
				if (srcBitmap != converted) {
					srcBitmap.recycle();
					srcBitmap = converted;
				}
			} catch (OutOfMemoryError ex) {
				Logger.debug("outofmemory !");
			}
			bitmap = srcBitmap;
		}
		return bitmap;
	}

	/**
	 * Scales by separate x and y factors. For example, 1000x800 to 500x400 gives 0.5 on both axes.
	 * The input is recycled when a new bitmap is returned. On OutOfMemoryError the unscaled input
	 * comes back.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		try {
			Matrix m = new Matrix();
			m.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			if (bitmap != converted) {
				bitmap.recycle();
				bitmap = converted;
			}
		} catch (OutOfMemoryError ex) {
			Logger.debug("outofmemory !");
		}
		return bitmap;
	}
}
