/*
 * Turns the bookmark JSON file into a list of STextItem rows for a listener and merges in live
 * download progress. init creates one instance bound to the hosting activity. resume turns
 * refreshing on and starts a 500 ms timer, and pause turns it off. Each refresh runs on the UI
 * thread and goes in order: clear the static parallel lists, parse and sort the entries by
 * filename, fill the progress columns from the DLMaps tables, build the items, then pass itemsList
 * to the listener. Every per-entry list shares one index, so position i in each list describes the
 * same bookmark.
 */
package com.renbevo.video.downloader.commons;

import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.renbevo.video.downloader.R;
import com.renbevo.video.downloader.webs.DLMaps;
import com.renbevo.video.downloader.webs.DownloadAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkListFactory implements IConstants {
	private static final String DEBUG_TAG = "BookmarkListFactory";
	private static BookmarkListFactory _instance = null;
	private ActionBarActivity activity;
	private Timer autoUpdate;
	private boolean isListRunning;
	private IListBuilderListener listener;
	/**
	 * Parallel lists, where index i in every list belongs to the same bookmark entry; they are
	 * static, so each refresh empties and refills the same lists.
	 */
	private static List <String> idEntries = new ArrayList<String>();
	private static List <String> typeEntries = new ArrayList<String>();
	private static List <String> ytidEntries = new ArrayList<String>();
	private static List <Integer> posEntries = new ArrayList<Integer>();
	private static List <String> statusEntries = new ArrayList<String>();
	private static List <String> pathEntries = new ArrayList<String>();
	private static List <String> filenameEntries = new ArrayList<String>();
	private static List <String> basenameEntries = new ArrayList<String>();
	private static List <String> audioExtEntries = new ArrayList<String>();
	private static List <String> sizeEntries = new ArrayList<String>();
	private static List <String> partSizeEntries = new ArrayList<String>();
	private static List <Long> progressEntries = new ArrayList<Long>();
	private static List <Long> speedEntries = new ArrayList<Long>();
	private static List <String> durationEntries = new ArrayList<String>();
	/**
	 * Rebuilt on every refresh and handed to the listener as this same list object, not a copy.
	 */
	public static List <STextItem> itemsList = new ArrayList<STextItem>();
	private static List <Long> remianingTimeEntries = new ArrayList<Long>();
	/**
	 * Waits left before an in-progress entry with no live progress is marked paused; the
	 * constructor sets it to 10 and afterwards it is only decremented, shared by all entries.
	 */
	private static long countdown;

	/***********************************************************************
	 ********************************** INIT */
	public static BookmarkListFactory getInstance() { return _instance; }
	/**
	 * Creates the instance only on the first call, so later calls keep the first activity;
	 * getInstance returns null until this has run.
	 */
	public static void init(ActionBarActivity context) {
		if(_instance == null)
			_instance = new BookmarkListFactory(context);
	}
	private BookmarkListFactory(ActionBarActivity context) {
		activity = context;
		countdown = 10;
	}
	public void setListener(IListBuilderListener listener) { this.listener = listener; }
	/***********************************************************************
	 ******************************* BUSINESS */
	public void resume() {
		// The flag must be set before refreshlist, which posts nothing while it is false.
		isListRunning = true;
		refreshlist();
		// keep refreshing progress bar content
		autoUpdate = new Timer();
		autoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Counts IN_PROGRESS entries on the UI thread, where refreshes also run,
						// so the count never sees half-rebuilt lists; with a count of zero the
						// tick does nothing.
						int i = 0;
						for (int j = 0; j < statusEntries.size(); j++) {
							if (statusEntries.get(j).equals("IN_PROGRESS")) {
								i++;
							}
						}
						if (i > 0)
							refreshlist();
					}
				});
			}
		}, 500, 500); // wait 500ms, repeat every 500ms
	}
	public void pause() {
		// With the flag false, refreshlist and clearAdapterAndLists post nothing.
		isListRunning = false;
		if (autoUpdate != null) {
			autoUpdate.cancel();
		}
	}
	public void refreshlist() {
		if(isListRunning) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// This runnable already runs on the UI thread, so runOnUiThread inside
					// clearAdapterAndLists clears at once, before parseJson appends; each later
					// step reads lists the step before filled, so the order matters.
					clearAdapterAndLists();
					parseJson();
					updateProgressBars();
					buildList();
					if(listener != null) 
						listener.notifyAllData(BookmarkListFactory.itemsList);
				}
			});
		}
	}	
	public void clearAdapterAndLists() { 
		if(isListRunning) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					itemsList.clear();
					idEntries.clear();
					typeEntries.clear();
					ytidEntries.clear();
					posEntries.clear();
					statusEntries.clear();
					remianingTimeEntries.clear();
					pathEntries.clear();
					filenameEntries.clear();
					basenameEntries.clear();
					audioExtEntries.clear();
					sizeEntries.clear();
					partSizeEntries.clear();
					progressEntries.clear();
					speedEntries.clear();
					durationEntries.clear();
				}
			});
		}
	}
	/***********************************************************************
	 ******************************* PARSE JSON */
	private int parseJson() {
		String json_str = BookmarkHelper.readBookMarkFile();
		try {
			JSONObject jsonObj = new JSONObject(json_str);
			JSONObject jsonObj_values;
			Iterator<String> keys = jsonObj.keys( );
			while( keys.hasNext( ) ) {
				String key = keys.next();
				jsonObj_values = jsonObj.getJSONObject(key);
				// A missing key reads as "" (pos as 0), so every list gets one value per entry.
				idEntries.add(key);
				typeEntries.add(jsonObj_values.optString(JSON_DATA_TYPE));
				ytidEntries.add(jsonObj_values.optString(JSON_DATA_YTID));
				posEntries.add(jsonObj_values.optInt(JSON_DATA_POS));
				statusEntries.add(jsonObj_values.optString(JSON_DATA_STATUS));
				pathEntries.add(jsonObj_values.optString(JSON_DATA_PATH));
				filenameEntries.add(jsonObj_values.optString(JSON_DATA_FILENAME));
				durationEntries.add(jsonObj_values.optString(JSON_DATA_FILEDURATION));
				basenameEntries.add(jsonObj_values.optString(JSON_DATA_BASENAME));
				audioExtEntries.add(jsonObj_values.optString(JSON_DATA_AUDIO_EXT));
				sizeEntries.add(jsonObj_values.optString(JSON_DATA_SIZE));
			}
		} catch (JSONException e) { Log.e(DEBUG_TAG, "JSONException @ parseJson: " + e.getMessage()); }
		
		// Copies keep the file order so each entry's other fields can be found again after the
		// filenames are sorted.
		List <String> _filenameEntries = new ArrayList<String>(filenameEntries);
		List <String> _idEntries = new ArrayList<String>(idEntries);
		List <String> _typeEntries = new ArrayList<String>(typeEntries);
		List <String> _ytidEntries = new ArrayList<String>(ytidEntries);
		List <Integer> _posEntries = new ArrayList<Integer>(posEntries);
		List <String> _statusEntries = new ArrayList<String>(statusEntries);
		List <String> _pathEntries = new ArrayList<String>(pathEntries);
		List <String> _basenameEntries = new ArrayList<String>(basenameEntries);
		List <String> _audioExtEntries = new ArrayList<String>(audioExtEntries);
		List <String> _sizeEntries = new ArrayList<String>(sizeEntries);
		List <String> _durationEntries = new ArrayList<String>(durationEntries);
		// empty to be filled below in order
		idEntries.clear();
		typeEntries.clear();
		ytidEntries.clear();
		posEntries.clear();
		statusEntries.clear();
		pathEntries.clear();
		basenameEntries.clear();
		audioExtEntries.clear();
		sizeEntries.clear();
		durationEntries.clear();
		
		// Only the filename list is sorted in place; the loop below rebuilds every other list in
		// that order. Example: file order b.mp4, A.mp4 becomes A.mp4, b.mp4, and the id read with
		// A.mp4 moves to index 0.
		Collections.sort(filenameEntries, String.CASE_INSENSITIVE_ORDER);
		
		for (int i = 0; i < filenameEntries.size(); i++) {
			for (int j = 0; j < _filenameEntries.size(); j++) {
				// Compares references, not text: the sorted list holds the same String objects as
				// the copy, so a name is paired with the entry whose object it is rather than the
				// first entry with equal text.
				if(_filenameEntries.get(j) ==  filenameEntries.get(i)) {
					idEntries.add(_idEntries.get(j));
					typeEntries.add(_typeEntries.get(j));
					ytidEntries.add(_ytidEntries.get(j));
					posEntries.add(_posEntries.get(j));
					statusEntries.add(_statusEntries.get(j));
					pathEntries.add(_pathEntries.get(j));
					basenameEntries.add(_basenameEntries.get(j));
					audioExtEntries.add(_audioExtEntries.get(j));
					durationEntries.add(_durationEntries.get(j));
					sizeEntries.add(_sizeEntries.get(j));
				}
			}
		}
		return idEntries.size();
	}

	/***********************************************************************
	 ****************************** UPDATE PROGRESSBARS */
	private void updateProgressBars() {
		String dlId;
		DownloadAsyncTask dt;
		long dm_dlSize, dm_totSize, speed, remaining, pbProgress;

		// Fills the progress, part-size, speed and remaining-time lists at index i; entries not
		// IN_PROGRESS get 100, "-/-", zero speed and zero time.
		for (int i = 0; i < idEntries.size(); i++) {
			try {
				if (statusEntries.get(i).equals("IN_PROGRESS")) {
					dlId = idEntries.get(i);
					long id = Long.parseLong(dlId);
					dm_dlSize = 0;
					dm_totSize = 0;
					pbProgress = 0;
					speed = 0;
					remaining = 0;
					try {
						// The percent map decides whether live data exists; if another map lacks
						// the id, unboxing its null throws NullPointerException, caught below with
						// the values read so far.
						if (DLMaps.mDownloadPercentMap.get(id) != null) {
							dm_dlSize = DLMaps.mDownloadSizeMap.get(id);
							dm_totSize = DLMaps.mTotalSizeMap.get(id);
							pbProgress = DLMaps.mDownloadPercentMap.get(id);
							speed = DLMaps.mNetworkSpeedMap.get(id);
							remaining = DLMaps.mRemainingTimeMap.get(id);
						} else {
							// -1 marks that no progress exists yet; buildList then shows the
							// stored size unless the speed is non-zero.
							pbProgress = -1; 
							countdown--;
							CommonUtils.logger("w", "updateProgressBars: waiting "+ dlId + " # " + countdown, DEBUG_TAG);
							dt = DLMaps.dtMap.get(id);
							// Example: countdown starts at 10, so after ten waiting passes it
							// reaches 0; if dtMap then holds no task for the id, the entry is
							// written back to the file with status PAUSED.
							if (countdown <= 0 && dt == null) {
								CommonUtils.logger("w", "countdown == 0 && dt == null; \nsetting STATUS_PAUSED on (video) id " + dlId, DEBUG_TAG);
								BookmarkHelper.addEntryToJsonFile(activity, dlId,
										typeEntries.get(i), ytidEntries.get(i), posEntries.get(i), 
										JSON_DATA_STATUS_PAUSED, pathEntries.get(i), filenameEntries.get(i),
										basenameEntries.get(i), audioExtEntries.get(i), sizeEntries.get(i), false, durationEntries.get(i));
							}
						}
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG, "NPE @ updateProgressBars (DM)");
					}

					String dlsize = CommonUtils.MakeSizeHumanReadable(dm_dlSize, true);
					String totsize = CommonUtils.MakeSizeHumanReadable(dm_totSize, true);
					// When the total formats as "-", the size part is empty and only the percent
					// suffix remains, such as " (-1%)".
					String size = totsize.equals("-") ? "" : dlsize + "/" + totsize;

					progressEntries.add(i, pbProgress);
					partSizeEntries.add(i, size + " (" + pbProgress + "%)");
					speedEntries.add(i, speed);
					remianingTimeEntries.add(i, remaining);

				} else {
					progressEntries.add(i, 100L);
					partSizeEntries.add(i, "-/-");
					speedEntries.add(i, 0L);
					remianingTimeEntries.add(i, 0L);
				}
			} catch (IndexOutOfBoundsException e) {
				CommonUtils.logger("w", "updateProgressBars: " + e.getMessage(), DEBUG_TAG);
			}
		}
	}
	/***********************************************************************
	 ********************************** BUILD LIST */
	private void buildList() {
		for (int i = 0; i < idEntries.size(); i++) {
			try {
			String thisSize;
			// The live part-size text is used only when a download shows some progress, meaning
			// non-zero speed or progress other than -1; otherwise the stored size is shown.
			if (statusEntries.get(i).equals("IN_PROGRESS") &&
					(speedEntries.get(i) != 0 || progressEntries.get(i) != -1))
				thisSize = partSizeEntries.get(i);
			else
				thisSize = sizeEntries.get(i);
				// Status codes are swapped for localized strings by chained replace calls; text
				// matching none of them passes through unchanged.
				STextItem item = new STextItem(idEntries.get(i),
						typeEntries.get(i),	ytidEntries.get(i), posEntries.get(i), statusEntries.get(i)
								.replace(JSON_DATA_STATUS_COMPLETED, activity.getString(R.string.page_status_completed))
								.replace(JSON_DATA_STATUS_IN_PROGRESS, activity.getString(R.string.page_status_in_progress))
								.replace(JSON_DATA_STATUS_FAILED, activity.getString(R.string.page_status_failed))
								.replace(JSON_DATA_STATUS_IMPORTED, activity.getString(R.string.page_status_imported))
								.replace(JSON_DATA_STATUS_PAUSED, activity.getString(R.string.page_status_paused))
								.replace(JSON_DATA_STATUS_QUEUED, activity.getString(R.string.page_status_queued)),
								pathEntries.get(i), filenameEntries.get(i),
								basenameEntries.get(i), audioExtEntries.get(i),
								thisSize, progressEntries.get(i),
								speedEntries.get(i), durationEntries.get(i));
				// remainingTime is not a constructor argument, so it is set on the item
				// afterwards.
				item.remainingTime = remianingTimeEntries.get(i);
				itemsList.add(item);
			} catch (IndexOutOfBoundsException e) {
				CommonUtils.logger("w", "buildList: " + e.getMessage(), DEBUG_TAG);
			}
		}
	}

	/**
	 * notifyAllData receives the shared itemsList, which the next refresh clears and refills.
	 */
	public interface IListBuilderListener {
		public void notifyAllData(List<STextItem> itemsList);
		public void clear(); 
	}
}
