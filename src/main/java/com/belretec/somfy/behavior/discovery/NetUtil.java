package com.belretec.somfy.behavior.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belretec.somfy.view.SomfyLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers for the broadcast listener: the interface to join the status group on, and the
 * WifiManager for the multicast lock.
 */
public class NetUtil {

	private static final String logTag = "NetUtil";

	private Context context;

	public NetUtil(Context context) {
		this.context = context;
	}

	/**
	 * The first interface that is up, not loopback, multicast-capable and has an IPv4 address; a
	 * wlan* or eth* one is taken before any other. When there is none this waits about a second
	 * before returning null, because the broadcast listener asks again at once.
	 */
	public NetworkInterface getFirstWifiOrEthernetInterface() {
		NetworkInterface other = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback() || !ni.supportsMulticast() || !hasIpv4(ni)) {
					continue;
				}
				if (ni.getName().startsWith("wlan") || ni.getName().startsWith("eth")) {
					return ni;
				}
				if (other == null) {
					other = ni;
				}
			}
		} catch (SocketException e) {
			SomfyLog.w(logTag, "Cannot list network interfaces: " + e);
		}
		if (other == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return other;
	}

	private static boolean hasIpv4(NetworkInterface ni) {
		for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
			if (addr instanceof Inet4Address) {
				return true;
			}
		}
		return false;
	}

	public WifiManager getWifiManager() {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
