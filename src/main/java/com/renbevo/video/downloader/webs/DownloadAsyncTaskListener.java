/*
 * DownloadAsyncTask calls these on the main thread: preDownload first, then finishDownload or
 * errorDownload unless cancelled.
 */
package com.renbevo.video.downloader.webs;

public interface DownloadAsyncTaskListener {
	public void preDownload(DownloadAsyncTask task);
	public void finishDownload(DownloadAsyncTask task);
	public void errorDownload(DownloadAsyncTask task, Throwable error);
}
