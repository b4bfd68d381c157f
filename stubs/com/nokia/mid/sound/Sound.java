package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's sound is a device
 * the host does not have, so stop does nothing.
 */
public class Sound {

	public void stop() {
	}
}
