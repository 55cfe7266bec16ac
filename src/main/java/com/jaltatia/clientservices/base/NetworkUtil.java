/*
 * Static helpers that read connectivity state through App's context and list local interface
 * addresses. isConnectedToNetwork and the no-argument getNetworkType fetch the active network
 * info. getNetworkType prefers the network bound to the process and hands the info to
 * getNetworkType(NetworkInfo), which classifies it as LAN, WAN or NONE. getIPAddressesToken
 * collects non-loopback, non-link-local addresses and uses isIPv4Address to decide whether to
 * strip an IPv6 zone suffix. With no network info at all, a device whose model is "sdk" is treated
 * as connected and as LAN.
 */
package com.jaltatia.clientservices.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkUtil {
    //NETWORK TYPES
    private static final String NETWORK_TYPE_WIFI = "WIFI";

    private NetworkUtil() {
        // Avoid Instantiation
    }

    /**
     * Requires App.set to have run, because the context is dereferenced directly.
     */
    public static boolean isConnectedToNetwork() {
        // Get a connectivity service
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ask for the network info
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Without network info, report connected only on the emulator

        if (null == networkInfo) {
            // When there is no network info, only model "sdk" counts as connected.
            if (Build.MODEL.equals("sdk")) {
                return true;
            } else {
                return false;
            }
        }

        return networkInfo.isConnected();
    }

    // return the network type name, appended with the subtype name if available
    public static String getNetworkTypeName(NetworkInfo networkInfo) {
        // A null info gives an empty string rather than null, here and in getNetworkName.
        if (networkInfo == null) {
            return "";
        }

        String typeString = networkInfo.getTypeName();

        String subTypeString = networkInfo.getSubtypeName();
        // For example, type "MOBILE" with subtype "LTE" gives "MOBILE[LTE]". A null or blank
        // subtype leaves just "MOBILE".
        if ((subTypeString != null) && (!subTypeString.trim().isEmpty())) {
            typeString = typeString + "[" + subTypeString + "]";
        }

        return  typeString;
    }

    // returns the network name if there is an extra info string associated with the active network
    public static String getNetworkName(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return "";
        }

        // Extra info may be absent, so a null becomes "".
        String name = networkInfo.getExtraInfo();
        if (name == null) {
            name = "";
        }

        return name;
    }

    public static NetworkType getNetworkType(NetworkInfo networkInfo) {
        if (null == networkInfo) {
            if (Build.MODEL.equals("sdk")) {
                return NetworkType.LAN;     // On emulator consider it LAN
            }
            return NetworkType.NONE;
        }

        // Disconnected info yields NONE. Wi-Fi and Ethernet map to LAN, and every other connected
        // type, listed or not, maps to WAN.
        if (networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET: {
                    return NetworkType.LAN;
                }
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE: {
                    return NetworkType.WAN;
                }
                default: {
                    return NetworkType.WAN;
                }
            }
        }

        return NetworkType.NONE;
    }

    public static NetworkType getNetworkType() {
        // Get a connectivity service
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ask for the network info
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Prefer the network the process is bound to
        final Network activeNetwork = cm.getBoundNetworkForProcess();
        // When the process is bound to a network, that network's info replaces the default active
        // network info.
        if (activeNetwork != null) {
            networkInfo = cm.getNetworkInfo(activeNetwork);
        }

        return getNetworkType(networkInfo);
    }

    //Check if the address having correct IPv4 formatting
    public static boolean isIPv4Address(final String token) {
        final String[] parts = token.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (final String part : parts) {
            final int i;
            try {
                i = Integer.parseInt(part);
            } catch (final NumberFormatException nfe) {
                return false;
            }
            if ( i < 0 || i > 255 ) {
                return false;
            }
        }
        return true;
    }

    public static ArrayList<String> getIPAddressesToken() {
        ArrayList<String> ipAddresses = new ArrayList<>();

        try {
            // A null enumeration makes Collections.list throw NullPointerException. That exception
            // is caught below, and the addresses gathered so far are returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                final List<InetAddress> addresses = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addresses) {
                    // Upper-casing affects only the IPv6 hex digits; IPv4 text is unchanged.
                    String sAddr = addr.getHostAddress().toUpperCase();

                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        Log.println(Log.DEBUG, "JaltatiaClientServices", "Ignoring loopback or link local IP address " + sAddr);
                        continue;
                    }

                    boolean isIPv4 = NetworkUtil.isIPv4Address(sAddr);
                    if (isIPv4) {
                        ipAddresses.add(sAddr);
                    } else {
                        // For example, "2001:DB8::1%2" is added as "2001:DB8::1". A non-IPv4
                        // address without '%' is added as is.
                        int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                        ipAddresses.add(delim < 0 ? sAddr : sAddr.substring(0, delim));
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        // Returns an empty list when no interface has a usable address, and a partial list if
        // enumeration fails midway.
        return ipAddresses;
    }
}
