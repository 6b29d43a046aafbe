/*
 * Loads a video's details in two background steps. InfoTask fetches the watch page, parses the
 * title, description and stream list into a BookmarkFile, and downloads the thumbnail. When it
 * succeeds, its main-thread callback starts SizeTask, which asks each format link for its content
 * length in turn. Results reach the IWebPageInfoListener on the main thread. getVideoInfo returns
 * null until InfoTask succeeds. loadVideoInfo restarts both steps and destroy cancels them.
 */
package com.renbevo.video.downloader.commons;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a video's page for its id: title, description, thumbnail and the formats of its stream
 * list; then the size of each format, one by one.
 */
public class WebPageInfo implements IConstants {

	/**
	 * The video id is appended directly to this address.
	 */
	private static final String PAGE = "http://www.youtube.com/watch?v=";
	/**
	 * Marks the start of the JSON string that holds the comma-separated stream list.
	 */
	private static final String STREAM_MAP = "\"url_encoded_fmt_stream_map\":\"";

	/** The IConstants label that each itag stands for. */
	private static final Map<Integer, String> LABELS = new HashMap<Integer, String>();
	static {
		// Alternating itag and label entries, read in pairs below; an itag missing from this list
		// gets _UNKNOWN in parse.
		Object[] labels = { 5, _FLV_240P, 6, _FLV_270P, 17, _3GP_144P, 18, _MP4_270P_360P, 22, _MP4_720P,
				34, _FLV_360P, 35, _FLV_480P, 36, _3GP_240P, 37, _MP4_1080P, 38, _MP4_ORIGINAL, 43, _WEBM_360P,
				44, _WEBM_480P, 45, _WEBM_720P, 46, _WEBM_1080P, 59, _MP4_480P, 78, _MP4_480P, 82, _MP4_360P_3D,
				83, _MP4_240P_3D, 84, _MP4_720P_3D, 85, _MP4_520P_3D, 100, _WEBM_360P_3D, 101, _WEBM_360P_3D,
				102, _WEBM_720P_3D, 133, _VO_MP4_240P, 134, _VO_MP4_360P, 135, _VO_MP4_480P, 136, _VO_MP4_720P,
				137, _VO_MP4_1080P, 138, _VO_MP4_ORIGINAL, 160, _VO_MP4_144P, 264, _VO_MP4_1080P_HBR,
				242, _VO_WEBM_240P, 243, _VO_WEBM_360P, 244, _VO_WEBM_480P, 245, _VO_WEBM_480P, 246, _VO_WEBM_480P,
				247, _VO_WEBM_720P, 248, _VO_WEBM_1080P, 139, _AO_M4A_LOW_Q, 140, _AO_M4A_MED_Q, 141, _AO_M4A_HI_Q,
				171, _AO_OGG_MED_Q, 172, _AO_OGG_HI_Q };
		// Each even index is a key and the next index its label.
		for (int i = 0; i < labels.length; i += 2) {
			LABELS.put((Integer) labels[i], (String) labels[i + 1]);
		}
	}

	private Activity activity;
	private String videoId;
	private String duration;
	private IWebPageInfoListener listener;
	private BookmarkFile video;
	private Bitmap img;
	private InfoTask infoTask;
	/**
	 * Both tasks are kept so destroy can cancel them.
	 */
	private SizeTask sizeTask;

	public WebPageInfo(Activity activity, String videoId, String duration, IWebPageInfoListener listener) {
		this.activity = activity;
		this.videoId = videoId;
		this.duration = duration;
		this.listener = listener;
	}

	/** Starts reading the page again, dropping any reading under way. */
	public void loadVideoInfo() {
		// A cancelled AsyncTask does not run onPostExecute, so an older load cannot overwrite the
		// new one.
		destroy();
		// Cleared so that getVideoInfo answers null while the reload runs.
		video = null;
		infoTask = new InfoTask();
		// The thread pool lets this run alongside other AsyncTasks instead of queueing behind them
		// on the default serial executor.
		infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void destroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		if (sizeTask != null) {
			sizeTask.cancel(true);
		}
	}

	public BookmarkFile getVideoInfo() {
		return video;
	}

	public Bitmap getImg() {
		return img;
	}

	/** The file name without extension plus the extension of the format. */
	public String getVideoFileFullName(TFileTagItem item) {
		// Finds the item's position in listEntries and takes the extension at that index, so title
		// "Clip" with ".mp4" gives "Clip.mp4"; an item not in the list, or a call before loading,
		// throws.
		return video.getFileNameWOExt() + video.getCodecs().get(video.getListEntries().indexOf(item));
	}

	/** The extension of the itag's group, else the subtype of the format's type. */
	static String extension(int itag, String type) {
		// The itag groups from IConstants decide first; the type string is consulted only for
		// other itags.
		if (Arrays.asList(iMp4).contains(itag)) {
			return ".mp4";
		} else if (Arrays.asList(iWebm).contains(itag)) {
			return ".webm";
		} else if (Arrays.asList(iFlv).contains(itag)) {
			return ".flv";
		} else if (Arrays.asList(i3gp).contains(itag)) {
			return ".3gp";
		}
		// "video/webm; codecs=x" gives subtype "webm; codecs=x" and then ".webm"; a type without
		// "/" is used whole, and a null type throws.
		String subtype = type.substring(type.indexOf('/') + 1);
		return "." + (subtype.contains(";") ? subtype.substring(0, subtype.indexOf(';')) : subtype).trim();
	}

	/** The content of the page's first tag that holds attribute, or null. */
	private static String meta(String page, String attribute) {
		// Finds the attribute first, then the next content=" after it.
		int at = page.indexOf(attribute);
		if (at < 0) {
			return null;
		}
		String marker = "content=\"";
		int start = page.indexOf(marker, at) + marker.length();
		// fromHtml turns entities such as &amp; back into their characters.
		return Html.fromHtml(page.substring(start, page.indexOf('"', start))).toString();
	}

	/** Builds the video's formats from the page, or null when the page has no stream list. */
	BookmarkFile parse(String page) throws Exception {
		int start = page.indexOf(STREAM_MAP);
		if (start < 0) {
			return null;
		}
		start += STREAM_MAP.length();
		String map = page.substring(start, page.indexOf('"', start)).replace("\\u0026", "&");
		BookmarkFile file = new BookmarkFile(videoId, meta(page, "name=\"title\""),
				meta(page, "name=\"description\""), duration);
		for (String stream : map.split(",")) {
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : stream.split("&")) {
				int eq = field.indexOf('=');
				// A field with no "=" throws, which fails the whole parse.
				fields.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
			}
			// A missing or non-numeric itag throws, which also fails the load.
			int itag = Integer.parseInt(fields.get("itag"));
			String label = LABELS.get(itag);
			// Each stream adds one element to each of the five lists, keeping them aligned; sizes
			// start as "" until SizeTask fills them.
			file.getListEntries().add(new TFileTagItem(label == null ? _UNKNOWN : label));
			file.getItags().add(itag);
			file.getLinks().add(fields.get("url"));
			file.getCodecs().add(extension(itag, fields.get("type")));
			file.getSizes().add("");
		}
		return file;
	}

	private class InfoTask extends AsyncTask<Void, Void, BookmarkFile> {

		@Override
		protected void onPreExecute() {
			listener.onGetInfoStarted();
		}

		@Override
		protected BookmarkFile doInBackground(Void... params) {
			try {
				// Any exception from the fetch, the parse or the thumbnail lands in the catch and
				// yields null.
				String page = new AnalyzeUrl(activity).doFetch(PAGE + videoId);
				BookmarkFile file = parse(page);
				String thumb = meta(page, "property=\"og:image\"");
				// The thumbnail is fetched only when the page parsed. A failed thumbnail download
				// throws, which discards the parsed file too.
				if (file != null && thumb != null) {
					try (InputStream in = new URL(thumb).openStream()) {
						img = BitmapFactory.decodeStream(in);
					}
				}
				return file;
			} catch (Exception e) {
				CommonUtils.logger("w", "loadVideoInfo: " + e, "WebPageInfo");
				return null;
			}
		}

		@Override
		protected void onPostExecute(BookmarkFile result) {
			// null covers both a page without a stream list and any exception.
			if (result == null) {
				listener.onError();
				listener.showRetry();
				return;
			}
			// video is set before the listener is told, so listener calls to getVideoInfo see it;
			// SizeTask reads it as well.
			video = result;
			listener.setTitle(result.getTitle());
			listener.onGetInfoCompleted();
			// Sizes are looked up only after the info step succeeds, because SizeTask reads
			// video's links.
			sizeTask = new SizeTask();
			sizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** Finds each link's size from its content length; one that can't be had holds "-". */
	private class SizeTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Filled on the worker thread and copied into video on the main thread in
		 * onProgressUpdate.
		 */
		private String[] sizes;

		@Override
		protected void onPreExecute() {
			// Sized on the main thread from the link count.
			sizes = new String[video.getLinks().size()];
			listener.onGetSizeStarted();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stops between links when cancelled; sizes published so far stay in video.
			for (int i = 0; i < sizes.length && !isCancelled(); i++) {
				long length = -1;
				try {
					URLConnection connection = new URL(video.getLinks().get(i)).openConnection();
					// -1 when the server sends no length. MakeSizeHumanReadable turns that into
					// "-", and 5242880 bytes into "5.0 MiB".
					length = connection.getContentLengthLong();
					// The body is never read; closing the stream only ends the request.
					connection.getInputStream().close();
				} catch (Exception e) {
					CommonUtils.logger("w", "size of " + i + ": " + e, "WebPageInfo");
				}
				// Runs after a failure too, so every index gets a value.
				sizes[i] = CommonUtils.MakeSizeHumanReadable(length, false);
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Index i is published only after sizes[i] is set, so the main thread reads a filled
			// slot.
			video.getSizes().set(values[0], sizes[values[0]]);
			listener.onGetSizeCompletedAtIndex(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Not called when the task was cancelled.
			listener.onGetSizeCompleted();
		}
	}
}
