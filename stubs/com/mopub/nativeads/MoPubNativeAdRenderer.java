/* Stand-in for the MoPub ad SDK's ad renderer (an ad service, not rebuilt here): renders nothing. */
package com.mopub.nativeads;

public class MoPubNativeAdRenderer {

	public MoPubNativeAdRenderer(ViewBinder viewBinder) {
	}
}
