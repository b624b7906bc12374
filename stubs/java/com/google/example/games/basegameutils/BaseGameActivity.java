// Stand-in for BaseGameActivity, the sign-in base activity of Google Play games services'
// BaseGameUtils. No sign-in service is reached: beginUserInitiatedSignIn() always succeeds at once.
package com.google.example.games.basegameutils;

import android.app.Activity;

public class BaseGameActivity extends Activity {
	private boolean signedIn = false;
	private final Object apiClient = new Object();

	public boolean isSignedIn() {
		return signedIn;
	}

	/** Signs the player in, then reports success through onSignInSucceeded(). */
	public void beginUserInitiatedSignIn() {
		signedIn = true;
		onSignInSucceeded();
	}

	/** The client that the games calls take. */
	public Object getApiClient() {
		return apiClient;
	}

	public void onSignInFailed() {
	}

	public void onSignInSucceeded() {
	}
}
