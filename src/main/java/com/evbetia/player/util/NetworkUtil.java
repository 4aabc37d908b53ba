package com.evbetia.player.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {
    private static final NetworkUtil INSTANCE = new NetworkUtil();

    public static NetworkUtil instance() {
        return INSTANCE;
    }

    /**
     * First non-loopback IPv4 address of an interface that is up, with that interface's MAC address
     * ("aa:bb:..."); empty strings where none is found.
     */
    public Pair<String, String> getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return Pair.create(address.getHostAddress(), macAddress(ni.getHardwareAddress()));
                    }
                }
            }
        } catch (Exception e) {
            // no address
        }
        return Pair.create("", "");
    }

    /**
     * Host name of an address, or the address itself when it does not resolve.
     */
    public String getHostName(String ipAddress) {
        try {
            return InetAddress.getByName(ipAddress).getHostName();
        } catch (Exception e) {
            return ipAddress;
        }
    }

    private static String macAddress(byte[] mac) {
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
