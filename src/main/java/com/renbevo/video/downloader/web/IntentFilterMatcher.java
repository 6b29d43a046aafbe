package com.renbevo.video.downloader.web;

import android.app.Activity;
import android.content.Intent;

import java.net.URISyntaxException;

/** Opens links that are not http(s), such as market: or intent: links, in the app that handles them. */
public class IntentFilterMatcher {
	private final Activity activity;

	public IntentFilterMatcher(Activity activity, WebFactory factory) {
		this.activity = activity;
	}

	/** Whether an app was found and opened for the url. */
	public boolean startActivityForUrl(String url) {
		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return false;
		}
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}
}
