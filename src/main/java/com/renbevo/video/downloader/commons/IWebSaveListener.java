/*
 * Callbacks that ask the screen to show the saved list or refresh it.
 */
package com.renbevo.video.downloader.commons;

public interface IWebSaveListener {
	public void showList();
	public void onRefreshList();
}
