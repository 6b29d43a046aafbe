/*
 * Subclass of the library's SlidingUpPanelLayout that adds nothing; its constructors pass straight
 * through so the view can be built in code or inflated from XML, with or without a style.
 */
package com.renbevo.video.downloader.views;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/** The panel of spotted videos; PanelState and PanelSlideListener are the library's. */
public class CustomSlidingUpPanelLayout extends SlidingUpPanelLayout {

	public CustomSlidingUpPanelLayout(Context context) {
		super(context);
	}

	public CustomSlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
