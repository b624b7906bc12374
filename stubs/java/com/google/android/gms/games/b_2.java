// Stand-in for the leaderboards of Google Play games services, under the names this code uses.
// Nothing is sent anywhere: each leaderboard id keeps the best score submitted to it.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {
	public static final Leaderboards i = new Leaderboards();

	public static final class Leaderboards {
		public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
		public final Map<String, Long> best = new HashMap<String, Long>();

		/** The intent that opens every leaderboard. */
		public Intent a(Object client) {
			return new Intent(ACTION_SHOW);
		}

		/** Submits a score; only the best one of each leaderboard is kept. */
		public void a(Object client, String leaderboardId, long score) {
			Long old = best.get(leaderboardId);
			if (old == null || old < score) {
				best.put(leaderboardId, score);
			}
		}
	}
}
