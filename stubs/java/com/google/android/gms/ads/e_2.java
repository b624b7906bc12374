// Stand-in for the banner view of the Google Mobile Ads SDK, under the names this code uses. No ad
// is ever fetched: the view only keeps the banner's place, empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class e_2 extends View {
	private d_2 adSize = d_2.a;

	public e_2(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(d_2 adSize) {
		this.adSize = adSize;
	}

	/** Loads a banner: there is none to load. */
	public void a(c_2 request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (adSize.heightDp * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
