package com.evtaria.api;

import com.evtaria.sensor.service.SensorPrefs;

final class UiProfileCallback implements Runnable {
	
	private ProfileFetchThread owner;
	UiProfileCallback(ProfileFetchThread owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        // Runs on the UI thread, passing the stored profile with its saved error code and message
        // from SensorPrefs.
        owner.callback.onUserProfileLoaded(
                SensorPrefs.getProfile(),
                SensorPrefs.getInt(
                        PGAgent.appContext,
                        "profile_error_code", -1),
                SensorPrefs.getString(
                        PGAgent.appContext,
                        "profile_error_msg"));

    }
}
