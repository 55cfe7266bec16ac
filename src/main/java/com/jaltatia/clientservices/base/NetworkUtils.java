package com.jaltatia.clientservices.base;

import com.jaltatia.clientservices.client.Log;
import com.jaltatia.clientservices.client.PlatformUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * This is a helper class that is designed to make use of some network utility methods.
 *
 */
public class NetworkUtils {

    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    public static final String JALTATIA_VANTAGE_ETHADDR = "ro.boot.ethaddr";
    public static final String JALTATIA_VANTAGE_WIFIADDR = "ro.jaltatia.wifiaddr";
    public static final String JALTATIA_VANTAGE_ETH0_INTERFACE = "eth0";

    /**
     * Get mac address for specific ip address.
     *
     * @param sIPAddress ip address to determine particular MacAddress
     * @param formatted if output string use ":" delimiter.
     *                  e.g. "E0:1A:EA:66:28:EF" string is returned if true otherwise "e01aea6628ef"
     * @return macAddress associated to the given ip address
     */
    public static String getMACAddressFromIPAddress(final String sIPAddress, final boolean formatted) {

        // Returned when no interface has the address. In unformatted form it is "020000000000".
        String macAddress = DEFAULT_MAC_ADDRESS;
        if (!formatted) {
            macAddress = macAddress.replace(":","");
        }

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    String sAddr = addr.getHostAddress();

                    //only use the particular interface (e.g. eth0, wlan0).
                    if (sIPAddress.equalsIgnoreCase(sAddr)) {
                        byte[] macBytes = intf.getHardwareAddress();
                        if (macBytes != null) {
                            StringBuilder macBuffer = new StringBuilder();
                            for (byte macByte : macBytes) {
                                if (formatted) {
                                    macBuffer.append(String.format("%02X:", macByte)); //E0:1A:EA:66:28:EF
                                }
                                else {
                                    macBuffer.append(String.format("%02x", macByte)); //e01aea6628ef
                                }
                            }
                            if (formatted) {
                                // Drops the trailing colon left by the loop above.
                                macAddress = macBuffer.substring(0, macBuffer.length() - 1);
                            }
                            else {
                                macAddress = macBuffer.toString();
                            }
                            // This break only leaves the address loop of this interface. Later
                            // interfaces are still scanned, and a later match would overwrite the
                            // result.
                            break;
                        }
                        else {
                            // Without a hardware address, Jaltatia Vantage devices provide the MAC address in system properties
                            if (PlatformUtils.isVantagePlatform()) {
                                if (intf.getName().equalsIgnoreCase(JALTATIA_VANTAGE_ETH0_INTERFACE)) {
                                    macAddress = PlatformUtils.getSystemProperty(JALTATIA_VANTAGE_ETHADDR);
                                } else {
                                    macAddress = PlatformUtils.getSystemProperty(JALTATIA_VANTAGE_WIFIADDR);
                                }

                                // An empty property falls back to the default address.
                                if (macAddress.equals("")) {
                                    macAddress = DEFAULT_MAC_ADDRESS;
                                }

                                if (!formatted) {
                                    macAddress = macAddress.replace(":","");
                                }
                            }
                        }
                    }

                    // Logged for every address checked, not only for matches.
                    Log.d("macAddress for intf:" + intf.toString() + " sAddr:"+sAddr+" =>" + macAddress);
                }
            }
        } catch (final SocketException ex) {
            Log.e("Error getting macAddress : ", ex);
        }
        return macAddress;
    }
}
