package com.sysarex.gonnago.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.security.MessageDigest;

/**
 * The images of an ImageFetcher: scaled bitmaps in memory (a share of the app's memory) and the
 * downloaded files in a folder of the app's cache directory.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public static class ImageCacheParams {
		final File diskCacheDir;
		float memCacheSizePercent = 0.1f;

		/**
		 * @param diskCacheDirectoryName folder under the app's cache directory
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * @param percent share of the app's maximum memory, e.g. 0.25f for a quarter
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}

	ImageCache(ImageCacheParams params) {
		// Sizes are counted in kilobytes.
		int size = Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(size, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(bitmap.getRowBytes() * bitmap.getHeight() / 1024, 1);
			}
		};
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	/**
	 * The cache kept by a retained fragment of the FragmentManager, so the screen's memory cache
	 * outlives its re-creation; a new one when there is none yet.
	 */
	static ImageCache findOrCreateCache(FragmentManager fm, ImageCacheParams params) {
		String tag = "ImageCache_" + params.diskCacheDir.getName();
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.cache == null)
			fragment.cache = new ImageCache(params);
		return fragment.cache;
	}

	Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/**
	 * The file that holds (or will hold) the download of url.
	 */
	File getDiskCacheFile(String url) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			name = hex.toString();
		} catch (Exception e) {
			name = String.valueOf(url.hashCode());
		}
		return new File(mDiskCacheDir, name);
	}

	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
