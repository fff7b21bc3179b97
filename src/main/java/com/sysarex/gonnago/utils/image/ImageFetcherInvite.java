package com.sysarex.gonnago.utils.image;

import android.content.Context;

/**
 * The ImageFetcher of the invite screen (photos of contacts and Twitter friends), with its own
 * cache folder.
 */
public class ImageFetcherInvite extends ImageFetcher {

	public ImageFetcherInvite(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
	}
}
