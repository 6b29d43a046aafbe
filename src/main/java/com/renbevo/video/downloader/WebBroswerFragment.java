/*
 * Runs a WebView browser inside a tab activity and turns media links it meets into download
 * offers. The web client and chrome classes report page events through the WebFactory callbacks,
 * which keep the address field, the refresh/stop icon and the back/forward menu items in step with
 * the WebView. Links that end in a known media extension, or that reach the JavaScript bridge, are
 * stored in the shared TbeApplication.historyList keyed by URL. They are listed in a sliding-up
 * panel and offered through a rename dialog that hands an STextItem to the activity. When
 * isAllVideoAllowed is false, YouTube hosts are replaced by a local error page.
 */
package com.renbevo.video.downloader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.renbevo.video.downloader.commons.AppFactory;
import com.renbevo.video.downloader.commons.CommonUtils;
import com.renbevo.video.downloader.commons.GetSizeTask;
import com.renbevo.video.downloader.commons.HistoryItem;
import com.renbevo.video.downloader.commons.IConstants;
import com.renbevo.video.downloader.commons.STextItem;
import com.renbevo.video.downloader.views.CustomSlidingUpPanelLayout;
import com.renbevo.video.downloader.web.CustomWebChrome;
import com.renbevo.video.downloader.web.CustomWebClient;
import com.renbevo.video.downloader.web.IDownloadLink;
import com.renbevo.video.downloader.web.IntentFilterMatcher;
import com.renbevo.video.downloader.web.MyJavascriptInterface;
import com.renbevo.video.downloader.web.WebFactory;
import com.renbevo.video.downloader.web.WebUtils;
import com.renbevo.video.downloader.webs.NetworkHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

/**
 * Serves both as the WebView callback target (CustomWebChrome and CustomWebClient are built with
 * this fragment) and as the activity's back-key handler.
 */
public class WebBroswerFragment extends Fragment implements WebFactory,
		TabActivity.IBackListener {

	public static final String MOBILE_USER_AGENT = "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";

	private static final int API = IConstants.API;

	/**
	 * Set to the hosting activity in onCreateView; initViews and the menu code use it for density
	 * conversions and system services, so they must run after that assignment.
	 */
	protected Context mContext;
	private WebView webView;


	protected ActionBar mActionBar;

	protected Drawable mDeleteIcon;
	protected Drawable mRefreshIcon;
	protected Drawable mIcon;
	protected EditText mSearch;

	private ProgressBar mProgressBar;

	private TextView textVideoFound, textVideoCount;
	private Button btnClearAll;

	/**
	 * Counts back navigations while all videos are allowed; every fifth one resets it to zero and
	 * may lead to the rate prompt.
	 */
	private int count = 0;

	private AlertDialog dialog;
	private HistoryAdapter mDownloadableAdapter;
	private ListView doListView;
	private IntentFilterMatcher utils;
	private ImageView imgCross;
	/**
	 * Copied from TbeApplication.enable in onCreate. When false, YouTube hosts are blocked, video
	 * ids are not sent to the activity, and back presses never lead to the rate prompt.
	 */
	private boolean isAllVideoAllowed = false;
	/**
	 * Result of the last checkYoutube call; true only while blocking is on and the page host
	 * contains "youtube.", and it keeps download() from injecting the page script.
	 */
	private boolean isYoututbe = false;
	/**
	 * Local page shown in place of a blocked page; onCreateView switches it to a second asset when
	 * TbeApplication.isFb is set, and shouldOverrideUrlLoading lets it load normally.
	 */
	private String errorPage = "file:///android_asset/no_youtube.html";
	private ImageView imgArrow;

	private CustomSlidingUpPanelLayout mLayout;

	/**
	 * Label stored in each new HistoryItem; page titles update it, and openDownload(Uri, boolean)
	 * overwrites it with "Download video".
	 */
	private String title = "Tube Videos Downloader";
	/**
	 * Fallback extension that openDownload uses when wait is true and the URL shows no known media
	 * extension.
	 */
	private String fileExt = ".mp4";

	/**
	 * Held from onCreateOptionsMenu so that later page events can refresh back/forward visibility;
	 * null until the options menu exists.
	 */
	private Menu menu;
	private TabActivity activity;

	/**
	 * Only the most recently started size lookup is held here, and onDestroy cancels it if it is
	 * still running.
	 */
	private GetSizeTask task;

	/**
	 * Static, so it is shared by every instance; set once the rate dialog is requested and cleared
	 * in onCreateView, so the dialog is requested at most once per created view.
	 */
	private static boolean rate = false;

	/**
	 * Returns true only when neither the panel nor the WebView history used the key, which leaves
	 * the activity to do its default back action. An expanded panel is collapsed first. Otherwise
	 * one history step is taken, and with all videos allowed every fifth step gives a one-in-four
	 * chance (nextInt(4) == 0) of the rate dialog, but only when no ad is due.
	 */
	@Override
	public boolean onBackPressed() {
		boolean back = false;
		if (mLayout != null
				&& mLayout.getPanelState() == CustomSlidingUpPanelLayout.PanelState.EXPANDED) {
			mLayout.setPanelState(CustomSlidingUpPanelLayout.PanelState.COLLAPSED);
		} else if (webView != null && webView.canGoBack()) {
			webView.goBack();
			if (isAllVideoAllowed) {
				count++;
				if (count >= 5) {
					count = 0;
					if (!AppFactory.getInstance().shouldShowAd()) {
						if (new Random().nextInt(4) == 0) {
							showRateDialogAlert();
						}
					}
				}
			}
		} else {
			back = true;
		}

		return back;
	}

	/**
	 * The flag is set before the cast and call, so a failing cast or call still counts as shown;
	 * any exception is ignored.
	 */
	public void showRateDialogAlert() {
		if (!rate) {
			try {
				rate = true;
				((TabActivity) getActivity()).showRateDialog();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * cancel(true) stops a pending size lookup from running on after the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Builds a new fragment on every call; no instance is shared.
	 */
	public static WebBroswerFragment getInstance() {
		return new WebBroswerFragment();
	}

	/**
	 * The order matters: activity and mContext must be set before initViews, and the WebView must
	 * be found before initWebSetting and the menu refresh. The first page comes from the launching
	 * intent when its data is an http or https Uri; otherwise the Google start page is loaded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_webbrowser,
				container, false);
		if (activity == null) {
			activity = (TabActivity) getActivity();
		}
		// Clears the static flag so each new view may request the rate dialog once.
		rate = false;
		if(TbeApplication.isFb){
			errorPage = "file:///android_asset/no_youtube1.html";
		}
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		initViews(rootView);
		utils = new IntentFilterMatcher(activity, this);

		initWebSetting();

		// When the options menu was created before this view, the back/forward items and the
		// address text are synced now.
		if (menu != null) {
			invalidateMenu(menu);
		}

		if (activity.getIntent() != null
				&& isWebUri(activity.getIntent().getData())) {
			webView.loadUrl(activity.getIntent().getData().toString());
		} else {
			webView.loadUrl("http://www.google.com");
		}

		return rootView;
	}

	private static boolean isWebUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Finds the views and wires the list, the download button and the panel. Both icons are
	 * bounded to a 24-unit square converted to pixels, and mIcon starts as the refresh icon.
	 */
	private void initViews(View v) {
		mDeleteIcon = getResources().getDrawable(
				R.drawable.abc_ic_clear_mtrl_alpha);
		mDeleteIcon.setBounds(0, 0,
				WebUtils.convertToDensityPixels(mContext, 24),
				WebUtils.convertToDensityPixels(mContext, 24));
		mRefreshIcon = getResources().getDrawable(R.drawable.ic_menu_refresh);
		mRefreshIcon.setBounds(0, 0,
				WebUtils.convertToDensityPixels(mContext, 24),
				WebUtils.convertToDensityPixels(mContext, 24));

		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);

		webView = (WebView) v.findViewById(R.id.webview);

		mProgressBar = (ProgressBar) v.findViewById(R.id.activity_bar);
		mProgressBar.setVisibility(View.GONE);

		doListView = (ListView) v.findViewById(R.id.downloadableList);
		// The adapter is filled by updateDownloadableList from the shared history map; a tap on a
		// row reopens the save dialog for that link.
		mDownloadableAdapter = new HistoryAdapter(this);
		doListView.setAdapter(mDownloadableAdapter);
		doListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HistoryItem item = mDownloadableAdapter.getItem(position);
				showDownloadAlert(item._name, item._url, item._ext);
			}
		});

		// The download button goes through onDownload, which chooses between a video id and the
		// page script.
		v.findViewById(R.id.download).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDownload();
					}
				});

		mLayout = (CustomSlidingUpPanelLayout) v
				.findViewById(R.id.sliding_layout);

		textVideoFound = (TextView) v.findViewById(R.id.textVideoFound);
		textVideoCount = (TextView) v.findViewById(R.id.textVideoCount);
		btnClearAll = (Button) v.findViewById(R.id.clearAll);
		imgArrow = (ImageView) v.findViewById(R.id.imgArrow);

		mLayout.setPanelSlideListener(new CustomSlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {

			}

			@Override
			public void onPanelExpanded(View panel) {
				imgArrow.setImageResource(R.drawable.btn_down);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				imgArrow.setImageResource(R.drawable.btn_up);
			}

			@Override
			public void onPanelAnchored(View panel) {

			}

			@Override
			public void onPanelHidden(View panel) {

			}
		});

		// Clears the shared map for every user of it, then refreshes the list, which also expands
		// the panel.
		btnClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TbeApplication.historyList.clear();
				updateDownloadableList();
			}
		});

		mIcon = mRefreshIcon;
	}

	/**
	 * A page still loading (progress below 100) is stopped before the new URL starts; nothing
	 * happens before the view exists.
	 */
	public void loadUrl(String url) {
		if (webView != null) {
			if (webView.getProgress() < 100) {
				webView.stopLoading();
			}
			webView.loadUrl(url);
		}
	}

	/**
	 * The video id is taken from the current URL and then from the original URL, and only an id of
	 * exactly 11 characters is used. Failing both, download() injects the page script instead. Any
	 * exception, such as one from a missing WebView, is ignored.
	 */
	private void onDownload() {
		try {
			String url = webView.getUrl();
			String vId = TabActivity.getVideoId(url);
			if (vId != null && vId.length() == 11) {
				download(vId);
			} else {
				vId = TabActivity.getVideoId(webView.getOriginalUrl());
				if (vId != null && vId.length() == 11) {
					download(vId);
				} else {
					download();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ids are ignored unless all videos are allowed and the activity is known.
	 */
	private void download(String vId) {
		if (isAllVideoAllowed && activity != null) {
			activity.downloadId(vId);
		}
	}

	/**
	 * The enable flag is read once per fragment creation, so a later change to
	 * TbeApplication.enable is seen only by a new fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isAllVideoAllowed = TbeApplication.enable;
	}

	/**
	 * The menu is cleared before inflating so that items left by another fragment do not stay. The
	 * search field's width is the screen width in pixels minus the pixel value that
	 * convertToDensityPixels gives for 58.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.browser_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_websearch);
		if (searchItem != null) {
			View actionView = MenuItemCompat.getActionView(searchItem);
			mSearch = (EditText) actionView.findViewById(R.id.search);

			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			actionView.getLayoutParams().width = (metrics.widthPixels - WebUtils
					.convertToDensityPixels(mContext, 58));

			imgCross = (ImageView) actionView.findViewById(R.id.searchClear);

			mSearch.setHintTextColor(Color.parseColor("#eaebeb"));
			// initTopBar needs mSearch and imgCross, so it must follow their lookups.
			initTopBar();
			this.menu = menu;

			if (menu != null) {
				invalidateMenu(menu);
			}
		}
	}

	/**
	 * Wires the address field: the key listener and the editor-action listener both submit the
	 * text, and the focus listener switches between editing and showing the page URL.
	 */
	private void initTopBar() {
		if (mSearch != null) {
			changeDrawableState(BitmapFactory.decodeResource(getResources(),
					R.drawable.abc_ic_search_api_mtrl_alpha));
			mSearch.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					switch (keyCode) {
					// Enter hides the keyboard, runs the search and moves focus back to the
					// WebView, which makes the focus listener restore the URL and the icon.
					case KeyEvent.KEYCODE_ENTER:
						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								mSearch.getWindowToken(), 0);

						search(mSearch.getText().toString());
						if (webView != null) {
							webView.requestFocus();
						}

						handled = true;
						break;
					}
					return handled;
				}
			});
			// Losing focus shows the icon that matches the load state and puts back the current
			// URL, so unsubmitted edits are discarded; gaining focus shows the clear icon.
			mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus && webView != null) {
						if (webView != null) {
							if (webView.getProgress() < 100) {
								setIsLoading();
							} else {
								setIsFinishedLoading();
							}
						}
						updateUrl(webView.getUrl());
					} else if (hasFocus) {
						mIcon = mDeleteIcon;
						imgCross.setImageDrawable(mDeleteIcon);
					}
				}
			});

			// Any of these IME actions, or an Enter key-down, submits the text; other actions
			// return false so that default handling goes on.
			mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if ((actionId == EditorInfo.IME_ACTION_GO)
							|| (actionId == EditorInfo.IME_ACTION_DONE)
							|| (actionId == EditorInfo.IME_ACTION_SEARCH)
							|| (actionId == EditorInfo.IME_ACTION_SEND)
							|| (actionId == EditorInfo.IME_ACTION_NEXT)
							|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								mSearch.getWindowToken(), 0);

						search(mSearch.getText().toString());
						if (webView != null) {
							webView.requestFocus();
						}
						handled = true;
					}
					return handled;
				}
			});
			// One image serves two roles: while the field has focus it clears the text, otherwise
			// it stops or reloads, matching the icon set by setIsLoading and setIsFinishedLoading.
			imgCross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSearch.hasFocus()) {
						mSearch.setText("");
					} else {
						refreshOrStop();
					}
				}
			});
		}
	}

	/**
	 * Progress below 100 is taken as still loading, so the same button either stops the load or
	 * reloads the finished page.
	 */
	public void refreshOrStop() {
		if (webView != null) {
			if (webView.getProgress() < 100) {
				webView.stopLoading();
			} else {
				webView.reload();
			}
		}
	}

	public void updateUrl(String url) {
		if (url != null) {
			url = url.replaceFirst("http://", "");
			if (url.startsWith("file://")) {
				url = "";
			}
			if (mSearch != null) {
				mSearch.setText(url);
			}
		}
	}

	/**
	 * Skipped while the field has focus, so the clear icon stays during editing.
	 */
	protected void setIsLoading() {
		if (mSearch != null && !mSearch.hasFocus()) {
			mIcon = mDeleteIcon;
			changeDrawableState();
		}
	}

	protected void setIsFinishedLoading() {
		if (mSearch != null && !mSearch.hasFocus()) {
			mIcon = mRefreshIcon;
			changeDrawableState();
		}
	}

	/**
	 * Both navigation helpers do nothing when there is no history in that direction.
	 */
	public void navigareBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
	}

	public void navigareForward() {
		if (webView != null && webView.canGoForward()) {
			webView.goForward();
		}
	}

	public void changeDrawableState(Bitmap btmp) {

	}

	/**
	 * Applies the icon chosen by setIsLoading, setIsFinishedLoading or the focus listener.
	 */
	public void changeDrawableState() {
		if (imgCross != null) {
			imgCross.setImageDrawable(mIcon);
		}
	}

	/**
	 * Back and forward are reported as handled even when the WebView has nowhere to go.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_back:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			return true;
		case R.id.action_forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			return true;
		case R.id.action_find:
			findInPage();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Searches the page for the text typed into a dialog; Jelly Bean and later use the
	 * asynchronous findAllAsync, older versions use findAll.
	 */
	protected void findInPage() {
		AlertDialog.Builder finder = new AlertDialog.Builder(new ContextThemeWrapper(
				activity, R.style.Theme_AppCompat));
		finder.setTitle(getResources().getString(R.string.action_find));
		final EditText getHome = new EditText(activity);
		getHome.setHint("Search");
		finder.setView(getHome);
		finder.setPositiveButton("Search",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = getHome.getText().toString();
						if (webView != null) {
							if (API >= Build.VERSION_CODES.JELLY_BEAN) {
								webView.findAllAsync(text);
							} else {
								webView.findAll(text);
							}
						}
					}
				});
		finder.show();
	}

	public void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	private void search(String query) {
		hideKeyboard(mSearch);
		if (!query.equals("")) {
			final String SEARCH = "https://www.google.com/search?oe=UTF-8&q=";
			String s = query.trim();
			webView.stopLoading();

			if (s.startsWith("www.")) {
				s = "http://" + s;
			} else if (s.startsWith("ftp.")) {
				s = "ftp://" + s;
			}

			boolean isIPAddress = (TextUtils
					.isDigitsOnly(s.replace(".", "")))
					&& (s.replace(".", "").length() >= 4)
					&& (s.contains("."));

			boolean validURL = ((s.startsWith("http://"))
					|| (s.startsWith("https://")) || (s.startsWith("ftp://"))
					|| isIPAddress);
			boolean hasSpace = s.contains(" ");
			boolean isAddress = s.contains(".");
			boolean isSearch = ((hasSpace) || (!isAddress));

			boolean aboutScheme = s.contains("about:");

			if (isIPAddress && ((!s.startsWith("http://"))
					|| (!s.startsWith("https://")))) {
				s = "http://" + s;
			}

			// Text with a space or without a dot is searched, while text containing "about:" is
			// never searched.
			if ((!isAddress) || (hasSpace)) {
				isSearch = true;
			}

			if ((aboutScheme)) {
				isSearch = false;
			}

			// UTF-8 is always supported by Java, so the catch is not reached in practice;
			// URLEncoder turns spaces into "+".
			if ((isSearch)) {
				try {
					s = URLEncoder.encode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				webView.loadUrl(SEARCH + s);
			} else if (!validURL) {
				webView.loadUrl("http://" + s);
			} else {
				webView.loadUrl(s);
			}

		}
	}

	/**
	 * Sets up drawing, the chrome and web clients, the WebView settings and the JavaScript bridge,
	 * which pages reach under the name MyJavascriptInterface.
	 */
	private void initWebSetting() {

		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);

		webView.setAnimationCacheEnabled(false);
		webView.setDrawingCacheEnabled(true);
		webView.setBackgroundColor(getResources().getColor(
				android.R.color.white));

		// setBackground exists only from API 16, which is the first level above
		// ICE_CREAM_SANDWICH_MR1; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.setBackground(null);
			webView.getRootView().setBackground(null);
		} else {
			webView.getRootView().setBackgroundDrawable(null);
		}
		webView.setWillNotCacheDrawing(false);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setSaveEnabled(true);

		webView.setWebChromeClient(new CustomWebChrome(this));

		webView.setWebViewClient(new CustomWebClient(this));

		initializeSettings(webView.getSettings(), mContext);

		// Links from the bridge are passed on only when they start with "http" and are not already
		// in the map; openDownload(false, ...) then keeps only known media extensions and checks
		// the size in the background.
		webView.addJavascriptInterface(new MyJavascriptInterface(
				new IDownloadLink() {

					@Override
					public void onLinkDetected(String url) {
						if (url != null
								&& url.startsWith("http")
								&& !TbeApplication.historyList.containsKey(url)) {
							openDownload(false, Uri.parse(url));
						}
					}
				}), "MyJavascriptInterface");
	}

	/**
	 * pauseTimers and resumeTimers act on every WebView in the process, not just this one.
	 */
	@Override
	public void onPauseWeb() {
		if (webView != null) {
			webView.pauseTimers();
		}
	}

	@Override
	public void onResumeWeb() {
		if (webView != null) {
			webView.resumeTimers();
		}
		if (imgCross != null) {
			imgCross.setImageDrawable(mIcon);
		}
	}

	/**
	 * Version gates use API from IConstants. The app cache size applies below 18, smooth
	 * transitions from 11 to 16, and the user-gesture rule above 16. File URLs lose cross-origin
	 * access above 16.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void initializeSettings(WebSettings settings, Context context) {
		if (API < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setAppCacheMaxSize(Long.MAX_VALUE);
		}

		if (API < Build.VERSION_CODES.JELLY_BEAN_MR1 && API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setEnableSmoothTransition(true);
		}

		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setMediaPlaybackRequiresUserGesture(true);
		}

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		if (API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
			settings.setAllowContentAccess(true);
		}

		settings.setDefaultTextEncodingName("utf-8");

		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
	}

	@Override
	public void titleReceived(String title) {
		this.title = title;
	}

	@Override
	public void iconReceived(Bitmap icon) {
		changeDrawableState(icon);
	}

	/**
	 * The bar animates up to a higher value. A lower value means a new page has started, so the
	 * bar animates from 0: at 80, a new report of 10 animates 0 to 10. An equal value is not
	 * animated.
	 */
	@Override
	public void onProgressChanged(int progress) {

		if (progress > mProgressBar.getProgress()) {
			ObjectAnimator animator = ObjectAnimator.ofInt(mProgressBar,
					"progress", progress);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		} else if (progress < mProgressBar.getProgress()) {
			ObjectAnimator animator = ObjectAnimator.ofInt(mProgressBar,
					"progress", 0, progress);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		}

		// At 100 the bar is hidden 200 ms later, matching the animation length, and the icon
		// becomes refresh; below 100 it stays visible and shows the stop icon.
		if (progress >= 100) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.INVISIBLE);
					setIsFinishedLoading();
				}
			}, 200);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			setIsLoading();
		}
	}

	/**
	 * Shows back and forward only when the WebView can move that way and refreshes the address
	 * text; a missing item or WebView throws, and the exception is printed and ignored.
	 */
	private void invalidateMenu(Menu menu) {
		try {
			MenuItem forward = menu.findItem(R.id.action_forward);
			forward.setVisible(webView.canGoForward());
			MenuItem back = menu.findItem(R.id.action_back);
			back.setVisible(webView.canGoBack());
			if (mSearch != null) {
				updateUrl(webView.getUrl());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * checkYoutube must run before download() so that the script injection sees the fresh
	 * isYoututbe.
	 */
	@Override
	public void onPageFinished(String url) {
		checkYoutube(url);
		download();
		if (menu != null) {
			invalidateMenu(menu);
		}
	}

	/**
	 * Pages with a file: scheme, such as the error page, show an empty address field.
	 */
	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		if (mSearch != null) {
			changeDrawableState(favicon);
			if (url.startsWith("file:")) {
				mSearch.setText("");
			} else {
				mSearch.setText(url);
			}
		}
	}

	/**
	 * With blocking on, "m.youtube.com" contains "youtube." and gives true. With blocking off, the
	 * result is always false.
	 */
	private boolean checkYoutube(String url) {
		isYoututbe = false;
		if (!isAllVideoAllowed && url != null) {
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getHost() != null
					&& (uri.getHost().contains("youtube."))) {
				isYoututbe = true;
				return true;
			}
		}

		return isYoututbe;
	}

	/**
	 * The terms page is exempt. A blocked host loads errorPage into the given view, the field
	 * shows "Error", and true is returned so that the caller stops.
	 */
	private boolean checkNloadProhibitted(String url, WebView view) {
		boolean ret = false;
		if (!isAllVideoAllowed) {
			if (url.equals("https://www.youtube.com/static?template=terms")) {
				return ret;
			}
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getHost() != null
					&& (uri.getHost().contains("youtube."))) {
				view.loadUrl(errorPage);
				mSearch.setText("Error");
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returning true keeps the WebView from loading the URL. openDownload(false, ...) returns true
	 * only for a link already in the map or one URLUtil rejects. A new media link starts its size
	 * lookup and still loads here. Other non-http schemes go to the intent matcher, which decides
	 * whether they are handled.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = true;
		// "showmessage:" links open the like action or a support email; "mailto:" links open an
		// external app, and a failure is printed.
		if (url.startsWith("showmessage:")) {
			contactDeveloper();
		} else if (url.startsWith("mailto:")) {
			try {

				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setData(Uri.parse(url));
				startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The error page and the terms page must load normally, or blocking would also stop
			// its own error page.
			if (!isAllVideoAllowed) {
				if (url.equals(errorPage)) {
					return false;
				}

				if (url.equals("https://www.youtube.com/static?template=terms")) {
					return false;
				}

				if (checkNloadProhibitted(url, view)) {
					return handled;
				}
			}

			if (!openDownload(false, Uri.parse(url))) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					if (utils != null) {
						handled = utils.startActivityForUrl(url);
					} else {
						handled = false;
					}
				} else {
					handled = false;
				}
			}
		}
		return handled;

	}

	/**
	 * With isYoututbe false, the script runs while the progress bar is still visible or when the
	 * current URL is not a blocked YouTube host; the checkYoutube call here also refreshes
	 * isYoututbe.
	 */
	public void download() {
		if (!isYoututbe) {
			if (webView == null || mProgressBar == null
					|| mProgressBar.getVisibility() == View.VISIBLE
					|| !checkYoutube(webView.getUrl())) {
				// run the app's page script in the current page
				webView.loadUrl(TbeApplication.script);
			}
		}
	}

	/**
	 * Under isFb the like action runs; otherwise an email chooser opens with a fixed subject, and
	 * any failure is ignored.
	 */
	private void contactDeveloper() {
		if(TbeApplication.isFb){
			AppFactory.getInstance().onLike();
		}else{
			try {
				Intent in = new Intent(Intent.ACTION_SEND);
				in.setType("message/rfc822");
				in.putExtra(Intent.EXTRA_SUBJECT,
						"Issue:Problem on using Tube Videos Downloader");
				in.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@developer.example" });
				startActivity(Intent.createChooser(in, "Send mail..."));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies a snapshot of the map values into the adapter, then updates the views on the UI
	 * thread so that callers on other threads can use it.
	 */
	public void updateDownloadableList() {
		mDownloadableAdapter.setContents(new ArrayList<HistoryItem>(
				TbeApplication.historyList.values()));
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mDownloadableAdapter.notifyDataSetChanged();
				int items = TbeApplication.historyList.size();
				textVideoCount.setText("" + items);
				// The label is singular only when the count is not above 1: 0 and 1 give "Video
				// Found", 3 gives "Videos Found".
				textVideoFound.setText(items > 1 ? "Videos Found"
						: "Video Found");
				openDownlable();
			}
		});
	}

	private void openDownlable() {
		if (mLayout != null && mLayout.getPanelState() != CustomSlidingUpPanelLayout.PanelState.EXPANDED) {
			mLayout.setPanelState(CustomSlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}

	/**
	 * Synchronized so that concurrent size callbacks build one dialog at a time. Without a network
	 * only a toast is shown.
	 */
	@Override
	public synchronized void showDownloadAlert(final String filename,
			final String url, final String fileExt) {
		if (!NetworkHandler.isNetworkAvailable(activity)) {
			Toast.makeText(activity,
					"No Internet  Available\n Please check your Internet",
					Toast.LENGTH_LONG).show();
		} else {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			AlertDialog.Builder adb = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, R.style.Theme_AppCompat));
			View inputFilename = LayoutInflater.from(activity).inflate(
					R.layout.dialog_re_name, null);
			final EditText userFilename = (EditText) inputFilename.findViewById(R.id.input_filename);
			userFilename.setText(filename);
			adb.setView(inputFilename);
			adb.setTitle("Save As:");

			adb.setPositiveButton("Download", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					STextItem item = new STextItem();

					// An empty name falls back to "VID_" plus the current time in milliseconds.
					item.setFilename((userFilename.getText() != null && userFilename.getText().length() != 0) ? userFilename.getText().toString() : "VID_" + System.currentTimeMillis());
					item.status = "QUEUED";
					item.setDuration("");

					item.setYtId(url);
					item.setExt(fileExt);
					activity.download(item);
					// After queuing, the link leaves the shared map so that it can be detected
					// again; "Later" leaves it in the list.
					TbeApplication.historyList.remove(url);
					updateDownloadableList();

				}
			});

			adb.setNeutralButton("Preview", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					openVideoIntent(url);
				}
			});
			adb.setNegativeButton("Later", null);
			if (activity != null) {
				CommonUtils.secureShowDialog(activity, adb);
			}
		}
	}

	public void openVideoIntent(String videolink) {
		if (videolink != null) {

			Intent openIntent = new Intent(Intent.ACTION_VIEW);
			openIntent.setDataAndType(Uri.parse(videolink), "video/*");

			try {
				startActivity(Intent.createChooser(openIntent,
						"Preview with..."));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the label to "Download video", tries to add the URI as a download, and loads it into
	 * the WebView whatever the result. The return value is always false.
	 */
	@Override
	public synchronized boolean openDownload(Uri URI, boolean wait) {
		if (URI != null) {
			title = "Download video";
			if (activity == null) {
				activity = TbeApplication.getTabActivity();
			}
			if (!openDownload(wait, URI)) {
			}
			String url = URI.toString();
			if (url != null) {
				loadUrl(url);

			}
			return false;
		}
		return false;
	}

	/**
	 * Adds a URL to the download list when it has a known media extension, or any URL when wait is
	 * true. Returns true for a duplicate or for a URL that URLUtil rejects, and wait for a new
	 * entry. URLs shorter than 10 characters are refused.
	 */
	public synchronized boolean openDownload(boolean wait, Uri URI) {
		if (URI != null) {
			String url = URI.toString();
			if (url == null || url.length() < 10) {
				return false;
			}

			// Each pattern must match the whole string and is case-sensitive: "a.MP4" is not
			// found, and only .vob has an upper-case variant. "a.m3u8?x=1" fails the .m3u pattern
			// because "8" may not follow it, so it reaches .m3u8.
			String fileExt = null;
			// The extension ends the path or a value, as in a.mp4, a.mp4?t=1 or f=a.mp4&t=1.
			if (URI.toString().matches(".*\\.3gp([?#&].*)?")) {
				fileExt = ".3gp";
			} else if (URI.toString().matches(".*\\.mp4([?#&].*)?")) {
				fileExt = ".mp4";
			} else if (URI.toString().matches(".*\\.avi([?#&].*)?")) {
				fileExt = ".avi";
			} else if (URI.toString().matches(".*\\.mp3([?#&].*)?")) {
				fileExt = ".mp3";
			} else if (URI.toString().matches(".*\\.wmv([?#&].*)?")) {
				fileExt = ".wmv";
			} else if (URI.toString().matches(".*\\.wma([?#&].*)?")) {
				fileExt = ".wma";
			} else if (URI.toString().matches(".*\\.mpg([?#&].*)?")) {
				fileExt = ".mpg";
			} else if (URI.toString().matches(".*\\.flv([?#&].*)?")) {
				fileExt = ".flv";
			} else if (URI.toString().matches(".*\\.mkv([?#&].*)?")) {
				fileExt = ".mkv";
			} else if (URI.toString().matches(".*\\.swf([?#&].*)?")) {
				fileExt = ".swf";
			} else if (URI.toString().matches(".*\\.f4v([?#&].*)?")) {
				fileExt = ".f4v";
			} else if (URI.toString().matches(".*\\.m2ts([?#&].*)?")) {
				fileExt = ".m2ts";
			} else if (URI.toString().matches(".*\\.m3u([?#&].*)?")) {
				fileExt = ".m3u";
			} else if (URI.toString().matches(".*\\.m3u8([?#&].*)?")) {
				fileExt = ".m3u8";
			} else if (URI.toString().matches(".*\\.m4v([?#&].*)?")) {
				fileExt = ".m4v";
			} else if (URI.toString().matches(".*\\.mpeg([?#&].*)?")) {
				fileExt = ".mpeg";
			} else if (URI.toString().matches(".*\\.mts([?#&].*)?")) {
				fileExt = ".mts";
			} else if (URI.toString().matches(".*\\.ogg([?#&].*)?")) {
				fileExt = ".ogg";
			} else if (URI.toString().matches(".*\\.ogm([?#&].*)?")) {
				fileExt = ".ogm";
			} else if (URI.toString().matches(".*\\.rmvb([?#&].*)?")) {
				fileExt = ".rmvb";
			} else if (URI.toString().matches(".*\\.vob([?#&].*)?")) {
				fileExt = ".vob";
			} else if (URI.toString().matches(".*\\.VOB([?#&].*)?")) {
				fileExt = ".VOB";
			} else if (URI.toString().matches(".*\\.webm([?#&].*)?")) {
				fileExt = ".webm";
			} else if (wait && fileExt == null) {
				fileExt = this.fileExt;
			} else if (!wait || fileExt != null) {
				return false;
			}

			// A duplicate counts as handled, but no second entry or lookup is made.
			if (TbeApplication.historyList.containsKey(url)) {
				return true;
			}

			// Null comes back only when URLUtil rejects the URL.
			final String[] fileName = getFileNameFromURL(url, fileExt);
			if (fileName == null) {
				return true;
			}

			final HistoryItem item = new HistoryItem(title, fileName[0], url,
					fileName[1], System.currentTimeMillis());

			// The entry is stored before its size is known, so duplicate checks already see it
			// while the lookup runs.
			TbeApplication.historyList.put(item._url, item);

			if (wait) {
				updateDownloadableList();
				showDownloadAlert(item._name, item._url, item._ext);
			} else {

				// A size of null or "-1" removes the entry; any other size refreshes the list and
				// opens the save dialog.
				GetSizeTask task = new GetSizeTask(item,
						new GetSizeTask.onSizeTask() {

							@Override
							public void onSize(HistoryItem item2) {
								if (item2._size == null
										|| item2._size.equals("-1")) {
									TbeApplication.historyList.remove(item._url);
								} else {
									WebBroswerFragment.this.updateDownloadableList();
									WebBroswerFragment.this.showDownloadAlert(
											item2._name, item2._url, item2._ext);
								}

							}
						});
				Toast.makeText(activity, "Please wait..", Toast.LENGTH_SHORT)
						.show();
				this.task = task;
				// From Honeycomb on, execute runs tasks one after another, while the thread pool
				// lets several size lookups run at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				} else {
					task.execute(url);
				}
			}
			return wait;
		}

		return false;
	}

	/**
	 * Returns {name, extension} from the file name guessed by URLUtil, or null for an invalid URL.
	 */
	public String[] getFileNameFromURL(final String url, String ext) {
		String[] fileName = null;
		if (URLUtil.isValidUrl(url)) {
			String fileNameWithExtension = URLUtil.guessFileName(url, null,
					null);
			if (fileNameWithExtension != null
					&& !fileNameWithExtension.isEmpty()) {
				// Split before the last dot, as in "a.b.mp4" to "a.b" and ".mp4"; the name is kept
				// where its extension is the one found in the link.
				String[] parts = fileNameWithExtension.split("(?=\\.[^.]*$)");
				if (parts != null & parts.length > 1 && parts[1].equals(ext)) {
					fileName = parts;
				}
			}
			// A guessed name with no dot, or one whose extension differs from ext, is replaced by
			// "Video_" plus the current time in milliseconds, with ext kept.
			if (fileName == null) {
				fileName = new String[] { "Video_" + System.currentTimeMillis(),
						ext };
			}
		}
		return fileName;
	}
}
