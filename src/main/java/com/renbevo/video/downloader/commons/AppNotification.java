package com.renbevo.video.downloader.commons;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.renbevo.video.downloader.R;

/**
 * One notification per download id, telling the state of that download's file.
 */
public class AppNotification {
	private static AppNotification _instance;
	private Context context;
	private NotificationManager manager;

	public static AppNotification getInstance(Context context) {
		if (_instance == null) {
			_instance = new AppNotification(context);
		}
		return _instance;
	}

	public static AppNotification get() {
		return _instance;
	}

	private AppNotification(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Shows the status (a string resource) for the file in the download's notification. */
	public void remove(long id, int statusString, String filename) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(filename)
				.setContentText(context.getString(statusString))
				.setOngoing(false)
				.setAutoCancel(true);
		manager.notify((int) id, builder.build());
	}

	public void removeNotification(long id) {
		manager.cancel((int) id);
	}
}
