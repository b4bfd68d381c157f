package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's lights and
 * vibrator are a device the host does not have, so these do nothing.
 */
public final class DeviceControl {

	private DeviceControl() {
	}

	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}

	public static void stopVibra() {
	}
}
