/*
 * The WebView calls these on the main thread, with progress from 0 to 100; each view argument is
 * dropped, so the factory is never told which WebView reported.
 */
package com.renbevo.video.downloader.web;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Hands the WebView's progress, title and icon to the factory. */
public class CustomWebChrome extends WebChromeClient {
	private final WebFactory factory;

	public CustomWebChrome(WebFactory factory) {
		this.factory = factory;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		factory.onProgressChanged(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		factory.titleReceived(title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		factory.iconReceived(icon);
	}
}
