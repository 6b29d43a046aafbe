/* Stand-in for the MoPub ad SDK's ad positioning (an ad service, not rebuilt here). */
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

	public static class MoPubServerPositioning {
	}

	public static MoPubServerPositioning serverPositioning() {
		return new MoPubServerPositioning();
	}
}
