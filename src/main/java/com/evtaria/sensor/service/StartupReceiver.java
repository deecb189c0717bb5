package com.evtaria.sensor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot receiver that initializes the sensor preferences when the phone starts.
 */

public class StartupReceiver extends BroadcastReceiver{

	
	static {
		StartupReceiver.class.getSimpleName();
	}

	public void onReceive(Context context, Intent intent) {
		String message = "Bootstarting " + SensorService.class.getName();
		Context appContext = context.getApplicationContext();
        SensorPrefs.initialize(appContext);

	}

}
