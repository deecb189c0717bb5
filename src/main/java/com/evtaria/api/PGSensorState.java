package com.evtaria.api;

/**
 * The state of a sensor on the device.
 */
public enum PGSensorState {
    /**
     * The sensor is enabled.
     */
    SENSOR_STATE_ENABLED,

    /**
     * The sensor is disabled.
     */
    SENSOR_STATE_DISABLED,

    /**
     * The sensor is not available on the device.
     */
    SENSOR_STATE_NOT_AVAILABLE
}
