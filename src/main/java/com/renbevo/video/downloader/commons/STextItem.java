/*
 * Value object for one downloads-list entry. Most fields are fixed at construction and a few have
 * setters. status, size and remainingTime are public and can be written directly. The empty
 * constructor leaves every field null or 0.
 */
package com.renbevo.video.downloader.commons;

/**
 * One entry of the downloads list, as BookmarkListFactory builds it from the JSON file.
 */
public class STextItem {
	private String id;
	private String type;
	private String ytId;
	private int pos;
	public String status;
	private String path;
	private String filename;
	private String basename;
	private String audioExt;
	public String size;
	/**
	 * Progress and speed are set only through the constructor; no setter changes them later.
	 */
	private long progress;
	private long speed;
	private String duration;
	/** Milliseconds still to go for a running download. */
	public long remainingTime;

	public STextItem() {
	}

	/**
	 * Follows the key order that BookmarkHelper writes, with the id first, and progress and speed
	 * (which the file does not hold) placed before duration.
	 */
	public STextItem(String id, String type, String ytId, int pos, String status, String path, String filename,
			String basename, String audioExt, String size, long progress, long speed, String duration) {
		this.id = id;
		this.type = type;
		this.ytId = ytId;
		this.pos = pos;
		this.status = status;
		this.path = path;
		this.filename = filename;
		this.basename = basename;
		this.audioExt = audioExt;
		this.size = size;
		this.progress = progress;
		this.speed = speed;
		this.duration = duration;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getYtId() {
		return ytId;
	}

	public void setYtId(String ytId) {
		this.ytId = ytId;
	}

	public int getPos() {
		return pos;
	}

	public String getStatus() {
		return status;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getBasename() {
		return basename;
	}

	public String getAudioExt() {
		return audioExt;
	}

	/**
	 * Sets audioExt.
	 */
	public void setExt(String audioExt) {
		this.audioExt = audioExt;
	}

	public String getSize() {
		return size;
	}

	public long getProgress() {
		return progress;
	}

	public long getSpeed() {
		return speed;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
