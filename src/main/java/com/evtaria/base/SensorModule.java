/*
 * Abstract sensor base over Sensor: subclasses supply lifecycle, type, name and state, and both
 * command handlers ignore their input unless overridden.
 */
package com.evtaria.base;

import android.content.Context;
import android.os.Bundle;

import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGSensorState;
import com.evtaria.plugin.Sensor;

public abstract class SensorModule extends Sensor {

    public abstract void init(Context context);

    public abstract void start();

    public abstract void destroy();

    public abstract int getType();

    public abstract String getName();

    public abstract PGSensorState sensorState(Context context);

    /**
     * Does nothing by default, so a subclass that does not override it silently drops commands.
     */
    public void processCommand(String command) {

    }



    public void processCommand(String command, Context context, Bundle bundle, PGEventListener listener) {

    }


}
