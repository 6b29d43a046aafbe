/*
 * Looks up a download's size in the background by connecting to its URL and reading the content
 * length, then writes the formatted size into a HistoryItem. When the task finishes without being
 * cancelled, it calls the listener or refreshes the adapter, whichever the constructor was given.
 */
package com.renbevo.video.downloader.commons;

import android.os.AsyncTask;

import com.renbevo.video.downloader.HistoryAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class GetSizeTask extends AsyncTask<String, Void, String> {

	private HistoryItem item;
	private HistoryAdapter adapter;
	private onSizeTask listener;

	public GetSizeTask(HistoryItem item, HistoryAdapter adapter) {
		this.item = item;
		this.adapter = adapter;
	}
	public GetSizeTask(HistoryItem item, onSizeTask listener) {
		this.item = item;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		return getVideoFileSize(params[0]);
	}
	private String getVideoFileSize(String link) {
		URL url;
		// Stays "-1" when the URL is malformed or the connection fails, while an unknown length
		// makes readableFileSize return null.
		String size = "-1";
		try {
			url = new URL(link);
			URLConnection urlConnection = url.openConnection();
			urlConnection.connect();
			int file_size = urlConnection.getContentLength();
			if (urlConnection instanceof HttpURLConnection) {
				((HttpURLConnection) urlConnection).disconnect();
			}
			size = readableFileSize(file_size);
		} catch (IOException e) {}
		return size;
	}
	public String readableFileSize(long size) {
	    if(size <= 0) return null;
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // The unit is picked by base-1024 exponent: 1536 bytes gives a log ratio of 1.06,
	    // truncated to 1, so 1536/1024 formats as "1.5 kB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	@Override
	protected void onPostExecute(String result) {
		if (!isCancelled()) {
			item._size = result;
			if (listener != null) listener.onSize(item);
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	public interface onSizeTask {
		public void onSize(HistoryItem item);		
	}
}
