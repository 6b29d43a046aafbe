/*
 * Fills each grid cell with the title and duration of its MediaFile and hands the thumbnail URL to
 * a LargerMediaLoader owned by the adapter.
 */
package com.renbevo.video.downloader;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevo.video.downloader.commons.MediaFile;
import com.renbevo.video.downloader.imageloader.LargerMediaLoader;

import java.util.ArrayList;

/**
 * The search results grid: thumbnail, title and duration of each video.
 */
public class TabAdapter extends ArrayAdapter<MediaFile> {
	/**
	 * One loader per adapter, so its bitmap cache lives as long as the adapter.
	 */
	private final LargerMediaLoader imageLoader;

	public TabAdapter(ActionBarActivity activity, ArrayList<MediaFile> videos) {
		super(activity, R.layout.item_tab_grid, videos);
		imageLoader = new LargerMediaLoader(activity, R.drawable.ic_thumb);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled cell is reused as it is; a new cell is inflated only when none is passed in.
		if (view == null) {
			view = View.inflate(getContext(), R.layout.item_tab_grid, null);
		}
		MediaFile video = getItem(position);
		((TextView) view.findViewById(R.id.title)).setText(video.getName());
		((TextView) view.findViewById(R.id.row_duration)).setText(video.getDuration());
		// The loader shows the placeholder at once and swaps in the image later, but only if the
		// view still belongs to this URL.
		imageLoader.DisplayImage(video.getThumbUrl(), (ImageView) view.findViewById(R.id.thumb));
		return view;
	}
}
