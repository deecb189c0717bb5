/*
 * Abstract base for sensor plugins. Subclasses supply init, start and destroy, a type, a name and
 * a state report, while both processCommand overloads do nothing unless overridden.
 */
package com.evtaria.plugin;

import android.content.Context;
import android.os.Bundle;

import com.evtaria.api.PGEventListener;
import com.evtaria.api.PGSensorState;

public abstract class Sensor {

    public abstract void init(Context context);

    public abstract void start();

    public abstract void destroy();

    public abstract int getType();

    public abstract String getName();

    public abstract PGSensorState sensorState(Context context);

    // Does nothing by default; sub-classes may override to handle commands
    public void processCommand(String command) {
        return;
    }

    public void processCommand(String command, Context context, Bundle extras, PGEventListener listener) {
        return;
    }
}
