/*
 * Called on the main thread with each video source that page script reports.
 */
package com.renbevo.video.downloader.web;

public interface IDownloadLink {
	public void onLinkDetected(String url);
}
