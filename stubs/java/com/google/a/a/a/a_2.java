// Stand-in for the sign-in base activity of Google Play games services, under the name this code
// uses. No sign-in service is reached: S() always succeeds at once.
package com.google.a.a.a;

import android.app.Activity;

public class a_2 extends Activity {
	private boolean signedIn = false;
	private final Object client = new Object();

	/** Whether the player is signed in. */
	public boolean R() {
		return signedIn;
	}

	/** Signs the player in, then reports success through n(). */
	public void S() {
		signedIn = true;
		n();
	}

	/** The client that the games calls take. */
	public Object Q() {
		return client;
	}

	/** Called when sign-in fails. */
	public void m() {
	}

	/** Called when sign-in succeeds. */
	public void n() {
	}
}
