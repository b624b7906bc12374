// Stand-in for the ad request of the Google Mobile Ads SDK, under the names this code uses.
package com.google.android.gms.ads;

public final class c_2 {
	/** The request's builder. */
	public static final class a_2 {
		public c_2 a() {
			return new c_2();
		}
	}
}
