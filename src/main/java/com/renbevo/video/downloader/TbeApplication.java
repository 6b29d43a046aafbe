/*
 * Holds process-wide static state: the application context, the current TabActivity, a history
 * map, the backup JSON file and a page script. onCreate fills these in order. The context comes
 * first because readFile opens assets through it. The script is then replaced by the asset version
 * when that can be read.
 */
package com.renbevo.video.downloader;

import android.app.Application;
import android.content.Context;

import com.renbevo.video.downloader.commons.AppNotification;
import com.renbevo.video.downloader.commons.CommonUtils;
import com.renbevo.video.downloader.commons.HistoryItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TbeApplication extends Application {
	private static Context context;
	private static TabActivity activity;
	public static boolean enable=false;
	public static File JSON_FILE = null;
	public static HashMap<String, HistoryItem> historyList = new HashMap<String, HistoryItem>();
	/**
	 * Built-in fallback. Run as a javascript: URL, it takes the src of the first video element and
	 * passes it to MyJavascriptInterface.onVideoSrcItercept.
	 */
	public static String script="javascript:var check_next=false; var video; video= document.getElementsByTagName('VIDEO')[0].src; if(video==null || video=='undefined' || video=='') {check_next=true; } if(check_next){ video= document.getElementsByTagName('video')[0].src; if(video!=null && video!='undefined' && video!=''){check_next=false;}} if(check_next){video= document.getElementsByTagName('video')[0].src; } MyJavascriptInterface.onVideoSrcItercept(video); ";
	public static boolean isFb=false;
	

	@Override
	public void onCreate() {
		super.onCreate();
		TbeApplication.context = getApplicationContext();
		AppNotification.getInstance(getApplicationContext());
		// getDir creates the private "backup" directory if needed; only the path is set here.
		JSON_FILE = new File(getDir("backup",Context.MODE_PRIVATE), "tubeVideos.json");
		 script=readFile();
	}

	// Reads the script from the assets, falling back to the built-in one
	private String readFile() {		
		try {
			InputStream fIn = context.getAssets().open("filee");
			BufferedReader myReader = new BufferedReader(
					new InputStreamReader(fIn));
			String aDataRow = "";
			StringBuilder data = new StringBuilder();
			while ((aDataRow = myReader.readLine()) != null) {
				// Every line, the last included, gets a trailing newline before CommonUtils.get
				// receives the text.
				data.append(aDataRow + "\n");
			}
			myReader.close();
			return CommonUtils.get(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing asset, keeps the built-in script.
			return script;
		}
		
	}

	/**
	 * Kept in a static field, so the last activity set stays reachable until replaced.
	 */
	public static void setTabActivity(TabActivity mActivity) {
		activity = mActivity;
	}

	public static TabActivity getTabActivity() {
		return activity;
	}

	public static Context getContext() {
		return context;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
