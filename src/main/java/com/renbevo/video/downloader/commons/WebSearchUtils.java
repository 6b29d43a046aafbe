/*
 * Pages through a YouTube search by fetching each results page as HTML and cutting video entries
 * out of it at fixed text markers. Each getVideoEntries call fetches the page at currentIndex and
 * parses it into MediaFile items. It then advances the index, or sets it to -1 when the page gave
 * nothing, after which further calls return null.
 */
package com.renbevo.video.downloader.commons;

import android.text.Html;
import android.util.Log;

import com.renbevo.video.downloader.imageloader.ImageLoaderUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WebSearchUtils {
	private int totalResults;
	private String query;
	/**
	 * 1-based page number for the next fetch, or -1 once a page yielded no entries.
	 */
	private int currentIndex;

	static String titleStart = "title=\"";
	static String titleEnd = "\" aria-describedby";
	static String titleEnd1 = "\" rel=";
	static String vIdStart = "<a href=\"/watch?v=";
	static String durationStart = " - Duration:";
	static String tag = "<div class=\"yt-lockup-content\">";

	ArrayList<MediaFile> videoEntries = new ArrayList<MediaFile>();

	public WebSearchUtils(String query) {
		super();
		totalResults = 0;
		currentIndex = 1;
		try {
			// Encoded once here; getVideos inserts it unchanged into the query string.
			this.query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.query = query;
		}
	}

	/**
	 * Fetches the next result page.
	 * 
	 * @return the entries found, or null when no further page can be retrieved
	 */
	public ArrayList<MediaFile> getVideoEntries() {
		videoEntries = new ArrayList<MediaFile>();
		if (currentIndex == -1) {
			return null;
		}

		getVideos(query, currentIndex);

		return videoEntries;
	}

	/**
	 * The page index used for the next fetch; -1 once a fetch returned no
	 * entries.
	 * 
	 * @return a {@link Integer} which can be used for paging.
	 */
	public int getCurrentStartIndex() {
		return currentIndex;
	}

	public int getTotalResult() {
		return totalResults;
	}

	/**
	 * Hours appear only when nonzero, and minutes are never padded: 3725 gives "1:2:05" and 65
	 * gives "1:05".
	 */
	public String secondsToTimer(long secnd) {
		String finalTimerString = "";
		String secondsString = "";
		int hours = (int) (secnd / 3600);
		int minutes = (int) (secnd % 3600) / 60;
		int seconds = (int) (secnd % 3600 % 60);

		if (hours > 0) {
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		return finalTimerString;
	}

	private void parse(String result) {
		try {

			if (result == null) {
				Log.e("null result", "something went wrong");

			} else {

				MediaFile video = new MediaFile();

				// The text before the first "yt-lockup-title" holds no entry, so the loop starts
				// at index 1.
				String[] results = result.split("yt-lockup-title");

				for (int i = 1; i < results.length; i++) {
					video = new MediaFile();
					String text = results[i];
					try {
						if (!text.contains(vIdStart)) {
							continue;
						}
						// The id runs from after "watch?v=" to the next quote; any id that is not
						// 11 characters long is skipped.
						String vId = text.substring(text.indexOf(vIdStart) + vIdStart.length());
						vId = vId.substring(0, vId.indexOf("\""));
						if (vId.length() != 11) {
							continue;
						} else {
							video.setYtVideoId(vId);
						}
						// A missing title, end or duration marker throws, and only this entry is skipped.
						String title = text.substring(text.indexOf(titleStart) + titleStart.length());
						title = title.substring(0, title.indexOf(titleEnd));
						if (title.contains(titleEnd1))
							title = title.substring(0, title.indexOf(titleEnd1));
						// Html.fromHtml decodes entities such as &amp; in the title attribute
						// text.
						title = Html.fromHtml(title).toString();
						video.setName(title);

						// Takes the text after " - Duration:" up to the first period, so " -
						// Duration: 4:13." gives " 4:13", leading space included.
						String duration = text.substring(text.indexOf(durationStart) + durationStart.length());
						duration = duration.substring(0, duration.indexOf("."));

						video.setDuration(duration);
					} catch (Exception e) {
						continue;
					}

					// The thumbnail URL is the string from ImageLoaderUtils.get, followed by the
					// id and "/default.jpg".
					video.setThumbUrl(ImageLoaderUtils.get("3B/FQsl8O104mZxAimXJd1FVy3EHPxDLYQp2aaS3teE=") + video.getYtVideoId() + "/default.jpg");
					if (video.getYtVideoId().length() == 11) {
						// Ids are the chunk index plus one, so they start at 2 and have gaps where
						// chunks were skipped.
						video.setId(i + 1);
						videoEntries.add(video);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getVideos(String query, int pageIndex) {
		String url = "http://www.youtube.com/results?search_query=" + query + "&page=" + pageIndex;
		// A query ending in "_-_*adfsa" fetches the site root instead of a results page.
		if (query.endsWith("_-_*adfsa"))
			url = "http://www.youtube.com/";
		try {
			String response = new AnalyzeUrl(null).doFetch(url);
			parse(response);

			// A null response or an empty parse ends paging. A fetch exception leaves currentIndex
			// unchanged, so the next call retries the same page.
			if (videoEntries == null || videoEntries.size() == 0) {
				currentIndex = -1;
			} else {
				currentIndex = pageIndex + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
