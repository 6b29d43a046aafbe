/*
 * Process-wide downloader for STextItem entries, following the search-dialog flow but reporting
 * through an IWebSaveListener instead of finishing an activity. getInstance creates a single
 * instance bound to the first Context it receives. setOnDownlUtilListener must be called for list
 * refreshes and showList to reach the UI. startDownload skips files already present; otherwise it
 * starts a DownloadAsyncTask whose callbacks write "WEB" entries with position -1 to the bookmark
 * JSON and remove the "<id>_link" preference on finish.
 */
package com.renbevo.video.downloader.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.renbevo.video.downloader.webs.DLMaps;
import com.renbevo.video.downloader.webs.DownloadAsyncTask;
import com.renbevo.video.downloader.webs.DownloadAsyncTaskListener;

import java.io.File;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSaveUtils implements IConstants {

	private Context context;
	private String defaultPath;
	private SharedPreferences videoinfo;
	/**
	 * Created lazily and never reset, so later getInstance calls ignore their Context argument.
	 */
	private static WebSaveUtils _instance;
	/**
	 * May be null; every use checks it first, so downloads proceed without UI notification when no
	 * listener is set.
	 */
	private IWebSaveListener listener;
	

	public static WebSaveUtils getInstance(Context context) {
		if (_instance == null) {
			_instance = new WebSaveUtils(context);
		}
		return _instance;
	}

	private WebSaveUtils(Context context) {
		this.context = context;
		videoinfo = context.getSharedPreferences("tube_videoinfo", Context.MODE_PRIVATE);
		assignPath();
	}
	
	public void setOnDownlUtilListener(IWebSaveListener listener){
		this.listener = listener;
	}

	/**
	 * Same folder choice as the search path: the "TubeVideosDownloader" folder, created if needed,
	 * or else the public Downloads directory.
	 */
	private void assignPath() {
		File chooserFolder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/TubeVideosDownloader/");

		if (chooserFolder != null && chooserFolder.exists()) {
			defaultPath = chooserFolder.getAbsolutePath();
		} else {
			if (chooserFolder.mkdirs()) {
				defaultPath = chooserFolder.getAbsolutePath();
			} else {
				defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
		}
	}

	public File getPath() {
		return new File(defaultPath);
	}

	/**
	 * The item's path is overwritten with the default folder, and the item's Yt id is passed as
	 * the download link.
	 */
	public void startDownload(final STextItem video) {

		final File path = getPath();
		video.setPath(defaultPath);

		/** start download */
		DownloadAsyncTaskListener dtl = new DownloadAsyncTaskListener() {

			@Override
			public void preDownload(DownloadAsyncTask dt) {
				long ID = dt.getDownloadId();
				String pathOfVideo = dt.getAbsolutePath();
				String nameOfVideo = dt.getFileName();
				String aExt = dt.getAudioExt();

				DLMaps.mNetworkSpeedMap.put(ID, 0L);

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						"WEB",
						video.getYtId(),
						-1,
						"IN_PROGRESS",
						pathOfVideo,
						nameOfVideo,
						video.getFilename(),
						aExt,
						"-",
						false, video.getDuration());
				if(listener != null){
					listener.onRefreshList();
				}
			}

			// Writes COMPLETED twice. The first write happens immediately with the current
			// duration. The second follows the media scan, using the duration read from the
			// scanned content URI, or "--:--" when that yields null. An exception while reading
			// the duration is swallowed, and the second write still happens.
			@Override
			public void finishDownload(final DownloadAsyncTask task) {
				final long ID = task.getDownloadId();
				final String nameOfVideo = task.getFileName();
				final String pathOfVideo = task.getAbsolutePath();
				final String aExt = task.getAudioExt();

				String sizeToSave = "-";
				try {
					long downloadTotalSize = task.getTotalSize();
					sizeToSave = CommonUtils.MakeSizeHumanReadable(downloadTotalSize, false);
				} catch (NullPointerException e) {}
				// Stored on the item so that both COMPLETED writes read the same size through
				// getSize.
				video.size = sizeToSave;
				CommonUtils.scanMedia(
						context.getApplicationContext(),
						new String[] { pathOfVideo + File.separator + nameOfVideo },
						new String[] { "video/*" },
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								try {
									video.setDuration(CommonUtils
											.getFileDurationFromContentUri(uri,
													context.getContentResolver()));
									if (video.getDuration() == null) {
										video.setDuration("--:--");
									}
								} catch (Exception e) {
								}
								BookmarkHelper.addEntryToJsonFile(
									context,
									String.valueOf(ID),
									"WEB",
									video.getYtId(),
									-1,
									"COMPLETED",
									pathOfVideo,
									nameOfVideo,
									nameOfVideo,
									aExt,
									video.getSize(),
									false, video.getDuration());
								if(listener != null){
									listener.onRefreshList();
								}
							}
						});

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						"WEB",
						video.getYtId(),
						-1,
						"COMPLETED",
						pathOfVideo,
						nameOfVideo,
						nameOfVideo,
						aExt,
						video.getSize(),
						false, video.getDuration());
				if(listener != null){
					listener.onRefreshList();
				}
				// The link and the DLMaps entries are removed right after the first write, before
				// the scan callback runs.
				videoinfo.edit().remove(ID + "_link").commit();

				DLMaps.removeFromAllMaps(ID);
			}

			@Override
			public void errorDownload(DownloadAsyncTask dt, Throwable error) {
				long ID = dt.getDownloadId();
				String nameOfVideo = dt.getFileName();
				String pathOfVideo = dt.getAbsolutePath();
				String aExt = dt.getAudioExt();

				// The toast shows the file name followed directly by the error message when there
				// is one; otherwise it shows ": Download Failed".
				String txtToast = nameOfVideo + ": Download Failed";
				if (error != null && error.getMessage() != null) {
					txtToast = nameOfVideo + error.getMessage();
				}

				Toast.makeText(context, txtToast, Toast.LENGTH_SHORT).show();

				String statusToSave = "PAUSED"; // assuming paused by default
				String sizeToSave = "-"; // assuming - by default

				// Only the listed 4xx codes mark the entry FAILED; there is no "SD" check here, so
				// every other error stays PAUSED.
				if (error != null && error.getMessage() != null) {

					/** check for any client error response codes */
					Pattern pattern = Pattern.compile("http error code: (400|403|404|405|410|411)");

					Matcher matcher = pattern.matcher(error.getMessage());

					if (matcher.find()) {
						/* If found any client error response codes */
						statusToSave = "FAILED";
					} 
				}

				// Same "downloaded/total (percent%)" string built from DLMaps; a
				// NullPointerException leaves "-".
				try {
					Long bytes_downloaded = DLMaps.mDownloadSizeMap.get(ID);
					Long bytes_total = DLMaps.mTotalSizeMap.get(ID);
					String progress = String.valueOf(DLMaps.mDownloadPercentMap.get(ID));
					String sDownloaded = CommonUtils.MakeSizeHumanReadable(bytes_downloaded, false);
					String sTotal = CommonUtils.MakeSizeHumanReadable(bytes_total, false);

					sizeToSave = sDownloaded + "/" + sTotal + " (" + progress + "%)";
				} catch (NullPointerException ne) {}

				BookmarkHelper.addEntryToJsonFile(
						context,
						String.valueOf(ID),
						"WEB",
						video.getYtId(),
						-1,
						statusToSave,
						pathOfVideo,
						nameOfVideo,
						nameOfVideo,
						aExt,
						sizeToSave,
						false, video.getDuration());
				if(listener != null){
					listener.onRefreshList();
				}
			}
		};

		String filenameComplete = video.getFilename() + video.getAudioExt();
		File dest = new File(path, filenameComplete);
		File destTemp = new File(path, filenameComplete + ".download");

		String previousJson = BookmarkHelper.readBookMarkFile();

		boolean blockDashboardLaunch = false;

		// An existing file, or a temp file whose name appears in the bookmark JSON, blocks both
		// the download and showList.
		if ((dest.exists()) || (destTemp.exists() && previousJson.contains(dest.getName()))) {
			blockDashboardLaunch = true;
		} else {
			// The millisecond clock is the download id and the key for DLMaps and for the "_link"
			// preference.
			long id = System.currentTimeMillis();
			try {
				DownloadAsyncTask dt = new DownloadAsyncTask(context, id, video.getYtId(), filenameComplete,
						path.getAbsolutePath(), video.getAudioExt(), "WEB", dtl, false);

				videoinfo.edit().putString(id + "_link", video.getYtId()).commit();

				DLMaps.dtMap.put(id, dt);
				// The thread pool executor keeps downloads from being serialized on Honeycomb and
				// later.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					dt.execute();
				}

			} catch (MalformedURLException e) {
				// The exception is only logged and blockDashboardLaunch stays false, so showList
				// is still called.
				Log.e("DownloadOptionsActivity", "unable to start Download Manager -> " + e.getMessage());
			}
		}
		/** check and handle, for activity termination */
		if (!blockDashboardLaunch) {
			launchDashboardActivity();
		}

	}

	/**
	 * Only notifies the listener; nothing is started or finished here.
	 */
	private void launchDashboardActivity() {

		if(listener != null){
			listener.showList();
		}
	}
	
}
