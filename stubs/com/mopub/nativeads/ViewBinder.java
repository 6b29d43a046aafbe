/* Stand-in for the MoPub ad SDK's ViewBinder (an ad service, not rebuilt here): binds nothing. */
package com.mopub.nativeads;

public class ViewBinder {

	public static class Builder {

		public Builder(int layoutId) {
		}

		public Builder mainImageId(int id) {
			return this;
		}

		public Builder titleId(int id) {
			return this;
		}

		public Builder callToActionId(int id) {
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder();
		}
	}
}
