/*
 * Receives an incoming intent, passes it on to TabActivity and finishes at once without showing
 * anything. When the intent carries a scheme and data, the data URI is copied to TabActivity along
 * with a boolean "force" extra. That extra is true when an activity in this package has a
 * browsable filter with data authorities and paths that resolves the URI. Any exception is printed
 * and ignored, so finish still runs.
 */
package com.renbevo.video.downloader;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

public class BrowserActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleNewIntent(getIntent());
		// Finishes right after forwarding, so this activity never stays on the back stack.
		BrowserActivity.this.finish();

	}

	public void handleNewIntent(Intent intent) {
		try {
			Intent baseIntent = new Intent(this, TabActivity.class);
			if (intent.getScheme() != null && intent.getData() != null) {

				Intent extractUri;
				try {
					// The data is first read as an intent: URI. If it is not valid syntax, the
					// original intent is resolved instead.
					extractUri = Intent.parseUri(intent.getData().toString(), Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					extractUri = intent;
				}

				boolean hasDefaultHandler = checkUrl(extractUri);

				if (intent != null) {
					baseIntent.setData(intent.getData());
				}
				baseIntent.putExtra("force", hasDefaultHandler);
			}
			// Starts TabActivity even when there is no data, in which case it gets neither data
			// nor the "force" extra.
			startActivity(baseIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true if an activity of this package has a browsable filter with
	 * data authorities and paths that matches the intent.
	 */
	private boolean checkUrl(Intent anIntent) {
		boolean hasDefaultHandler = false;
		// This adds the category to the passed intent itself, so only activities with browsable
		// filters resolve it.
		anIntent.addCategory("android.intent.category.BROWSABLE");
		// GET_RESOLVED_FILTER fills in each ResolveInfo's filter, which the loop below needs.
		List<ResolveInfo> list = BrowserActivity.this.getPackageManager().queryIntentActivities(anIntent, PackageManager.GET_RESOLVED_FILTER);
		if (list != null && !list.isEmpty()) {

			Iterator<ResolveInfo> it = list.iterator();
			while (it.hasNext()) {
				ResolveInfo info = it.next();
				IntentFilter filter = info.filter;
				if (filter != null && filter.countDataAuthorities() != 0 && filter.countDataPaths() != 0) {

					if (filter.countDataPaths() > 0) {
						// The loop stops at the first matching filter that belongs to this
						// package. Matches from other packages are skipped.
						if (info.activityInfo.packageName.equals(BrowserActivity.this.getPackageName())) {
							hasDefaultHandler = true;
							break;
						}

					}

				}
			}
		}
		return hasDefaultHandler;
	}
}
