/*
 * Lists entries from the shared TbeApplication.historyList. Each row has a name, a title, a size
 * and a clear button. A null size starts a GetSizeTask for the entry's URL. The size "-1" shows
 * "Error" and makes the row ignore clicks, and any other size lets a click open the fragment's
 * download dialog. Clearing an entry removes it from the shared map by URL and asks the fragment
 * to refresh. setContents replaces the rows with a list sorted newest first.
 */
package com.renbevo.video.downloader;

import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.GetSizeTask;
import com.renbevo.video.downloader.commons.HistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	WebBroswerFragment mFragment;
	private LayoutInflater mInflater;
	private List<HistoryItem> mDownloadble;

	public HistoryAdapter(WebBroswerFragment fragment) {
		mFragment = fragment;
		// A copy of the map's values, kept in the map's iteration order until setContents sorts.
		mDownloadble = new ArrayList<>(TbeApplication.historyList.values());
		mInflater = mFragment.getActivity().getLayoutInflater();
	}

	@Override
	public int getCount() {
		if (mDownloadble != null) {
			// Caps the rows at 99. For example, 150 entries show only indices 0 to 98, which after
			// sorting are the 99 newest.
			return (mDownloadble.size() > 99) ? 99 : mDownloadble.size();
		} else {
			return 0;
		}
	}

	@Override
	public HistoryItem getItem(int i) {
		return mDownloadble.get(i);
	}

	@Override
	public long getItemId(int i) {
		// All rows report id 0.
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		View v;
		ViewHolder holder = null;
		if (view == null) {
			v = mInflater.inflate(R.layout.row_item_history_list, viewgroup, false);
			holder = new ViewHolder();
			holder.mTitle = (TextView) v.findViewById(R.id.title);
			holder.mImage = (ImageButton) v.findViewById(R.id.itemClear);
			holder.mSubTitle = (TextView) v.findViewById(R.id.subTitle);
			holder.mSize = (TextView) v.findViewById(R.id.tv_dl_size);
			v.setTag(holder);
		} else {
			v = view;
			holder = (ViewHolder) v.getTag();
		}

		final HistoryItem item = mDownloadble.get(i);
		holder.mTitle.setText(item._name);
		holder.mSubTitle.setText(item._title);
		holder.mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the entry from the shared map by its URL, then asks the fragment to
				// rebuild the list.
				TbeApplication.historyList.remove(item._url);
				mFragment.updateDownloadableList();
			}
		});
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing while the size is still unknown or has failed.
				if (item._size != null && !item._size.equals("-1")) {
					mFragment.showDownloadAlert(item._name, item._url, item._ext);
				}
			}
		});

		if (item._size != null) {
			if (item._size.equals("-1")) {
				holder.mSize.setText("Error");
			} else {
				holder.mSize.setText(item._size);
			}
		} else {
			holder.mSize.setText("--MB");

			try {
				GetSizeTask sizeTask = new GetSizeTask(item, this);
				// From Honeycomb on, plain execute runs tasks one after another, so the thread
				// pool lets several size lookups run at once. Every bind of a row whose size is
				// still null starts another lookup.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					sizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item._url);
				} else {
					sizeTask.execute(item._url);
				}
			} catch (Exception e) {
			}
		}
		return v;
	}

	private class ViewHolder {
		public TextView mTitle, mSubTitle, mSize;
		public ImageButton mImage;
	}

	/**
	 * Sorts the caller's list in place, newest first, then copies it into the adapter's own list.
	 */
	public void setContents(List<HistoryItem> downloadable) {
		if (mDownloadble != null) {
			mDownloadble.clear();
			Collections.sort(downloadable, new Sort());
			mDownloadble.addAll(downloadable);
		}
		try {
			this.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/** Newest entries first. */
	private class Sort implements Comparator<HistoryItem> {

		@Override
		public int compare(HistoryItem lhs, HistoryItem rhs) {
			// Larger _timeMillis sorts first. For example, lhs 2000 and rhs 1000 gives -1, so lhs
			// comes first.
			return rhs._timeMillis < lhs._timeMillis ? -1 : (rhs._timeMillis == lhs._timeMillis ? 0 : 1);
		}

	}
}
