/*
 * Starts one download for a chosen format of a video from the search dialog and records its
 * lifecycle in the bookmark JSON. The constructor fixes the target folder, the video id and the
 * thumbnail. callDownload then builds a listener whose preDownload, finishDownload and
 * errorDownload callbacks write IN_PROGRESS, COMPLETED or PAUSED/FAILED entries through
 * BookmarkHelper, refresh TabActivity and update the shared DLMaps tables. The download link is
 * kept in the "tube_videoinfo" preferences under "<id>_link" from the start until the finish. Once
 * the task starts, the calling activity is finished with a result asking for the downloads view.
 */
package com.renbevo.video.downloader.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.renbevo.video.downloader.SearchDialogActivity;
import com.renbevo.video.downloader.TabActivity;
import com.renbevo.video.downloader.webs.DLMaps;
import com.renbevo.video.downloader.webs.DownloadAsyncTask;
import com.renbevo.video.downloader.webs.DownloadAsyncTaskListener;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveUtils implements IConstants {

	/**
	 * The dialog that owns this helper; it is the Context for storage, preferences and toasts, and
	 * it is finished once a download is launched.
	 */
	private SearchDialogActivity context;
	private WebPageInfo info;
	private BookmarkFile video;
	private String defaultPath, videoId;
	private Bitmap img;

	/**
	 * Caches the video id and the thumbnail up front, so the callbacks use these values later; the
	 * thumbnail must be non-null because writeThumbToDisk catches only IOException.
	 */
	public SaveUtils(SearchDialogActivity context, WebPageInfo info, BookmarkFile video) {
		this.context = context;
		this.info = info;
		this.video = video;
		this.videoId = video.getFileId();
		this.img = info.getImg();

		assignPath();
	}

	/**
	 * Prefers a "TubeVideosDownloader" folder at the external storage root and creates it when
	 * absent; only if mkdirs fails does it fall back to the public Downloads directory, so
	 * defaultPath is always set.
	 */
	private void assignPath() {
		File chooserFolder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/TubeVideosDownloader/");

		if (chooserFolder.exists()) {
			CommonUtils.logger("d", "chooserFolder: " + chooserFolder, "");
			defaultPath = chooserFolder.getAbsolutePath();
		} else {
			if (chooserFolder.mkdirs()) {
				defaultPath = chooserFolder.getAbsolutePath();
			} else {
				defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				CommonUtils.logger("w", "chooserFolder not found, falling back to Download path", "");
			}
		}

		CommonUtils.logger("d", "path: " + defaultPath, "");
	}

	/**
	 * Returns a fresh File on each call; callDownload reads it once and reuses that instance
	 * inside the listener.
	 */
	public File getPath() {
		return new File(defaultPath);
	}

	/**
	 * Names the file by video id in the app-private "thumbs" directory. PNG is lossless, so the
	 * quality value 50 has no effect. An IOException is only logged.
	 */
	private void writeThumbToDisk(String videoId) {
		FileOutputStream os;
		File destFile = new File(context.getDir("thumbs", Context.MODE_PRIVATE), videoId + ".png");

		try {
			os = new FileOutputStream(destFile);
			img.compress(Bitmap.CompressFormat.PNG, 50, os);
			os.close();
		} catch (IOException e) {
			Log.e("SHARE", "writeThumbToDisk -> " + e.getMessage());
		}
	}

	/**
	 * pos indexes the video's parallel lists (itags, links, codecs) and is also stored in every
	 * bookmark entry, so all three lists must have an element at pos.
	 */
	public void callDownload(final TFileTagItem item, final int pos) {

		final File path = getPath();
		final SharedPreferences videoinfo = context.getSharedPreferences("tube_videoinfo", Context.MODE_PRIVATE);

		/** start download */
		DownloadAsyncTaskListener dtl = new DownloadAsyncTaskListener() {

			// Runs before the transfer: it resets the speed counter for this id, writes an
			// IN_PROGRESS entry with size "-", refreshes the tab list, then saves the thumbnail
			// under the video id.
			@Override
			public void preDownload(DownloadAsyncTask dt) {
				long ID = dt.getDownloadId();
				String pathOfVideo = dt.getAbsolutePath();
				String nameOfVideo = dt.getFileName();
				String jsonDataType = dt.getType();
				String aExt = dt.getAudioExt();

				CommonUtils.logger("d", "__preDownload on ID: " + ID, "DownloadOptionsActivity");

				DLMaps.mNetworkSpeedMap.put(ID, 0L);

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						jsonDataType,
						videoId,
						pos,
						"IN_PROGRESS",
						pathOfVideo,
						nameOfVideo,
						video.getTitle(),
						aExt,
						"-",
						false, video.getDuration());
				TabActivity.refreshlist();
				writeThumbToDisk(videoId);
			}

			@Override
			public void finishDownload(final DownloadAsyncTask task) {
				final long ID = task.getDownloadId();
				final String nameOfVideo = task.getFileName();
				String pathOfVideo = task.getAbsolutePath();
				String jsonDataType = task.getType();
				String aExt = task.getAudioExt();

				CommonUtils.logger("d", "__finishDownload on ID: " + ID, "DownloadOptionsActivity");

				// The scanned path is the folder captured by callDownload plus the task's file
				// name, not the task's own absolute path.
				CommonUtils.scanMedia(
						context.getApplicationContext(),
						new String[] { path.getAbsolutePath() + File.separator + nameOfVideo },
						new String[] { "video/*" });
				// Falls back to "-" when reading the total size throws NullPointerException.
				String sizeToSave = "-";
				try {
					long downloadTotalSize = task.getTotalSize();
					sizeToSave = CommonUtils.MakeSizeHumanReadable(downloadTotalSize, false);
				} catch (NullPointerException e) {
					CommonUtils.logger("w", "NPE getting finished download size for ID: " + ID, "DownloadOptionsActivity");
				}

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						jsonDataType,
						videoId,
						pos,
						"COMPLETED",
						pathOfVideo,
						nameOfVideo,
						video.getTitle(),
						aExt,
						sizeToSave,
						false, video.getDuration());
				TabActivity.refreshlist();
				// Only the finish path removes the stored link; after an error it stays in the
				// preferences next to the PAUSED or FAILED entry.
				videoinfo.edit().remove(ID + "_link").commit();

				DLMaps.removeFromAllMaps(ID);
			}

			@Override
			public void errorDownload(DownloadAsyncTask dt, Throwable error) {
				long ID = dt.getDownloadId();
				String nameOfVideo = dt.getFileName();
				String pathOfVideo = dt.getAbsolutePath();
				String jsonDataType = dt.getType();
				String aExt = dt.getAudioExt();

				CommonUtils.logger("w", "__errorDownload on ID: " + ID, "DownloadOptionsActivity");

				// Messages with a listed 4xx code, or containing "SD", become FAILED; everything
				// else stays PAUSED, including a null error or a null message. For example, "http
				// error code: 404" gives FAILED and "http error code: 500" gives PAUSED.
				String statusToSave = "PAUSED"; // assuming
												// paused
												// by
												// default
				String sizeToSave = "-"; // assuming -
										// by
										// default

				if (error != null && error.getMessage() != null) {

					/** check for any client error response codes */
					Pattern pattern = Pattern.compile("http error code: (400|403|404|405|410|411)");

					Matcher matcher = pattern.matcher(error.getMessage());

					if (matcher.find()) {
						/* If found any client error response codes */
						statusToSave = "FAILED";
						CommonUtils.logger("w", matcher.group(1) + " Client Error for ID: " + ID, "DownloadOptionsActivity");
					} else {
						/* else inspect current error for other flags */
						if (error.getMessage().contains("SD")) {
							statusToSave = "FAILED";
							Toast.makeText(context, nameOfVideo + ": Downloading Failed", Toast.LENGTH_SHORT).show();
						}
					}
				}

				// Builds "downloaded/total (percent%)" from the DLMaps entries for this id; if any
				// step throws NullPointerException, the size stays "-".
				try {
					Long bytes_downloaded = DLMaps.mDownloadSizeMap.get(ID);
					Long bytes_total = DLMaps.mTotalSizeMap.get(ID);
					String progress = String.valueOf(DLMaps.mDownloadPercentMap.get(ID));
					String sDownloaded = CommonUtils.MakeSizeHumanReadable(bytes_downloaded, false);
					String sTotal = CommonUtils.MakeSizeHumanReadable(bytes_total, false);

					sizeToSave = sDownloaded + "/" + sTotal + " (" + progress + "%)";
				} catch (NullPointerException ne) {
					CommonUtils.logger("w", "errorDownload: NPE @ DM Maps", "DownloadOptionsActivity");
				}

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						jsonDataType,
						videoId,
						pos,
						statusToSave,
						pathOfVideo,
						nameOfVideo,
						video.getTitle(),
						aExt,
						sizeToSave,
						false, video.getDuration());
				TabActivity.refreshlist();

			}
		};

		String filenameComplete = info.getVideoFileFullName(item);
		File dest = new File(path, filenameComplete);
		File destTemp = new File(path, filenameComplete + ".download");

		// The bookmark JSON is read as raw text, so the clash check below is a plain substring
		// search for the file name.
		String previousJson = BookmarkHelper.readBookMarkFile();

		final String tag;

		// Itags listed in iVoList are tagged VIDEO-ONLY and all others VIDEO; the tag is passed to
		// DownloadAsyncTask as its type.
		if (iVoList.contains(video.getItags().get(pos))) {
			tag = "VIDEO-ONLY";
		} else {
			tag = "VIDEO";
		}

		boolean blockDashboardLaunch = false;

		// On a clash the name becomes the base name, "_", Unix seconds and the codec string at
		// pos; base "clip" at 1000 seconds gives "clip_1000" followed by that codec string. dest
		// and destTemp are not recomputed.
		if ((dest.exists()) || (destTemp.exists() && previousJson.contains(dest.getName()))) {
			filenameComplete = video.getFileNameWOExt() + "_" + System.currentTimeMillis() / 1000 + video.getCodecs().get(pos);
		} 
			
		// The millisecond clock doubles as the download id and serves as the key for DLMaps and
		// for the "_link" preference.
		long id = System.currentTimeMillis();
		try {
			DownloadAsyncTask dt = new DownloadAsyncTask(context, id, video.getLinks().get(pos), filenameComplete, path.getAbsolutePath(),
					video.getCodecs().get(pos), tag, dtl, false);

			// The link is committed and the task is registered in dtMap before it starts
			// executing.
			videoinfo.edit().putString(id + "_link", video.getLinks().get(pos)).commit();

			DLMaps.dtMap.put(id, dt);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor lets several downloads run in parallel.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				dt.execute();
			}
		} catch (MalformedURLException e) {
			Log.e(" ", "unable to start Download Manager -> " + e.getMessage());
			// A malformed link leaves the dialog open instead of finishing it.
			blockDashboardLaunch = true;
		}

		/** check and handle, for activity termination */
		if (!blockDashboardLaunch) {
			launchDashboardActivity();
		}

	}

	/**
	 * Returns RESULT_OK with "downloads" set to true to the activity that started the dialog, then
	 * closes the dialog.
	 */
	private void launchDashboardActivity() {

		Intent dashboardIntent = new Intent();
		dashboardIntent.putExtra("downloads", true);
		context.setResult(Activity.RESULT_OK, dashboardIntent);
		context.finish();

	}
}
