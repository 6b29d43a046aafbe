/*
 * Converts dp to pixels, rounding to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
 */
package com.renbevo.video.downloader.web;

import android.content.Context;

public class WebUtils {

	public static int convertToDensityPixels(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
