package com.evtaria.sensor.app;

import android.content.Context;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGSensorState;
import com.evtaria.base.SensorModule;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.util.Logger;

public class AppSensor extends SensorModule{

    private static final String TAG = "AppSensor";
    private AppMonitor mAppMonitor = null;

    @Override
    public void init(Context context) {
        mAppMonitor = new AppMonitor(context);

        Logger.INSTANCE.info("PGAgent", getName()  + " State: " + sensorState(mAppMonitor.context).name());

    }

    @Override
    public void start() {
        PGSensorState sensorStatus = sensorState(mAppMonitor.context);
        if(sensorStatus == PGSensorState.SENSOR_STATE_ENABLED) {
            Logger.INSTANCE.debug(TAG, "Starting app sensor");
            startAppScanner();
        } else {
            Logger.INSTANCE.debug(TAG, "App scanning not available");
        }
    }



    @Override
    public void destroy() {
        Logger.INSTANCE.debug(TAG, "Stopping app sensor");
        if(mAppMonitor != null) {
            mAppMonitor.stop();
        }
    }


    @Override
    public void processCommand(String command) {

        if("start app".equals(command)) {
            start();
        } else { if("stop app".equals(command)){
            destroy();
        }

        }


    }



    @Override
    public int getType() {
        return PGAgent.APP;
    }

    @Override
    public String getName() {
        return "App Sensor";
    }

    private void startRegularMonitors() {
        startAppScanner();

    }

    public void startAppScanner() {
        if(mAppMonitor != null) {
            mAppMonitor.start(-1);
        }
    }

    @Override
    public PGSensorState sensorState(Context context) {

        if(!SensorPrefs.isAppScanningAvailable(context)){
            return PGSensorState.SENSOR_STATE_NOT_AVAILABLE;
        }
        else if(SensorPrefs.isAppScanningAvailable(context) && SensorPrefs.isAppScanning(context)){
                return PGSensorState.SENSOR_STATE_ENABLED;
        }
        else{
            return PGSensorState.SENSOR_STATE_DISABLED;
        }
    }


}
