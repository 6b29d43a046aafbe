/*
 * Callbacks from a web-page lookup to its screen: UI requests (title, indeterminate progress,
 * alert, retry), start, progress and completion of the info and size phases, completion of the
 * size at one index, and an error signal.
 */
package com.renbevo.video.downloader.commons;

public interface IWebPageInfoListener {
	public void setTitle(String title);
	public void setIndeterminate(boolean isIndeterminate);
	public void showAlert(String title, String message);
	public void showRetry();

	public void onGetInfoCompleted();
	public void onGetInfoProgress(Integer ... values);
	public void onGetInfoStarted();
	
	public void onGetSizeStarted();
	public void onGetSizeCompleted();
	public void onGetSizeCompletedAtIndex(int index);
	public void onGetSizeProgress(Integer ... values);
	
	public void onError();
}
