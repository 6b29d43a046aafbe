package com.renbevo.video.downloader.commons;

/**
 * One format of a video, shown by its label, such as "MP4 - 720p".
 */
public class TFileTagItem {
	private String text;

	public TFileTagItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
