package com.evtaria.sensor.service;

import android.content.Context;

import com.evtaria.api.PGAgent;
import com.evtaria.util.Logger;
import com.evtaria.plugin.Sensor;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Single shared registry; the sensor list is unsynchronized, so calls must not overlap across
 * threads.
 */
public enum SensorRegistry
{
	INSTANCE;

	private static final class SensorEntry
	{
		String className;
		int type;

		SensorEntry(int type, String className)
		{
			this.type = type;
			this.className = className;
		}
	}

	private ArrayList<Sensor> sensors = new ArrayList<Sensor>();

	private static Vector<SensorEntry> knownSensors = new Vector<>();
	static
	{
		knownSensors.add(new SensorEntry(PGAgent.LOCATION, "com.evtaria.sensor.location.LocationSensor"));
		knownSensors.add(new SensorEntry(PGAgent.APP, "com.evtaria.sensor.app.AppSensor"));
		knownSensors.add(new SensorEntry(PGAgent.FACEBOOK, "com.evtaria.sensor.fb.FBSensor"));
	}

	/**
	 * Returns null when the class is missing, has no accessible no-arg constructor or cannot be
	 * instantiated; the failure is logged rather than thrown.
	 */
	private static Object instantiateSensor(ClassLoader classLoader, String className)
	{
		Object loadedObject = null;
		try
		{
			Logger.INSTANCE.debug("SLoader", "Loading sensor: " + className);
			loadedObject = classLoader.loadClass(className).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			Logger.INSTANCE.debug("SLoader", "Class not found excpetion loading: " + className);
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			Logger.INSTANCE.debug("SLoader", "InstantiationException excpetion loading: " + className);
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			Logger.INSTANCE.debug("SLoader", "Ill excpetion loading: " + className);
			e.printStackTrace();
		}
		return loadedObject;
	}

	/**
	 * Returns the Sensor object of the matching type.
	 */
	public final Sensor getSensor(int type)
	{
		// Returns the first loaded sensor of that type, or null when none is loaded.
		for (Sensor sensor : sensors)
		{
			if (sensor.getType() == type)
			{
				return sensor;
			}
		}
		return null;
	}

	/**
	 * Load the available sensors whose type bit is set in the flags.
	 */
	public final void enableSensors(Context context, int flags)
	{
		// Reloading replaces the previous set; sensors dropped here are not destroyed, so call
		// destroySensors first if they were started.
		sensors.clear();

		ClassLoader classLoader = context.getClassLoader();
		for (int i = 0; i < knownSensors.size(); i++)
		{
			SensorEntry sensorEntry = knownSensors.get(i);
			// Each type is a single bit (1, 2, 4), so one flags value selects any mix of sensors;
			// a new entry needs the next unused bit, such as 8, or it will be selected together
			// with the others sharing its bits.
			if ((flags & sensorEntry.type) > 0)
			{
				Object fromLoader = instantiateSensor(classLoader, sensorEntry.className);
				// A failed load returns null and fails this test, as does a loaded class that does
				// not implement Sensor, so either case is skipped without error.
				if (fromLoader instanceof Sensor)
				{
					sensors.add((Sensor)fromLoader);
				}
			}
		}

		// Builds a list such as "A | B" for the log; with no sensors loaded it logs "()".
		String out = "";
		int len = sensors.size();
		for (int i=0; i < len; i++)
		{
			out += sensors.get(i).getName();
			if (i < len-1)
			{
				out += " | ";
			}
		}
		Logger.INSTANCE.info("PGAgent", "Loaded sensors: (" + out + ")");
	}

	/**
	 * Check if there's a sensor of the class in the registry.
	 */
	public final boolean isSensorAvailable(String className)
	{
		boolean result = false;
		for (Sensor sensor : sensors)
		{
			if (sensor.getClass().getName().equals(className))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Initialize sensors.
	 */
	public final void initSensors(Context context)
	{
		for (int i = 0, len = sensors.size(); i < len; i++)
		{
			sensors.get(i).init(context);
		}
	}

	/**
	 * Start sensors.
	 */
	public final void startSensors()
	{
		for (int i = 0, len = sensors.size(); i < len; i++)
		{
			sensors.get(i).start();
		}
	}

	/**
	 * Destroy sensors.
	 */
	public final void destroySensors()
	{
		for (int i = 0, len = sensors.size(); i < len; i++)
		{
			sensors.get(i).destroy();
		}
	}

	/**
	 * Dispatch a command to available sensors.
	 */
	public final void processCommand(String command)
	{
		for (int i = 0, len = sensors.size(); i < len; i++)
		{
			sensors.get(i).processCommand(command);
		}
	}

	/**
	 * Clear sensors list.
	 */
	public final void clearSensors()
	{
		sensors.clear();
	}
}
