package com.renbevo.video.downloader.webs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of the running downloads, by download id. Sizes are in bytes, speed in KiB/s, the
 * percent from 0 to 100 and the remaining time in milliseconds.
 */
public class DLMaps {
	public static Map<Long, DownloadAsyncTask> dtMap = new ConcurrentHashMap<Long, DownloadAsyncTask>();
	public static Map<Long, Long> mNetworkSpeedMap = new ConcurrentHashMap<Long, Long>();
	public static Map<Long, Long> mTotalSizeMap = new ConcurrentHashMap<Long, Long>();
	public static Map<Long, Long> mDownloadSizeMap = new ConcurrentHashMap<Long, Long>();
	public static Map<Long, Long> mDownloadPercentMap = new ConcurrentHashMap<Long, Long>();
	public static Map<Long, Long> mRemainingTimeMap = new ConcurrentHashMap<Long, Long>();

	public static void removeFromAllMaps(long id) {
		dtMap.remove(id);
		mNetworkSpeedMap.remove(id);
		mTotalSizeMap.remove(id);
		mDownloadSizeMap.remove(id);
		mDownloadPercentMap.remove(id);
		mRemainingTimeMap.remove(id);
	}
}
