/*
 * Holds one video's title, description and duration plus five parallel lists with one element per
 * format, which a parser fills by appending to every list in step. A format is found in one list
 * with indexOf and then read at the same index in the others, so the lists must keep the same
 * length and order.
 */
package com.renbevo.video.downloader.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * The formats of one video. Position i of every list describes the same format.
 */
public class BookmarkFile {
	private String fileId;
	private String title;
	private String description;
	private String duration;
	/**
	 * Format labels; an entry's index keys into links, itags, codecs and sizes.
	 */
	private List<TFileTagItem> listEntries = new ArrayList<TFileTagItem>();
	private List<String> links = new ArrayList<String>();
	private List<Integer> itags = new ArrayList<Integer>();
	/**
	 * Holds file extensions such as ".mp4".
	 */
	private List<String> codecs = new ArrayList<String>();
	/**
	 * One entry per format; WebPageInfo starts each at "" and fills it in later.
	 */
	private List<String> sizes = new ArrayList<String>();

	public BookmarkFile(String fileId, String title, String description, String duration) {
		this.fileId = fileId;
		this.title = title;
		this.description = description;
		this.duration = duration;
	}

	public String getFileId() {
		return fileId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDuration() {
		return duration;
	}

	/** The title with the characters that file names can't hold replaced by "_". */
	public String getFileNameWOExt() {
		// Replaces each of \ / : * ? " < > | with "_" and then trims, so "a/b: c" becomes "a_b_
		// c"; a null title throws.
		return title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}

	public List<TFileTagItem> getListEntries() {
		return listEntries;
	}

	public List<String> getLinks() {
		return links;
	}

	public List<Integer> getItags() {
		return itags;
	}

	public List<String> getCodecs() {
		return codecs;
	}

	public List<String> getSizes() {
		return sizes;
	}
}
