/*
 * Stand-in for the MoPub ad SDK's MoPubAdAdapter (an ad service, not rebuilt here): it shows the
 * wrapped adapter's rows as they are and places no ads.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class MoPubAdAdapter extends BaseAdapter {
	private final Adapter adapter;

	public MoPubAdAdapter(Context context, Adapter adapter, MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public void registerAdRenderer(MoPubNativeAdRenderer renderer) {
	}

	/** No ad service here: loads nothing. */
	public void loadAds(String adUnitId) {
	}

	public void destroy() {
	}

	/** No ads are placed, so no row is one. */
	public boolean isAd(int position) {
		return false;
	}

	/** The wrapped adapter's position of a row; with no ads, the same. */
	public int getOriginalPosition(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position, convertView, parent);
	}
}
