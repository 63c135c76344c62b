package cn.tormero.android.portable.util;

import android.content.Context;

import java.io.File;

/**
 * The app's cache root: the external cache when there is one, else the internal cache.
 */
public class KCacheUtils {

	private static String cacheDirectory;

	public static void init(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		cacheDirectory = dir.getAbsolutePath();
	}

	/**
	 * @return the cache root, without a trailing slash
	 */
	public static String getCacheDirectory() {
		// Null until init has run.
		return cacheDirectory;
	}
}
