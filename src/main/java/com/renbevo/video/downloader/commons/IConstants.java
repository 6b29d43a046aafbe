/*
 * Shared constants for the classes that implement this interface: the keys and status values of
 * the bookmark JSON entries, display labels for video formats, and arrays of integer format codes
 * grouped under container and quality headings. Every field here is implicitly public, static and
 * final, including those written without modifiers. The groups overlap rather than split the
 * codes, for example 22 is in both the MP4 and HD arrays.
 */
package com.renbevo.video.downloader.commons;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public interface IConstants {

	/**
	 * Implementing classes may declare their own DEBUG_TAG, which hides this one, as
	 * BookmarkListFactory does.
	 */
	String DEBUG_TAG = "";

	/**
	 * Read once when the interface is initialized and holds the device's SDK level.
	 */
	int API = Build.VERSION.SDK_INT;

	/**
	 * Web search prefix ending in the query parameter, so the search terms are appended directly
	 * after it.
	 */
	final String GOOGLE = "https://www.google.com/search?oe=UTF-8&q=";
	final String HTTP = "http://";
	final String HTTPS = "https://";

	final String VIDEOINFO_NAME = "tube_videoinfo";
	String JSON_FOLDER = "backup";
	String JSON_FILENAME = "tubeVideos.json";
	// items
	public static final String JSON_DATA_ID = "id";
	/**
	 * Keys of each entry object in the bookmark JSON; BookmarkListFactory reads several of them
	 * with optString and optInt, so renaming a key changes which stored field is read.
	 */
	public static final String JSON_DATA_LINK = "url";
	public static final String JSON_DATA_TYPE = "type";
	/**
	 * Values stored under the type key.
	 */
	public static final String JSON_DATA_TYPE_V = "VIDEO";
	public static final String JSON_DATA_TYPE_V_O = "VIDEO-ONLY";
	public static final String JSON_DATA_TYPE_V_M = "VIDEO-MUX";
	public static final String JSON_DATA_YTID = "ytid";
	public static final String JSON_DATA_POS = "pos";
	public static final String JSON_DATA_PATH = "path";
	public static final String JSON_DATA_STATUS = "status";
	public static final String JSON_DATA_SIZE = "size";
	public static final String JSON_DATA_FILENAME = "filename";
	public static final String JSON_DATA_BASENAME = "basename";
	public static final String JSON_DATA_AUDIO_EXT = "audio_ext";
	public static final String JSON_DATA_FILEDURATION = "duration";
	/**
	 * Values stored under the status key; BookmarkListFactory also tests against the literal
	 * "IN_PROGRESS", so that text must stay equal to JSON_DATA_STATUS_IN_PROGRESS.
	 */
	public static final String JSON_DATA_STATUS_COMPLETED = "COMPLETED";
	public static final String JSON_DATA_STATUS_QUEUED = "QUEUED";
	public static final String JSON_DATA_STATUS_IN_PROGRESS = "IN_PROGRESS";
	public static final String JSON_DATA_STATUS_FAILED = "FAILED";
	public static final String JSON_DATA_STATUS_PAUSED = "PAUSED";
	public static final String JSON_DATA_STATUS_IMPORTED = "IMPORTED";

	public static final String THUMBS_FOLDER = "thumbs";
	/**
	 * Desktop browser user-agent header value for HTTP requests.
	 */
	String USER_AGENT_FIREFOX = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:24.0) Gecko/20100101 Firefox/24.0";
	String URL = "GT4ZYbe2NY9JcMG4HvBX7zGzn4ZEc0h42JSpbKCnM7M=";    
        
	/*****************************************************
	* VIDEO TYPES
	******************************************************/
	// MP4
	public static final String _MP4_ORIGINAL = "MP4 - Original";
	/**
	 * Display labels for formats, grouped as MP4, FLV, 3GP, WebM, video-only (VO) and audio-only
	 * (AO).
	 */
	public static final String _MP4_1080P = "MP4 - 1080p";
	public static final String _MP4_720P = "MP4 - 720p";
	public static final String _MP4_720P_3D = "MP4 - 720p (3D)";
	public static final String _MP4_520P_3D = "MP4 - 520p (3D)";
	public static final String _MP4_480P = "MP4 - 480p";
	public static final String _MP4_360P = "MP4 - 360p";
	public static final String _MP4_360P_3D = "MP4 - 360p (3D)";
	public static final String _MP4_270P_360P = "MP4 - 270p/360p";
	public static final String _MP4_240P_3D = "MP4 - 240p (3D)";
	// FLV
	public static final String _FLV_480P = "FLV - 480p";
	public static final String _FLV_360P = "FLV - 360p";
	public static final String _FLV_270P = "FLV - 270p";
	public static final String _FLV_240P = "FLV - 240p";
	// 3GP
	public static final String _3GP_240P = "3GP - 240p";
	public static final String _3GP_144P = "3GP - 144p";
	// WebM
	public static final String _WEBM_1080P = "WebM - 1080p";
	public static final String _WEBM_720P = "WebM - 720p";
	public static final String _WEBM_720P_3D = "WebM - 720p (3D)";
	public static final String _WEBM_480P = "WebM - 480p";
	public static final String _WEBM_360P = "WebM - 360p";
	public static final String _WEBM_360P_3D = "WebM - 360p (3D)";
	// VideoOnly
	public static final String _VO_MP4_ORIGINAL = "VO - MP4 - Original";
	public static final String _VO_MP4_1080P_HBR = "VO - MP4 - 1080p (HBR)";
	public static final String _VO_MP4_1080P = "VO - MP4 - 1080p";
	public static final String _VO_MP4_720P = "VO - MP4 - 720p";
	public static final String _VO_MP4_480P = "VO - MP4 - 480p";
	public static final String _VO_MP4_360P = "VO - MP4 - 360p";
	public static final String _VO_MP4_240P = "VO - MP4 - 240p";
	public static final String _VO_MP4_144P = "VO - MP4 - 144p";
	public static final String _VO_WEBM_1080P = "VO - WebM - 1080p";
	public static final String _VO_WEBM_720P = "VO - WebM - 720p";
	public static final String _VO_WEBM_480P = "VO - WebM - 480p";
	public static final String _VO_WEBM_360P = "VO - WebM - 360p";
	public static final String _VO_WEBM_240P = "VO - WebM - 240p";
	// AudioOnly
	public static final String _AO_M4A_HI_Q = "AO - M4A - Hi-Q";
	public static final String _AO_M4A_MED_Q = "AO - M4A - Med-Q";
	public static final String _AO_M4A_LOW_Q = "AO - M4A - Low-Q";
	public static final String _AO_OGG_HI_Q = "AO - OGG - Hi-Q";
	public static final String _AO_OGG_MED_Q = "AO - OGG - Med-Q";
	// Unknown
	public static final String _UNKNOWN = "Unknown";

	/*****************************************************
	* FORMAT GROUPS
	******************************************************/
	// MP4
	public static final Integer[] iMp4 = new Integer[] { 		
		18,
		22,
		37,
		38,
		59,
		78,
		82,
		83,
		84,
		133,
		134,
		135,
		136,
		137,
		138,
		160,
		264
	};
	// WebM
	public static final Integer[] iWebm = new Integer[] { 
		43,
		44,
		45,
		46,
		100,
		101,
		102,
		242,
		243,
		244,
		245,
		246,
		247,
		248
	};
	// FLV
	public static final Integer[] iFlv = new Integer[] { 		
		5,
		6,
		34,
		35
	};
	// 3GP
	public static final Integer[] i3gp = new Integer[] { 		
		17,
		36
	};
	// HD
	public static final Integer[] iHd = new Integer[] { 		
		22,
		37,
		38,
		45,
		46,
		84,
		102,
		136,
		137,
		138,
		247,
		248,
		264
	};
	// LD
	public static final Integer[] iLd = new Integer[] { 		
		35,
		44,
		59,
		85,
		135,
		244,
		245,
		246
	};
	// MD
	public static final Integer[] iMd = new Integer[] { 		
		18,
		34,
		43,
		78,
		82,
		100,
		101,
		134,
		243
	};
	// SD
	public static final Integer[] iSd = new Integer[] { 		
		5,
		6,
		17,
		36,
		83,
		133
	};
	// 3D
	public static final Integer[] i3d = new Integer[] { 		
		82,
		83,
		84,
		85,
		100,
		101,
		102
	};
	// Video only
	public static final Integer[] iVo = new Integer[] {		
		133,
		134,
		135,
		136,
		137,
		138,
		160,
		242,
		243,
		244,
		245,
		246,
		247,
		248,
		264
	};
	/**
	 * Fixed-size list view over iVo from Arrays.asList, which allows contains() checks; it shares
	 * the array, so writes to iVo show through, and add or remove throws.
	 */
	List<Integer> iVoList = Arrays.asList(iVo);		

}
