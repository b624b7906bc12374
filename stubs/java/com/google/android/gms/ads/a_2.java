// Stand-in for the ad listener of the Google Mobile Ads SDK, under the names this code uses.
package com.google.android.gms.ads;

public abstract class a_2 {
	public void a() {
	}

	public void b() {
	}
}
