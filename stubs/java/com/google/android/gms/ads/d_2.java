// Stand-in for the banner sizes of the Google Mobile Ads SDK, under the names this code uses.
package com.google.android.gms.ads;

public final class d_2 {
	/** The standard banner, 50 dp high. */
	public static final d_2 a = new d_2(50);
	/** The banner as wide as the screen, 50 dp high. */
	public static final d_2 g = new d_2(50);

	final int heightDp;

	d_2(int heightDp) {
		this.heightDp = heightDp;
	}
}
