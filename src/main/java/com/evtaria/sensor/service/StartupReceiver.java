package com.evtaria.sensor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot receiver that initializes the sensor preferences when the phone starts.
 */

public class StartupReceiver extends BroadcastReceiver{

	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
        SensorPrefs.initialize(appContext);

	}

}
