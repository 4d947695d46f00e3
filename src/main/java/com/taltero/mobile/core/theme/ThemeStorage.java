/*
 * Stores and restores a custom image theme on disk. Each theme folder sits under a shared skins
 * directory in the app's files and may hold skin.xml plus kbd_bg.jpg and kbd_bg_land.jpg.
 * refreshTheme loads the skin config and pushes its foreground and image settings into the
 * ImageTheme. The decode methods pick a background file and fall back to the theme's built-in
 * bitmap; decodeSampledBackground runs a bounds-only pass before the real decode to choose a
 * sample size. Static helpers track a save timestamp in preferences and handle EXIF rotation,
 * bitmap saving and recursive deletion.
 */
package com.taltero.mobile.core.theme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.taltero.mobile.core.common.ImageSize;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;
import exif.ExifReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThemeStorage {
	/**
	 * Created on the first getSkinsDir call and shared by all instances; guarded by the class
	 * lock.
	 */
	private static File skinDir = null;
	private final ImageTheme theme;

	static File getSkinFile(Context context, String name) {
		return childFile(getSkinsDir(context), name);
	}

	static File childFile(File file, String name) {
		return new File(file, name);
	}

	/**
	 * Returns true when a save was marked within the last 60 seconds; abs also accepts a stored
	 * time up to 60 s ahead. After resetSaveTime stores 0, the difference is the whole current
	 * epoch time, so it returns false.
	 */
	static boolean isRecentlySaved(final Context context) {
		final PreferenceReader prefs = new PreferenceReader(context);
		long saved = prefs.getLong(R.string.custom_theme_save_start, 0L);
		final long SAVING_FLAG_MARGINE = 60000L; // [ms]

		return SAVING_FLAG_MARGINE >= Math.abs(System.currentTimeMillis()-saved);
	}

	static void resetSaveTime(final Context context) {
		PreferenceWriter.saveLong(context, R.string.custom_theme_save_start, 0L);
	}

	static void markSaveTime(final Context context) {
		PreferenceWriter.saveLong(context, R.string.custom_theme_save_start, System.currentTimeMillis());
	}

	ThemeStorage(ImageTheme theme) {
		this.theme = theme;
	}

	/**
	 * loadConfig must run before applyConfig. imageSettings receives the default
	 * ThemeImageSettings when no background tag was read.
	 */
	void refreshTheme(Context context) {
		CustomSkin config = loadConfig(context);
		applyConfig(config);
		theme.imageSettings = config.background;
	}

	/**
	 * Order: the landscape file (tried only in landscape), then kbd_bg.jpg for any orientation,
	 * then the theme's built-in bitmap. When options.inJustDecodeBounds is set, the file decodes
	 * return null, so a file whose bounds were read ends the search and its size stays in options.
	 */
	Bitmap decodeBackgroundBitmap(Context context, BitmapFactory.Options options) {
		// first try to get orientation dependent background
		File backgroundDir = getSkinFile(context, theme.getThemeName());
		Resources resources = context.getResources();
		int orientation = resources.getConfiguration().orientation;
		Bitmap background = null;
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			background = decodeBackground(backgroundDir, orientation, options);
		}

		if (background != null || (options != null && options.inJustDecodeBounds && options.outWidth > 0)) {
			return background;
		}
		
		// if not found try generic background
		background = decodeBackground(backgroundDir, Configuration.ORIENTATION_PORTRAIT, options);
		if (background != null || (options != null && options.inJustDecodeBounds && options.outWidth > 0)) {
			return background;
		}

		// if not found try default background
		background = theme.decodeBitmap(resources, orientation, options);
		return background;
	}
	
	final Bitmap decodeSampledBackground(Context context, ImageSize bounds) {
		// decode with inSampleSize
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeBackgroundBitmap(context, options);
		
		// Integer division: a 2000x1500 image for 480x800 bounds gives max(4, 1) = 4.
		int ratio = Math.max(options.outWidth/bounds.width, options.outHeight/bounds.height);
		int sampleSize;
		// An image under twice the bounds is still sampled: 900x700 gets 2, while 1200x900 (ratio
		// 1, a side of 1000 or more) gets 4.
		if (2 <= ratio) {
            sampleSize = ratio;
        } else {
            if ((options.outWidth < 1000) && (options.outHeight < 1000)) {
                sampleSize = 2;
            } else {
                sampleSize = 4;
            }
        }

		// The second pass reuses the same options with real decoding on, and the same search order
		// reaches the same source.
		options.inJustDecodeBounds = false;
	    options.inSampleSize = sampleSize;
		Bitmap background = decodeBackgroundBitmap(context, options);
		return background;
	}

	/**
	 * Returns null when the folder is null or the file is missing; otherwise returns whatever
	 * decodeFile gives.
	 */
	static Bitmap decodeBackground(File backgroundDir, int orientation, BitmapFactory.Options options) {
		if (null == backgroundDir) {
			return null;
		}

		String name = "kbd_bg.jpg";
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			name = "kbd_bg_land.jpg";
		}
		File file = new File(backgroundDir, name);
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} else {
			return null;
		}
	}

	private void applyConfig(CustomSkin config) {
		// Resets the theme to default colors first, so nothing from an earlier skin remains before
		// the foreground is applied.
		DefaultThemeColors.initColors(theme);

		int foreground = config.foreground;
		// A new-style theme takes the foreground as its accent; otherwise it becomes the base
		// color.
		if (theme.isNewTheme()) {
			theme.applyAccentColor(foreground);
		} else {
			theme.applyBaseColor(foreground);
		}
    }

	private CustomSkin loadConfig(Context context) {
		// The theme's custom color is the foreground fallback when skin.xml is missing or has no
		// valid color.
		CustomSkin config = new CustomSkin(getSkinsDir(context), theme.getCustomColor());
	    // load's result is ignored; on failure the constructor values remain.
	    config.load(theme.getThemeName());
	    return config;
	}

	public static File getSkinsDir(Context context) {
		synchronized (ThemeStorage.class) {
			if (skinDir == null) {
				// Only the first Context is used; later calls return the cached File.
				skinDir = new File(context.getFilesDir() + File.separator + "skins");
				if(!skinDir.exists()){
					skinDir.mkdir();
				}
			}
		}
	    return skinDir;
    }

	public static boolean deleteRecursive(File file) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				// Children go first because File.delete removes only empty directories; the first
				// failure stops the walk and leaves the rest.
				for (File child : children) {
					if (!deleteRecursive(child)) {
						return false;
					}
				}
			}
			
			return file.delete();
		}
		// A null or nonexistent file gives false.
		return false;
	}
	
	static int readExifRotation(ContentResolver contentResolver, final Uri url) {
		int rotation = 0;
		InputStream imageFile = null;
		try {
			imageFile = contentResolver.openInputStream(url);
			if (imageFile != null) {
				ExifReader er = new ExifReader(imageFile);
				// A missing tag reads as 1, and any value other than 6, 3 or 8 leaves rotation at
				// 0.
				int orientation = er.getAttributeInt("Orientation", 1);
				switch (orientation) {
				case 6: // orientation = 右90度
					rotation = 90;
					break;
				case 3: // orientation = 180度
					rotation = 180;
					break;
				case 8: // orientation = 左90度
					rotation = 270;
					break;
				}
			}
		} catch (IOException e) {
			// An I/O error is logged and the rotation stays 0.
			Logger.logError(e);
		} finally {
			if (imageFile != null) {
				try {
					imageFile.close();
				} catch (IOException e2) {
					Logger.logError(e2);
				}
			}
		}
		return rotation;
	}
	
	static boolean saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
		OutputStream out = null;
		boolean ret = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			// 100 is the highest quality; lossless PNG ignores it.
			bitmap.compress(format, 100, out);
			out.flush();
			// ret becomes true once compress and flush return without throwing.
			ret = true;
		} catch (Exception e) {
		    Logger.logError(e);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logError(e);
				}
			}
		}
		return ret;
	}
}
