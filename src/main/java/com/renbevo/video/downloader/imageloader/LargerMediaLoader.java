package com.renbevo.video.downloader.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from a URL, or from a local image or video file, in an ImageView. The view shows
 * the placeholder until the image is loaded, and keeps it when none can be.
 */
public class LargerMediaLoader {
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Map<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();
	private final Map<ImageView, String> shown = new ConcurrentHashMap<ImageView, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int placeholder;

	public LargerMediaLoader(Context context, int placeholder) {
		this.placeholder = placeholder;
	}

	public void DisplayImage(final String source, final ImageView view) {
		shown.put(view, source);
		Bitmap cached = cache.get(source);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(placeholder);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(source);
				if (bitmap == null) {
					return;
				}
				cache.put(source, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// a recycled row may show another source by now
						if (source.equals(shown.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		cache.clear();
	}

	private static Bitmap load(String source) {
		try {
			if (new File(source).exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(source);
				return bitmap != null ? bitmap
						: ThumbnailUtils.createVideoThumbnail(source, MediaStore.Video.Thumbnails.MINI_KIND);
			}
			try (InputStream in = new URL(source).openStream()) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
