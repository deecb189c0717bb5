package com.evtaria.api;

import com.evtaria.http.RestClient;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.sensor.service.SensorRegistry;
import com.evtaria.util.Logger;

import org.json.JSONObject;

final class TokenSaveCallback extends RestClient.JsonCallback {
	
	/**
	 * The token is saved before sensors start. optString gives an empty string, not null, when
	 * access_token is absent, and that value is saved as it is.
	 */
	@Override
	public final void onSuccess(JSONObject json) {
		String token=json.optString("access_token");
        Logger.INSTANCE.debug(PGAgent.TAG, "Weak token received");
		SensorPrefs.saveAccessToken(PGAgent.appContext, token);
		SensorRegistry.INSTANCE.initSensors(PGAgent.appContext);
		SensorPrefs.scheduleDeviceInfoPush(PGAgent.appContext, 1);
		SensorPrefs.onRegistered(PGAgent.appContext);
	}

}
