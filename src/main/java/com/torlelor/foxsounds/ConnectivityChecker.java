package com.torlelor.foxsounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** Whether the device has a network interface that is up. */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to be read
        }
        return false;
    }
}
