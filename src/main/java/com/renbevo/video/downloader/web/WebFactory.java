/*
 * CustomWebChrome and CustomWebClient forward WebView callbacks here; shouldOverrideUrlLoading's
 * result goes straight back to the WebView, where true means the WebView does not load that URL
 * itself.
 */
package com.renbevo.video.downloader.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

/**
 * What the browser screen does with its WebView's events.
 */
public interface WebFactory {
	public void titleReceived(String title);
	public void iconReceived(Bitmap icon);
	public void onProgressChanged(int progress);
	public void onPageStarted(String url, Bitmap favicon);
	public void onPageFinished(String url);
	public boolean shouldOverrideUrlLoading(WebView view, String url);
	public void showDownloadAlert(String filename, String url, String fileExt);
	public boolean openDownload(Uri uri, boolean wait);
	public void onPauseWeb();
	public void onResumeWeb();
}
