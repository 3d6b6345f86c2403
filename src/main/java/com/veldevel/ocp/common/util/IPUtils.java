package com.veldevel.ocp.common.util;

/**
 * IPv4 and IPv6 address text.
 */
public class IPUtils {

    public static boolean isIPV6(String ip) {
        // Any colon counts, so "host:port" text also reads as IPv6; pass a bare address.
        return ip != null && ip.contains(":");
    }

    /**
     * "ip:port", with the IPv6 address in brackets.
     */
    public static String serverName(String ip, Integer port) {
        return (isIPV6(ip) ? "[" + ip + "]" : ip) + ":" + port;
    }

    /**
     * Splits "host:port" (IPv6 hosts optionally in brackets) into host and port at the last colon.
     */
    public static String[] splitAddress(String address) {
        // Splits at the last colon: "[::1]:2883" gives "::1" and "2883", but a bare "::1" gives
        // ":" and "1". No colon gives an empty port.
        int index = address.lastIndexOf(':');
        String host = index < 0 ? address : address.substring(0, index);
        String port = index < 0 ? "" : address.substring(index + 1);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new String[] {host, port};
    }
}
