package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: it lets the
 * MIDlet compile and is kept out of the suite's jar. On a phone without the light
 * control it does nothing.
 */
public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
