package com.view.ppcs.api.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 手机网络地址，以及是否连在设备热点上
 */
public class NetUtil {
    /**
     * 设备热点分给手机的地址段
     */
    private static final String AP_SUBNET = "192.168.168.";

    /**
     * 手机的 IPv4 地址，如 "192.168.1.23"；只有回环地址时返回它，没有地址时返回 ""
     */
    public static String getIpAddressString() {
        // Returned only when no non-loopback IPv4 address turns up.
        String loopback = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the phone has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!(address instanceof Inet4Address)) {
                        continue;
                    }
                    if (address.isLoopbackAddress()) {
                        loopback = address.getHostAddress();
                    } else {
                        // The first non-loopback IPv4 address in enumeration order wins; with
                        // several networks up, the order is up to the system.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loopback;
    }

    /**
     * 手机地址在设备热点的地址段内时，认为手机连着设备热点
     */
    public static boolean isAP() {
        return getIpAddressString().startsWith(AP_SUBNET);
    }
}
