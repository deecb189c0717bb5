package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evtaria.cache.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the stored profile on its own thread, then announces it by broadcast.
 */
final class UserProfileLoader extends Thread {
    private Context context;

    UserProfileLoader(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            String profile = DatabaseManager.INSTANCE.getUserProfile();
            // Null or empty data is skipped, so no broadcast is sent.
            if (!TextUtils.isEmpty(profile)) {
                SensorPrefs.profileData = new JSONObject(profile);
                // The profile is set before the broadcast, so receivers can read it as soon as
                // they are notified.
                this.context.sendBroadcast(new Intent("com.evtaria.USER_PROFILE_AVAILABLE"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
