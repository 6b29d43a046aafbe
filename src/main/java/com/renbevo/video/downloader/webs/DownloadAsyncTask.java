/*
 * One task carries one download id from start to end: preDownload runs on the main thread first,
 * then doInBackground writes bytes and publishes size, percent, speed and remaining time into
 * DLMaps under that id. The Throwable it returns picks finishDownload for null or errorDownload
 * otherwise. An IOException or a non-http link is returned rather than thrown, so it reaches
 * errorDownload unless the task was cancelled.
 */
package com.renbevo.video.downloader.webs;

import android.content.Context;
import android.os.AsyncTask;

import com.renbevo.video.downloader.commons.IConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a link into path as "fileName.download", continuing a partial file with a range
 * request, and renames it to fileName once it is complete. cancel() stops it and keeps the
 * partial file, which is how a download is paused.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, Throwable> {

	private final long downloadId;
	private final URL url;
	private final String fileName;
	private final String path;
	private final String audioExt;
	private final String type;
	private final DownloadAsyncTaskListener listener;

	/** The boolean is passed false by every caller and changes nothing. */
	public DownloadAsyncTask(Context context, long downloadId, String link, String fileName, String path,
			String audioExt, String type, DownloadAsyncTaskListener listener, boolean unused)
			throws MalformedURLException {
		this.downloadId = downloadId;
		this.url = new URL(link);
		this.fileName = fileName;
		this.path = path;
		this.audioExt = audioExt;
		this.type = type;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.preDownload(this);
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		// Matches both http and https; an ftp link returns InvalidUrlException, which
		// onPostExecute hands to errorDownload.
		if (!url.getProtocol().startsWith("http")) {
			return new InvalidUrlException("not an http link: " + url);
		}
		File temp = new File(path, fileName + ".download");
		long done = temp.exists() ? temp.length() : 0;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", IConstants.USER_AGENT_FIREFOX);
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = connection.getResponseCode();
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException("http error code: " + code);
			}
			// A 200 instead of 206 means the range was ignored and the whole file follows, so
			// counting restarts at 0 and the file is overwritten rather than appended.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				done = 0;
			}
			// What is on disk plus what remains: resuming at 100000 bytes with 162144 to go gives
			// 262144. An unknown length reads as -1, so a fresh download's percent stays 0.
			long total = done + connection.getContentLengthLong();
			DLMaps.mTotalSizeMap.put(downloadId, total);
			long started = System.currentTimeMillis();
			long startedAt = done;
			try (InputStream in = connection.getInputStream();
					FileOutputStream out = new FileOutputStream(temp, done > 0)) {
				byte[] buffer = new byte[16 * 1024];
				int n;
				// Cancel is checked before each read, so a pause takes effect within one 16 KiB
				// buffer once the pending read returns.
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					long millis = Math.max(1, System.currentTimeMillis() - started);
					// Only this session's bytes count: 524288 bytes in 2000 ms is 262144 B/s,
					// stored as 256 KiB/s, and 262144 bytes still to go then take 1000 ms.
					long bytesPerSecond = (done - startedAt) * 1000 / millis;
					DLMaps.mDownloadSizeMap.put(downloadId, done);
					DLMaps.mDownloadPercentMap.put(downloadId, total > 0 ? done * 100 / total : 0);
					DLMaps.mNetworkSpeedMap.put(downloadId, bytesPerSecond / 1024);
					DLMaps.mRemainingTimeMap.put(downloadId,
							bytesPerSecond > 0 ? (total - done) * 1000 / bytesPerSecond : 0);
				}
			}
			// A cancelled task skips the rename and keeps the .download file for resuming;
			// AsyncTask then calls onCancelled instead of onPostExecute, so the returned null
			// reaches no listener.
			if (!isCancelled() && !temp.renameTo(new File(path, fileName))) {
				throw new IOException("can't rename " + temp);
			}
			return null;
		} catch (IOException e) {
			return e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Throwable error) {
		if (error == null) {
			listener.finishDownload(this);
		} else {
			listener.errorDownload(this, error);
		}
	}

	/** Stops the download; no listener is called after it. */
	public void cancel() {
		// false does not interrupt the thread; the loop stops at its next isCancelled check.
		cancel(false);
	}

	public long getDownloadId() {
		return downloadId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAbsolutePath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public String getAudioExt() {
		return audioExt;
	}

	/** The whole file's size; unboxing throws NullPointerException before the size is known. */
	public long getTotalSize() {
		return DLMaps.mTotalSizeMap.get(downloadId);
	}
}
