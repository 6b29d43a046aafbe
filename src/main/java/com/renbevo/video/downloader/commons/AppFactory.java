package com.renbevo.video.downloader.commons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renbevo.video.downloader.TbeApplication;

/**
 * Its ad part is a plain stand-in: no ad service runs here, so it shows no ad. onLike opens the
 * app's store page.
 */
public class AppFactory {
	private static AppFactory _instance;

	public static AppFactory getInstance() {
		if (_instance == null) {
			_instance = new AppFactory();
		}
		return _instance;
	}

	/** Stand-in for the ad service: shows no ad and answers false. */
	public boolean shouldShowAd() {
		return false;
	}

	/** Opens the app's page in the store. */
	public void onLike() {
		Context context = TbeApplication.getContext();
		Intent in = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(in);
	}
}
