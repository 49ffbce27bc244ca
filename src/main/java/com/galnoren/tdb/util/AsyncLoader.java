/*
 * Wraps Universal Image Loader's shared instance. The first AsyncLoader created initialises it
 * with MD5 disk-cache file names and last-in-first-out loading. Each instance keeps display
 * options that cache in memory and on disk, and show its default drawable while loading, for an
 * empty address and on failure. displayImage turns a relative address into a full one before
 * passing it to the shared loader.
 */
package com.galnoren.tdb.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads pictures into image views through Universal Image Loader, showing the default drawable
 * until they arrive. Addresses without a scheme are taken relative to SysConstant.SERVER_URL.
 */
public class AsyncLoader {

	private DisplayImageOptions options;

	public AsyncLoader(Context context, int defaultDrawable) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The shared loader is set up once; later instances only build their own display options.
		if (!imageLoader.isInited()) {
			imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO).build());
		}
		options = new DisplayImageOptions.Builder().showImageOnLoading(defaultDrawable)
				.showImageForEmptyUri(defaultDrawable).showImageOnFail(defaultDrawable)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, null);
	}

	public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(fullUrl(url), imageView, options, listener);
	}

	private static String fullUrl(String url) {
		// Null or empty addresses pass through unchanged, so the empty-address drawable shows. An
		// address with a scheme is kept as it is, and "a/b.jpg" becomes SERVER_URL followed by
		// "a/b.jpg".
		if (!StringUtil.stringNotNull(url) || url.contains("://")) {
			return url;
		}
		return SysConstant.SERVER_URL + url;
	}
}
