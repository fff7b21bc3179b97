/*
 * Shows remote images in ImageViews, backed by an in-memory LRU cache keyed by URL. display serves
 * a cached bitmap at once. On a miss it downloads the bytes through GonnaGoHttpClient and spins a
 * progress animation on the view meanwhile, then decodes, caches and sets the result. As a
 * ComponentCallbacks2 it empties or halves the cache when onTrimMemory reports memory pressure.
 * The cache is the only state shared between display and those callbacks.
 */
package com.sysarex.gonnago.utils.image;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.http.GonnaGoHttpClient;

@SuppressLint("NewApi")
public class FNImageLoader implements ComponentCallbacks2 {
	private FNLruCache mCache;
	
	private class FNLruCache extends LruCache<String, Bitmap> {

		@SuppressLint("NewApi")
		public FNLruCache(int maxSize) {
			super(maxSize);
		}

		// Counts bytes, so maxSize is a number of bytes.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}

	}
	
	private Context mContext;
	
	public FNImageLoader( Context context ) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Memory class is given in megabytes; the cache takes an eighth of it, e.g. 64 becomes
		// 8,388,608 bytes as the cache's max size.
		final int cacheSize = am.getMemoryClass() * 1024 * 1024 / 8;
		mContext = context;
		
		mCache = new FNLruCache(cacheSize);
	}
	
	public void display( String url, ImageView imageview ) {
		// A hit sets the image synchronously; a miss returns at once, and the view is updated
		// later from the response callback.
		final Bitmap image = mCache.get(url);
		Log.w("FNImageLoader Cashe", "image: "+image+ " url: " +url);
		
		if( image != null) {
			imageview.setImageBitmap( image );
		} else {
			setImageTask( imageview, url );
		}
	}
	
	private void setImageTask( final ImageView imageview, final String url ) {
		GonnaGoHttpClient.image( url, new BinaryHttpResponseHandler() {
			// Loaded once per download, when the handler is created, and started on the target
			// view in onStart.
			Animation preloader = AnimationUtils.loadAnimation( mContext, R.drawable.progress_spinner );
			
			@Override
			public void onStart() {
				Log.w( "FNImageLoader Image", "onStart "+url );
				imageview.startAnimation( preloader );
			}
			
			@Override
			public void onFinish() {
				Log.w( "FNImageLoader Image", "onFinish "+url );
				clearAnimation();
			}
			
			public void clearAnimation() {
				imageview.clearAnimation();
			}
			
			@Override
			public void onSuccess(byte[] fileData) {
				Log.w( "FNImageLoader Image", "onSuccess "+fileData );
				clearAnimation();
				Bitmap bmp;
				// Only downloaded bitmaps that decode are cached. The launcher-icon fallback is not,
				// so the next display of this url downloads again.
				if (fileData != null) {
					bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
					if (bmp != null) mCache.put(url, bmp);					
				} else {
					bmp = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.ic_launcher );
				}
				imageview.setImageBitmap(bmp);
			};
						
			@Override
			public void onFailure(Throwable error, byte[] fileData) {
				Log.w( "FNImageLoader Image", "onFailure: "+fileData );
			};
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_MODERATE and higher drop everything. Levels from TRIM_MEMORY_BACKGROUND up
		// to just below that halve the cache by bytes, e.g. 6,000,000 cached bytes trim to at most
		// 3,000,000. Lower levels leave the cache alone.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			mCache.evictAll();
		} else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			mCache.trimToSize(mCache.size() / 2);
		}
	}
}
