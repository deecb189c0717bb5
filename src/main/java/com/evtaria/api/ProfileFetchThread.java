package com.evtaria.api;

import android.app.Activity;

final class ProfileFetchThread extends Thread {
	private Activity activity;
    final PGAgent.PGUserProfileCallback callback;
	ProfileFetchThread(Activity activity, PGAgent.PGUserProfileCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// Hands the callback to the UI thread; this thread loads nothing itself.
		activity.runOnUiThread(new UiProfileCallback(this));
		super.run();
	}
}
