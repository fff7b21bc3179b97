package com.sysarex.gonnago.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from their URLs into ImageViews: from the memory cache at once, else the loading
 * image is shown while the file is downloaded (or read from the disk cache) on a background
 * thread and decoded scaled down to the requested size. A failed download leaves the loading
 * image.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	});

	private final int mImageWidth;
	private final int mImageHeight;
	private int mLoadingImage;
	private ImageCache mImageCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The URL each view shows last, so a late answer for an older one is dropped (list rows are recycled). */
	private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
	}

	public void loadImage(final String url, final ImageView imageView) {
		mRequests.put(imageView, url);
		Bitmap bitmap = (url == null) ? null : mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		if (url == null)
			return;

		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = fetch(url);
				if (result == null)
					return;
				mImageCache.addBitmapToMemCache(url, result);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mRequests.get(imageView)))
							imageView.setImageBitmap(result);
					}
				});
			}
		});
	}

	/**
	 * Runs on a background thread.
	 */
	private Bitmap fetch(String url) {
		File file = mImageCache.getDiskCacheFile(url);
		if (!file.exists() && !download(url, file))
			return null;
		return decodeScaled(file);
	}

	private boolean download(String address, File target) {
		HttpURLConnection connection = null;
		File tmp = null;
		try {
			URL url = new URL(address);
			// Redirects are followed here as well, since Java does not follow one from http to
			// https (Facebook pictures are asked for over http).
			for (int redirects = 0; ; redirects++) {
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(false);
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code / 100 == 3 && location != null && redirects < 5) {
					connection.disconnect();
					url = new URL(url, location);
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK)
					return false;
				break;
			}

			target.getParentFile().mkdirs();
			tmp = File.createTempFile("download", ".tmp", target.getParentFile());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			in.close();
			return tmp.renameTo(target);
		} catch (Exception e) {
			Log.w(TAG, "Error downloading " + address, e);
			return false;
		} finally {
			if (tmp != null)
				tmp.delete();
			if (connection != null)
				connection.disconnect();
		}
	}

	private Bitmap decodeScaled(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);

		// Halves the size while it stays at least the requested one.
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= mImageWidth
				&& options.outHeight / (sampleSize * 2) >= mImageHeight)
			sampleSize *= 2;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null)
			file.delete();
		return bitmap;
	}
}
