package com.renbevo.video.downloader.commons;

import android.content.Context;
import android.util.Log;

import com.renbevo.video.downloader.TbeApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The downloads JSON file, TbeApplication.JSON_FILE: one object per download id, holding every
 * key that BookmarkListFactory.parseJson reads.
 */
public class BookmarkHelper implements IConstants {
	private static final String DEBUG_TAG = "BookmarkHelper";

	/**
	 * Writes the entry of the id, replacing an earlier one. A null value is written as "", so
	 * that every key stays. The boolean is passed false by every caller and changes nothing.
	 */
	public static synchronized void addEntryToJsonFile(Context context, String id, String type, String ytId,
			int pos, String status, String path, String filename, String basename, String audioExt,
			String size, boolean unused, String duration) {
		try {
			JSONObject entry = new JSONObject();
			entry.put(JSON_DATA_TYPE, text(type));
			entry.put(JSON_DATA_YTID, text(ytId));
			entry.put(JSON_DATA_POS, pos);
			entry.put(JSON_DATA_STATUS, text(status));
			entry.put(JSON_DATA_PATH, text(path));
			entry.put(JSON_DATA_FILENAME, text(filename));
			entry.put(JSON_DATA_BASENAME, text(basename));
			entry.put(JSON_DATA_AUDIO_EXT, text(audioExt));
			entry.put(JSON_DATA_SIZE, text(size));
			entry.put(JSON_DATA_FILEDURATION, text(duration));
			JSONObject all = readAll();
			all.put(id, entry);
			write(all);
		} catch (JSONException e) {
			Log.e(DEBUG_TAG, "addEntryToJsonFile: " + e.getMessage());
		}
	}

	public static synchronized void removeEntryFromJsonFile(String id) {
		JSONObject all = readAll();
		all.remove(id);
		write(all);
	}

	/** The file's text, or "{}" while there is none. */
	public static synchronized String readBookMarkFile() {
		File file = TbeApplication.JSON_FILE;
		if (file == null || !file.exists()) {
			return "{}";
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "readBookMarkFile: " + e.getMessage());
			return "{}";
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static JSONObject readAll() {
		try {
			return new JSONObject(readBookMarkFile());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void write(JSONObject all) {
		try (FileOutputStream out = new FileOutputStream(TbeApplication.JSON_FILE)) {
			out.write(all.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "write: " + e.getMessage());
		}
	}
}
