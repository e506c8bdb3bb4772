/*
 * Answers whether any network interface other than loopback is up. It uses only java.net, not an
 * Android connectivity API, and a failure to list the interfaces counts as no network.
 */
package com.elreza.trainsounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download over.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is printed and then treated like an empty list, so the answer
            // falls through to false.
            e.printStackTrace();
        }
        return false;
    }
}
