package com.torlelor.whaleorcasounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no {@link android.content.Context}.
 */
public final class NetworkUtils {

    /**
     * No instances; only static checks.
     */
    private NetworkUtils() {
    }

    /**
     * Returns whether the device has a network: some network interface other than loopback is up.
     *
     * @return true if a non-loopback network interface is up.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, which counts
            // as no network.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // Loopback is always up, so counting it would report every offline device as
                // connected.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (final SocketException e) {
            // No interface can be read
        }
        return false;
    }

    /**
     * Returns whether downloads may start: there is no download setting, so whenever the network is available.
     *
     * @return {@link #isAvailable()}.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
