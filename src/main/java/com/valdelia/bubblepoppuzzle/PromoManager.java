package com.valdelia.bubblepoppuzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdelia.bubblepoppuzzle.mg.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the promotion from the promo feed (its address is the promo_feed_url setting) off the UI
 * thread: a promo code, the promoted address and the banner, "no" and "rate" button images, which
 * the feed names relative to its own address. When all of them load, the promo dialog is built on
 * the UI thread; without a server, with a bad feed or a missing image there is no promo.
 */
public class PromoManager {
	public static final String marketURLPrefix = "market://details?id=";
	public static final String PACKAGE_NAME = "com.valdelia.bubblepoppuzzle.mg";
	public static String promoUrl;
	public static Bitmap bannerBitmap, noBtnBitmap, rateBtnBitmap;

	final MainActivity activity;
	String feedUrl;

	public PromoManager(MainActivity activity) {
		this.activity = activity;
		this.feedUrl = activity.getString(R.string.promo_feed_url);
	}

	public void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL feed = new URL(feedUrl);
					// Any missing key, wrong type or failed request throws into the catch below,
					// so a partial promo is never published.
					JSONObject promo = new JSONObject(new String(fetch(feed), "UTF-8"));
					final int code = promo.getInt("code");
					final String url = promo.getString("url");
					// Image names resolve against the feed address, so a bare file name refers to
					// the feed's own folder.
					final Bitmap banner = decode(new URL(feed, promo.getString("banner")));
					final Bitmap no = decode(new URL(feed, promo.getString("no")));
					final Bitmap rate = decode(new URL(feed, promo.getString("rate")));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The statics are written only here, on the UI thread, after all three
							// images have decoded.
							promoUrl = url;
							bannerBitmap = banner;
							noBtnBitmap = no;
							rateBtnBitmap = rate;
							// A code other than the saved one is a new promotion: the player is asked
							// again.
							if (code != activity.getSavedCode()) {
								activity.saveCode(code);
								activity.resetChoice();
							}
							activity.createPromoDialog();
						}
					});
				} catch (Exception e) {
					// no promo this time
				}
			}
		}).start();
	}

	static byte[] fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Each request waits at most 5 s to connect and 5 s per read, and a promo makes four
		// requests.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			// Any status but 200 fails the whole promo.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	static Bitmap decode(URL url) throws IOException {
		byte[] data = fetch(url);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// decodeByteArray returns null rather than throwing for data it cannot decode.
		if (bitmap == null) {
			throw new IOException(url + ": not an image");
		}
		return bitmap;
	}
}
