/*
 * Plain holder of one video's fields, set one by one through setters and read by adapters such as
 * TabAdapter; nothing is checked or derived.
 */
package com.renbevo.video.downloader.commons;

import android.net.Uri;

/**
 * One search result, or one format of a video when MediaAdapter shows its details.
 */
public class MediaFile {
	/**
	 * Has a setter but no getter.
	 */
	private int id;
	private String ytVideoId;
	private String name;
	private String duration;
	private String desc;
	private String fileType;
	/**
	 * Passed by TabAdapter to LargerMediaLoader, which accepts a remote URL or a local file path.
	 */
	private String thumbUrl;
	private Uri path;

	public void setId(int id) {
		this.id = id;
	}

	public String getYtVideoId() {
		return ytVideoId;
	}

	public void setYtVideoId(String ytVideoId) {
		this.ytVideoId = ytVideoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public Uri getPath() {
		return path;
	}

	public void setPath(Uri path) {
		this.path = path;
	}
}
