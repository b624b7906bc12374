// Stand-in for the leaderboards of Google Play games services. Nothing is sent anywhere: each
// leaderboard id keeps the best score submitted to it.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public final Map<String, Long> best = new HashMap<String, Long>();

	/** The intent that opens every leaderboard. */
	public Intent getAllLeaderboardsIntent(Object apiClient) {
		return new Intent(ACTION_SHOW);
	}

	/** Submits a score; only the best one of each leaderboard is kept. */
	public void submitScore(Object apiClient, String leaderboardId, long score) {
		// Kept in memory here; the real call sends the score to the games service.
		Long old = best.get(leaderboardId);
		if (old == null || old < score) {
			best.put(leaderboardId, score);
		}
	}
}
