package com.renbevo.video.downloader.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class CommonUtils {

	/** Set while an item action runs in the background; the downloads list offers no menu then. */
	public static boolean isAnyAsyncInProgress = false;

	/**
	 * Handed the strings that the code hides. It decodes nothing and gives the string back as it
	 * is.
	 */
	public static String get(String hidden) {
		return hidden;
	}

	/** level is "v", "d", "i", "w" or "e"; any other level logs as info. */
	public static void logger(String level, String msg, String tag) {
		if ("v".equals(level)) {
			Log.v(tag, msg);
		} else if ("d".equals(level)) {
			Log.d(tag, msg);
		} else if ("w".equals(level)) {
			Log.w(tag, msg);
		} else if ("e".equals(level)) {
			Log.e(tag, msg);
		} else {
			Log.i(tag, msg);
		}
	}

	/** Shows the dialog unless the activity is already going away. */
	public static void secureShowDialog(Activity activity, AlertDialog.Builder builder) {
		if (activity != null && !activity.isFinishing()) {
			builder.show();
		}
	}

	public static void scanMedia(Context context, String[] paths, String[] mimeTypes) {
		scanMedia(context, paths, mimeTypes, null);
	}

	public static void scanMedia(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener listener) {
		MediaScannerConnection.scanFile(context, paths, mimeTypes, listener);
	}

	/**
	 * Gives "-" where there is no size (0 or less). si counts in 1000s (kB, MB), otherwise in
	 * 1024s (KiB, MiB).
	 */
	public static String MakeSizeHumanReadable(long bytes, boolean si) {
		if (bytes <= 0) {
			return "-";
		}
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/** The media store's uri of the file, or null when the store does not list it. */
	public static String getContentUriFromFile(File file, ContentResolver resolver) {
		Uri base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Cursor c = resolver.query(base, new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
		String uri = null;
		if (c != null) {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(base, c.getLong(0)).toString();
			}
			c.close();
		}
		return uri;
	}

	public static void removeFromMediaStore(Context context, File file, String mediaUriString) {
		if (mediaUriString != null) {
			context.getContentResolver().delete(Uri.parse(mediaUriString), null, null);
		}
	}

	/** The duration that the media store holds for the uri, as [h:]m:ss, or null. */
	public static String getFileDurationFromContentUri(Uri uri, ContentResolver resolver) {
		String duration = null;
		Cursor c = resolver.query(uri, new String[] { MediaStore.Video.Media.DURATION }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				duration = secondsToTimer(c.getLong(0) / 1000);
			}
			c.close();
		}
		return duration;
	}

	public static void showNetworkAlert(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("No Internet connection")
				.setMessage("Please check your Internet connection and try again.")
				.setPositiveButton("OK", null)
				.show();
	}

	public static void setAnyAsyncTaskInProgress(Context context, boolean inProgress) {
		isAnyAsyncInProgress = inProgress;
	}

	/** The timer format that WebSearchUtils writes, such as "1:05". */
	public static String secondsToTimer(long seconds) {
		return new WebSearchUtils("").secondsToTimer(seconds);
	}
}
