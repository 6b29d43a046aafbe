package com.renbevo.video.downloader.webs;

/** A download link that is no http or https URL. */
public class InvalidUrlException extends Exception {

	public InvalidUrlException(String message) {
		super(message);
	}
}
