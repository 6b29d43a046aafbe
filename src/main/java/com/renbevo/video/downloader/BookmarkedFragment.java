/*
 * Shows the download list and gives each entry a popup of actions that depend on its status. The
 * view is a BookmarkAdapter over the static BookmarkListFactory.itemsList, and the factory's
 * notifyAllData callback only needs to call notifyDataSetChanged, because the adapter already
 * holds that same list. The factory is paused and resumed along with the fragment's own
 * onPause/onResume, and it is also paused while a popup is showing. onCreateView must run before
 * any row is bound, because it creates the imageLoader that the adapter reads and it initialises
 * MenuClickHandler before the menu actions use its instance.
 */
package com.renbevo.video.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.renbevo.video.downloader.commons.BookmarkListFactory;
import com.renbevo.video.downloader.commons.CommonUtils;
import com.renbevo.video.downloader.commons.MenuClickHandler;
import com.renbevo.video.downloader.commons.STextItem;
import com.renbevo.video.downloader.imageloader.LargerMediaLoader;

import java.io.File;
import java.util.List;

public class BookmarkedFragment extends Fragment {

	private ListView list;
	private BookmarkAdapter adapter;
	private ActionBarActivity activity;
	/**
	 * Public so BookmarkAdapter can load previews for completed items. It is created in
	 * onCreateView and its cache is cleared on low memory.
	 */
	public LargerMediaLoader imageLoader;

	public static BookmarkedFragment getInstance() {
		return new BookmarkedFragment();
	}

	@Override
	public void onLowMemory() {
		imageLoader.clearCache();
		super.onLowMemory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu below is called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent whose text includes the app name and this package
	 * name. The share action provider in the options menu uses it.
	 */
	private Intent getShareIntent() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try This Awesome Video Downloader App ");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey Check out this awesome  " + getActivity().getString(R.string.app_name) + " app \nNow available on Google play store,You can also download it from \"https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + "\"");
		return sendIntent;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookmark, container, false);

		// The host activity is cached only the first time. Later calls to onCreateView reuse it
		// but still create a new imageLoader.
		if (activity == null) {
			activity = (ActionBarActivity) getActivity();
		}
		imageLoader = new LargerMediaLoader(activity, R.drawable.icon);

		activity.getSupportActionBar().setTitle("Downloads");
		list = (ListView) view.findViewById(R.id.list);

		MenuClickHandler.init(activity);

		// The static list is passed directly, so the factory's changes appear in the list once
		// notifyAllData fires.
		adapter = new BookmarkAdapter(BookmarkListFactory.itemsList, this);
		BookmarkListFactory.getInstance().setListener(new BookmarkListFactory.IListBuilderListener() {

			@Override
			public void notifyAllData(List<STextItem> itemsList) {
				adapter.notifyDataSetChanged();
			}

			@Override
			public void clear() {
			}
		});

		// The ListView shows the layout's android.R.id.empty view whenever the adapter count is 0.
		list.setEmptyView(view.findViewById(android.R.id.empty));
		list.setAdapter(adapter);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		BookmarkListFactory.getInstance().pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BookmarkListFactory.getInstance().resume();
	}

	/**
	 * Opens the action popup for one row, anchored at that row's "more" icon. When
	 * CommonUtils.isAnyAsyncInProgress is set, it only shows a toast and opens nothing.
	 */
	public void onClickItem(final STextItem currentItem, View anchor) {

		if (CommonUtils.isAnyAsyncInProgress) {
			Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
			return;
		}

		PopupMenu popupMenu = new PopupMenu(activity, anchor);

		popupMenu.inflate(R.menu.menu_options);

		// Status decides which actions are made visible. Paused gives resume and delete. Completed
		// gives play, remove and delete. In progress gives delete and pause. Moved and failed give
		// remove only.
		if (currentItem.getStatus().equals(activity.getString(R.string.page_status_paused))) {
			popupMenu.getMenu().findItem(R.id.action_resume).setVisible(true);
			popupMenu.getMenu().findItem(R.id.action_delete).setVisible(true);
		} else if (currentItem.getStatus().equals(activity.getString(R.string.page_status_completed))) {
			popupMenu.getMenu().findItem(R.id.action_play).setVisible(true);
			popupMenu.getMenu().findItem(R.id.action_remove).setVisible(true);
			popupMenu.getMenu().findItem(R.id.action_delete).setVisible(true);
		} else if (currentItem.getStatus().equals(activity.getString(R.string.page_status_in_progress))) {
			popupMenu.getMenu().findItem(R.id.action_delete).setVisible(true);
			popupMenu.getMenu().findItem(R.id.action_pause).setVisible(true);
		} else if (currentItem.getStatus().equals(activity.getString(R.string.page_status_moved))) {
			popupMenu.getMenu().findItem(R.id.action_remove).setVisible(true);
		} else if (currentItem.getStatus().equals(activity.getString(R.string.page_status_failed))) {
			popupMenu.getMenu().findItem(R.id.action_remove).setVisible(true);
		} else {
			// Any other status, such as queued or imported, opens no menu. Because this return
			// comes before the pause call below, the factory keeps running.
			return;
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				case R.id.action_play:

					// Plays the file named by the item's filename inside its path directory.
					File file = new File(currentItem.getPath(), currentItem.getFilename());
					MenuClickHandler.getInstance().openVideoIntent(file);
					break;

				case R.id.action_pause:
					MenuClickHandler.getInstance().pause(currentItem);
					break;

				case R.id.action_resume:
					MenuClickHandler.getInstance().resume(currentItem);
					break;
				case R.id.action_remove:
					MenuClickHandler.getInstance().removeFromDownloads(currentItem);
					break;
				case R.id.action_delete:
					MenuClickHandler.getInstance().delete(currentItem);
					break;

				case R.id.action_redownload:
					// Items without a position (pos -1) go through the download dialog with their
					// filename, id and audio extension. Others are downloaded again by id. Both
					// calls need the host activity to be a TabActivity.
					if (currentItem.getPos() == -1) {
						((TabActivity) activity).showDownloadAlert(currentItem.getFilename(), currentItem.getYtId(), currentItem.getAudioExt());
					} else {
						((TabActivity) activity).downloadId(currentItem.getYtId());
					}
					break;

				case R.id.action_rename:
					MenuClickHandler.getInstance().rename(currentItem);
					break;
				case R.id.action_send:
					MenuClickHandler.getInstance().send(currentItem);
					break;
				case R.id.action_detail:
					MenuClickHandler.getInstance().showDetails(currentItem);
					break;
				default:
					break;

				}

				// Returning false reports the click as not consumed.
				return false;
			}
		});

		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

			@Override
			public void onDismiss(PopupMenu menu) {
				// Resumes the factory paused just before show, so each popup's pause is matched
				// when it closes.
				BookmarkListFactory.getInstance().resume();
			}
		});
		BookmarkListFactory.getInstance().pause();
		popupMenu.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears the menu first so only bookmark_menu's items remain for this fragment.
		menu.clear();
		inflater.inflate(R.menu.bookmark_menu, menu);

		MenuItem item = menu.findItem(R.id.action_share_app);
		if (item != null) {
			// The share item's provider gets the app-share intent once, when the menu is built. If
			// the item or its provider is missing, the step is skipped.
			ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
			if (mShareActionProvider != null) {
				mShareActionProvider.setShareIntent(getShareIntent());
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

}
