/*
 * Holds one history entry's title, name, URL, extension and timestamp; the constructor leaves
 * _size null for GetSizeTask to fill later.
 */
package com.renbevo.video.downloader.commons;

public class HistoryItem {
	
	public String _title;
	public String _name;
	public String _url;
	public String _ext;
	public long _timeMillis;
	public String _size;
	
	public HistoryItem(String title, String name, String url, String ext, long timeMillis) {
		_title = title;
		_name = name;
		_url = url;
		_ext = ext;
		_timeMillis = timeMillis;
	}
}
