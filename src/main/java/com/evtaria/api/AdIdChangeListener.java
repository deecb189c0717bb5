package com.evtaria.api;

import android.text.TextUtils;

import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.util.DeviceUtils;
import com.evtaria.util.DeviceUtils.AdIdCallback;
import com.evtaria.util.Logger;

/**
 * Reacts to a fresh advertising-ID lookup by re-registering when the stored ID or the
 * limit-tracking flag no longer matches.
 */
final class AdIdChangeListener implements AdIdCallback
{
	/**
	 * errorCode 0 means the lookup succeeded; any other code means it failed and currentId is
	 * null, so the persistent ID is used instead.
	 */
	public final void onResult(int errorCode, String currentId, boolean limitAdTracking)
	{
		boolean sendRegistration = false;
		String usedAdId = SensorPrefs.getDeviceId(PGAgent.appContext);
		String usedAdType = SensorPrefs.getDeviceIdType(PGAgent.appContext);
		String apiKey = SensorPrefs.getApiKey(PGAgent.appContext);
		Logger.INSTANCE.debug(PGAgent.TAG, "Error code: " + errorCode + " CurrentID: " + currentId + " Limit Ad tracking: " + limitAdTracking);
		switch (errorCode)
		{
		case 0:
			// Either an ID change or a change in the limit-tracking choice forces a new
			// registration, because both are sent to the server.
			if (!TextUtils.equals(usedAdId, currentId)
					|| limitAdTracking != PGAgent.disabled)
			{
				sendRegistration = true;
				SensorPrefs.resetRegistration(PGAgent.appContext);
				if (!TextUtils.equals(usedAdId, currentId))
				{
					Logger.INSTANCE.debug(PGAgent.TAG,
					"Advertising ID mismatched");

					// Only an ID that was itself an advertising ID wipes user data. A persistent
					// ID being replaced keeps the data and sets state 5.
					if (TextUtils.equals(usedAdType, "IDFA"))
					{
						// resetUserData wipes preferences, so the log level is read first and
						// written back afterwards to survive the wipe.
						int logLevel = SensorPrefs.getInt(PGAgent.appContext,
								"loglevel",
								Logger.toLevelValue(Logger.LogLevel.DISABLED));
						PGAgent.resetUserData(PGAgent.appContext);
						SensorPrefs.setInt(PGAgent.appContext,
								"loglevel",
								logLevel);
					} else
					{
						SensorPrefs.scheduleDeviceInfoPush(PGAgent.appContext, 5);
					}
				}
				// The new ID is stored only after the comparisons above, which must still see the
				// old value.
				SensorPrefs.setDeviceId(PGAgent.appContext,
						currentId,
						"IDFA");
			}
			if (limitAdTracking != PGAgent.disabled)
			{
				Logger.INSTANCE.debug(PGAgent.TAG,
				"Ad tracking preference changed.");
				// Tracking is being allowed again: the sensor switches are restored from the saved
				// bit flags; -1 means no flags were saved.
				if (!limitAdTracking && PGAgent.sensorFlags != -1)
				{
					PGAgent.locationEnabled = (PGAgent.sensorFlags & PGAgent.LOCATION) > 0;
					PGAgent.appScanEnabled = (PGAgent.sensorFlags & PGAgent.APP) > 0;
					PGAgent.fbEnabled = (PGAgent.sensorFlags & PGAgent.FACEBOOK) > 0;
				}
				// Updated after the comparison above so that a change is noticed only once.
				PGAgent.disabled = limitAdTracking;
			}
			if (sendRegistration)
			{
				// Sent last, once the ID and the disabled flag reflect the new state.
				PGAgent.initSdk(PGAgent.appContext,
						apiKey, PGAgent.forceRegistration);
			}
			Logger.INSTANCE.debug(PGAgent.TAG,
			"Advertising ID : " + currentId);
			break;
		default:
			// A failed lookup never leaves the agent disabled by limit tracking.
			PGAgent.disabled = false;

			String persistentId = DeviceUtils.getPersistentId(PGAgent.appContext);
			// Re-registers only when the stored ID differs from the persistent ID, so repeated
			// failures do not resend.
			if (!TextUtils.equals(usedAdId, persistentId))
			{
				SensorPrefs.resetRegistration(PGAgent.appContext);
				SensorPrefs.setDeviceId(PGAgent.appContext,
						DeviceUtils.getPersistentId(PGAgent.appContext), "IDFV");
				SensorPrefs.scheduleDeviceInfoPush(PGAgent.appContext, 5);

				PGAgent.initSdk(PGAgent.appContext,
						apiKey, PGAgent.forceRegistration);
			}
		}
	}
}
