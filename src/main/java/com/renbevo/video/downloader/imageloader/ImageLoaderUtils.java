package com.renbevo.video.downloader.imageloader;

public class ImageLoaderUtils {

	/**
	 * Handed the strings that the code hides. It decodes nothing and gives the string back as it
	 * is.
	 */
	public static String get(String hidden) {
		return hidden;
	}
}
