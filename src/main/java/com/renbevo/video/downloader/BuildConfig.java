package com.renbevo.video.downloader;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
