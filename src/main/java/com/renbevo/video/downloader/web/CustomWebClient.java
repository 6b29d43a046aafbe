package com.renbevo.video.downloader.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Hands the WebView's page start and finish and its URL loading to the factory. */
public class CustomWebClient extends WebViewClient {
	private final WebFactory factory;

	public CustomWebClient(WebFactory factory) {
		this.factory = factory;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		factory.onPageStarted(url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		factory.onPageFinished(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return factory.shouldOverrideUrlLoading(view, url);
	}
}
