package com.evtaria.sensor.fb;

import android.content.Context;
import android.os.Bundle;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGSensorState;
import com.evtaria.base.SensorModule;
import com.evtaria.http.RestClient;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

public class FBSensor extends SensorModule{


    Context mContext;


    @Override
    public void init(Context context) {
        mContext = context;
        Logger.INSTANCE.info("PGAgent", getName() + " State: " + sensorState(mContext));
    }

    @Override
    public void start() {

    }

    @Override
    public void destroy() {
        mContext = null;
    }

    @Override
    public void processCommand(String command) {
       processCommand(command, null, null, null);
    }

    @Override
    public void processCommand(String command, Context context, Bundle extras, PGEventListener eventListener) {
        if("fb_logout".equals(command)) {
            signOutFromFacebook(eventListener);
            RestClient.syncSensorSettings(SensorPrefs.getAccessToken(mContext), mContext);
        } else {
            if("fb_fetchdata".equals(command)) {
                String token = extras.getString("token");
                ArrayList<String> arr = extras.getStringArrayList("permissions");
                fetchFacebookData(token, arr);

            } else
                if("fb_login".equals(command)) {
                    RestClient.syncFacebookSensor(SensorPrefs.getAccessToken(context), context, true, eventListener);
                }
        }
    }



    @Override
    public int getType() {
        return PGAgent.FACEBOOK;
    }

    @Override
    public String getName() {
        return "Facebook Sensor";
    }

    /**
     * Sign-out action.
     */
    public void signOutFromFacebook(PGEventListener listener) {


        if (mContext != null) {
            SensorPrefs.setFbEnabled(mContext, false);
            SensorPrefs.clearFbSession(mContext);
        }
        if (listener != null) {
            listener.onFacebookSignOut();
        }


    }

    /**
     * Tracks the Facebook token and permissions and then syncs the data.
     *
     * @param token       FB Token for the current session.
     * @param permissions FB permission list for the current session-token
     */
    public void fetchFacebookData(String token, ArrayList<String> permissions) {

        JSONArray permJson = new JSONArray();
        for (String perm : permissions) {
            permJson.put(perm);
        }

        EventLogManager.INSTANCE.sendPermissionsLog(token, permJson);
        RestClient.syncFacebookSensor(SensorPrefs.getAccessToken(mContext), mContext, true, null);

    }


    @Override
    public PGSensorState sensorState(Context context) {

        if(!SensorPrefs.isFbConnectAvailable(context)){
            return PGSensorState.SENSOR_STATE_NOT_AVAILABLE;
        }
        else if(SensorPrefs.isFbConnectAvailable(context) && SensorPrefs.isFbEnabled(context)){
                return PGSensorState.SENSOR_STATE_ENABLED;
        }
        else{
            return PGSensorState.SENSOR_STATE_DISABLED;
        }
    }


}
