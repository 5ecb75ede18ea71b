package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl, which MicroEmulator does not serve. It stands for the
 * device's backlight: it keeps the level it is set to and prints it whenever it changes.
 */
public class DeviceControl {

	private static int level = -1;

	public static synchronized void setLights(int num, int level) {
		// Only prints changes; Nokia's class sets the backlight.
		if (level != DeviceControl.level) {
			DeviceControl.level = level;
			System.out.println("DeviceControl: lights " + num + " level " + level);
		}
	}
}
