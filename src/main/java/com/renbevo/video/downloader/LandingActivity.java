/*
 * Startup screen that runs an update check and then opens TabActivity. If the check's callback
 * reports true, TabActivity opens at once. Otherwise it opens after 1500 ms, unless this activity
 * is already finishing. When TbeApplication.enable is set, TbeApplication.isFb is turned on before
 * TabActivity starts, and this activity then finishes. The update handler is torn down in
 * onDestroy.
 */
package com.renbevo.video.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.renbevo.video.downloader.commons.UpddateHandler;

public class LandingActivity extends Activity implements UpddateHandler.ILoadReciver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);

		UpddateHandler.checkUpdate(LandingActivity.this, this);
	}

	@Override
	protected void onDestroy() {
		UpddateHandler.destroy();
		super.onDestroy();
	}

	@Override
	public void onDataReceived(boolean istends) {
		if (istends) {
			stopSelf();
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Skipped if the activity is already finishing, so TabActivity is not started
					// after this screen has closed.
					if (!isFinishing()) {
						stopSelf();
					}
				}
			}, 1500);
		}
	}

	private void stopSelf() {
		if (TbeApplication.enable) {
			TbeApplication.isFb = true;
		}

		Intent baseIntent = new Intent(this, TabActivity.class);

		this.startActivity(baseIntent);
		finish();
	}
}
