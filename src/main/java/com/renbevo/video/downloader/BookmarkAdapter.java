/*
 * Binds a shared list of download items to list rows, one row per STextItem, showing name, size,
 * duration, path or remaining time and speed, a coloured status, a progress bar and a thumbnail.
 * The list passed in is held by reference, so once the owner changes it and calls
 * notifyDataSetChanged, getCount and getItem report the new contents. A click anywhere on a row
 * goes back to the fragment's onClickItem, anchored at the row's "more" icon. Thumbnails come from
 * Picasso when the item has a position (pos above -1), either from a cached file or a remote URL,
 * and otherwise from the fragment's imageLoader.
 */
package com.renbevo.video.downloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renbevo.video.downloader.commons.CommonUtils;
import com.renbevo.video.downloader.commons.IConstants;
import com.renbevo.video.downloader.commons.STextItem;
import com.renbevo.video.downloader.imageloader.ImageLoaderUtils;

import java.io.File;
import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<STextItem> implements IConstants {

	/**
	 * View lookups done once per inflated row and stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class WebItemHolder {
		public TextView duration;
		public TextView filename;
		public TextView size;
		public TextView speed;
		public TextView path;
		public TextView status;

		public ProgressBar pb;
		public ImageView thumb;
		public ImageView more;
	}

	private Activity context;
	private List<STextItem> itemsList;
	private LayoutInflater inflater;
	private BookmarkedFragment fragment;
	/**
	 * Status colours; each bind parses the matching string with Color.parseColor.
	 */
	private final String BLUE = "#3674F2";
	private final String RED = "#E50300";
	private final String GREEN = "#00AD21";
	private final String YELLOW = "#F5D900";

	/**
	 * Thumbnails are resized to 180 / 1.44 on each side, which the int cast truncates to 125
	 * pixels.
	 */
	private float reduceFactor = 1.44f;

	/**
	 * The list is kept as given and never copied, so the fragment and this adapter see the same
	 * items.
	 */
	public BookmarkAdapter(List<STextItem> result, BookmarkedFragment fragment) {
		super(fragment.getActivity(), R.layout.row_list_bookmark_item_idm, result);
		this.context = fragment.getActivity();
		this.fragment = fragment;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemsList = result;
	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public STextItem getItem(int position) {
		return itemsList.get(position);
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Row ids are each item's hashCode, and hasStableIds tells the ListView it may rely on them
	 * across refreshes.
	 */
	public long getItemId(int position) {
		return itemsList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		View view = itemView;

		WebItemHolder holder = new WebItemHolder();

		// A new row is inflated and its views looked up only when there is no recycled view.
		// Otherwise the holder stored in the recycled view's tag is reused.
		if (itemView == null) {
			view = inflater.inflate(R.layout.item_save_list_row, parent, false);
			holder.filename = (TextView) view.findViewById(R.id.row_filename);
			holder.size = (TextView) view.findViewById(R.id.row_size);
			holder.path = (TextView) view.findViewById(R.id.row_path);
			holder.status = (TextView) view.findViewById(R.id.row_status);
			holder.speed = (TextView) view.findViewById(R.id.row_speed);
			holder.duration = (TextView) view.findViewById(R.id.row_duration);
			holder.pb = (ProgressBar) view.findViewById(R.id.row_pb);
			holder.more = (ImageView) view.findViewById(R.id.row_more);
			holder.thumb = (ImageView) view.findViewById(R.id.thumb);

			view.setTag(holder);
		} else {
			holder = (WebItemHolder) view.getTag();
		}

		final STextItem item = itemsList.get(position);
		holder.filename.setText(item.getFilename());
		holder.size.setText(item.getSize());
		holder.duration.setText(item.getDuration());

		// Any speed below 1 counts as idle: the row shows the save path and an empty speed.
		if (item.getSpeed() < 1) {
			holder.path.setText(item.getPath());
			holder.speed.setText("");
		} else {
			try {
				// remainingTime is divided by 1000 before formatting, so it is held in
				// milliseconds. For example, 90000 becomes 90 seconds. If formatting throws, the
				// row shows the path instead.
				holder.path.setText(CommonUtils.secondsToTimer(item.remainingTime / 1000) + " left");
			} catch (Exception e) {
				holder.path.setText(item.getPath());
			}
			// The raw speed is scaled by 1024 * 9 before formatting. For example, a speed of 2
			// passes 18432 to MakeSizeHumanReadable.
			holder.speed.setText(CommonUtils.MakeSizeHumanReadable(item.getSpeed() * 1024 * 9, false) + "/s");
		}

		holder.status.setText(item.getStatus());

		// Status strings are matched against localized resources. Paused and queued share red with
		// failed, and any status not listed here leaves the colour as it already was on the view.
		if (item.getStatus().equals(context.getString(R.string.page_status_completed))) {

			holder.status.setTextColor(Color.parseColor(GREEN));

		} else if (item.getStatus().equals(context.getString(R.string.page_status_failed))) {

			holder.status.setTextColor(Color.parseColor(RED));

		} else if (item.getStatus().equals(context.getString(R.string.page_status_in_progress))) {

			holder.status.setTextColor(Color.parseColor(BLUE));

		} else if (item.getStatus().equals(context.getString(R.string.page_status_imported))) {

			holder.status.setTextColor(Color.parseColor(YELLOW));

		} else if (item.getStatus().equals(context.getString(R.string.page_status_paused)) || item.getStatus().equals(context.getString(R.string.page_status_queued))) {

			holder.status.setTextColor(Color.parseColor(RED));

		}

		// Progress 100 hides the bar, -1 makes it indeterminate, and any other value is cast to
		// int as a determinate percentage.
		if (item.getProgress() == 100) {
			holder.pb.setVisibility(View.GONE);

		} else if (item.getProgress() == -1) {
			holder.pb.setVisibility(View.VISIBLE);
			holder.pb.setIndeterminate(true);
		} else {
			holder.pb.setVisibility(View.VISIBLE);
			holder.pb.setIndeterminate(false);
			holder.pb.setProgress((int) item.getProgress());
		}
		// Copied to a final local so the click listener below can pass it as the popup anchor.
		final ImageView more = holder.more;
		// The whole row opens the options popup, anchored at the "more" icon
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.onClickItem(item, more);
			}
		});
		// Base thumbnail size before dividing by reduceFactor.
		int width = 180;
		int height = 180;

		// Items with a position look for a PNG named by their YtId in the app's private "thumbs"
		// directory, and fall back to a remote image when that file is absent.
		if (item.getPos() > -1) {
			File file = new File(getContext().getDir("thumbs", Context.MODE_PRIVATE), item.getYtId() + ".png");

			if (file.exists()) {

				Picasso.with(getContext()).load(file).placeholder(R.drawable.ic_thumb).error(R.drawable.ic_thumb).resize((int) (width / reduceFactor), (int) (height / reduceFactor)).centerCrop().into(holder.thumb);

			} else {
				// The remote address is the string ImageLoaderUtils.get returns, followed by the
				// item's YtId and "/mqdefault.jpg". The same placeholder and error drawable are
				// used as for the local file.
				Picasso.with(getContext()).load(ImageLoaderUtils.get("3B/FQsl8O104mZxAimXJd1FVy3EHPxDLYQp2aaS3teE=") + item.getYtId() + "/mqdefault.jpg").placeholder(R.drawable.ic_thumb).error(R.drawable.ic_thumb).resize((int) (width / reduceFactor), (int) (height / reduceFactor)).centerCrop().into(holder.thumb);
			}

		} else {

			// Other items show the app icon. Only completed ones load a preview from the local
			// path plus filename. A load still pending for the row's earlier item is cancelled.
			Picasso.with(getContext()).cancelRequest(holder.thumb);
			holder.thumb.setImageResource(R.drawable.icon);

			if (item.getStatus().equals(context.getString(R.string.page_status_completed))) {
				fragment.imageLoader.DisplayImage(item.getPath() + File.separator + item.getFilename(), holder.thumb);
			}

		}
		return view;
	}
}
