/*
 * Checks connectivity by scanning the Java network interfaces instead of Android's connectivity
 * service.
 */
package com.dravonex.songs.lasthits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up. It needs no context, so a
	 * background task can ask it.
	 */
	public static boolean isConnected() {
		try {
			// getNetworkInterfaces() returns null when none are found; Collections.list then
			// throws the NullPointerException caught below.
			for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					return true;
		} catch (final SocketException | NullPointerException e) {
			// no interfaces to ask
		}
		return false;
	}
}
