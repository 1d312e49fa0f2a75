/*
 * Scans the device's network interfaces in the order they are enumerated and returns the text of
 * the first non-loopback address of the family that was asked for. The loops stop at the first
 * match. Any exception thrown while listing the interfaces or their addresses ends the search, and
 * the result is then "" just as when nothing matches.
 */
package com.dradetra.app.Utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class SystemUtils {

    /**
     * The first non-loopback address of the device's network interfaces, IPv4 or IPv6 (without
     * the %zone suffix); "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                    if (!useIPv4 && addr instanceof Inet6Address) {
                        String host = addr.getHostAddress();
                        // IPv6 text can carry a scope after '%', for example fe80::1%wlan0, and
                        // cutting there leaves fe80::1.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // 取不到时返回空串
        }
        return "";
    }
}
