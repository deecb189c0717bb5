package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;

import com.evtaria.cache.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserProfileFetcher is retrieving the user profile in background and broadcast update when
 * profile is available.
 */
final class UserProfileFetcher extends Thread {
    private Context context;

    UserProfileFetcher(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            String profile = DatabaseManager.INSTANCE.getUserProfile();
            // Only null is skipped here. An empty string reaches the JSON parser and ends in the
            // logged JSONException, with no broadcast.
            if (profile != null) {
                SensorPrefs.profileData = new JSONObject(profile);
                this.context.sendBroadcast(new Intent("com.evtaria.USER_PROFILE_AVAILABLE"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
