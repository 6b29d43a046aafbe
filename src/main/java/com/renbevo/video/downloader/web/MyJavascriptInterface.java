package com.renbevo.video.downloader.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Reached from the page script as "MyJavascriptInterface". Pages call it on a background thread,
 * so the src is handed to the IDownloadLink on the main thread.
 */
public class MyJavascriptInterface {
	private final IDownloadLink link;

	public MyJavascriptInterface(IDownloadLink link) {
		this.link = link;
	}

	@JavascriptInterface
	public void onVideoSrcItercept(final String src) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				link.onLinkDetected(src);
			}
		});
	}
}
