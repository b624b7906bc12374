// Stand-in for the interstitial ad of the Google Mobile Ads SDK, under the names this code uses.
// No ad is ever fetched, so none is ever loaded and callers take their no-ad path.
package com.google.android.gms.ads;

import android.content.Context;

public class h {
	public h(Context context) {
	}

	/** Sets the ad unit id. */
	public void a(String adUnitId) {
	}

	/** Sets the listener told when an ad closes. */
	public void a(a_2 listener) {
	}

	/** Loads an ad: there is none to load. */
	public void a(c_2 request) {
	}

	/** Whether an ad is loaded: never. */
	public boolean a() {
		return false;
	}

	/** Shows the loaded ad: with none loaded there is nothing to show. */
	public void b() {
	}
}
