package com.belretec.somfy.behavior.uidummy;

import android.util.Log;

import com.belretec.somfy.behavior.GenericDeviceConnection;
import com.belretec.somfy.behavior.IConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.SomfyLog;

import java.net.InetAddress;
import java.util.Set;

/**
 * Provides a WRTSI communication channel for a particular device.
 */
public class DummyConnectionManager implements IConnectionManager {

    private static final String logTag = "ConnectionManager";

    public static final int softApIpPort = 44040;
    public static final String softApIpAddr = System.getProperty("bridge.softap.addr", "192.168.1.1");

    public static String proxyUrl = "proxy.example";

    public static int proxyPort = 40040;
    public static int lanPort = 44040;
    public static int rtxFmuPort = 20000;
    public static int encryptionProxyPort = 40041;

    /**
     * Static and shared by all instances. While it is null, proxy connections go to proxyUrl (the
     * bridge.relay.host setting overrides it).
     */
    public static InetAddress proxyAddr;

    /**
     * Must be set through setWrtsiEvidence before any call that passes a device, or those calls
     * throw NullPointerException.
     */
    protected WrtsiEvidence evidence;

    private boolean softApMode = true;

    public void setWrtsiEvidence(WrtsiEvidence evidence) {
        this.evidence = evidence;
    }

    /**
     * Toggle the flag indicating the application is in soft AP mode. This is used to indicate
     * that new devices (or devices re-running commissioning) are present.
     */
    @Override
	public void setSoftApMode(boolean softApMode) {
        this.softApMode = softApMode;
        Log.i(logTag, "setSoftApMode: " + this.softApMode);
    }

    /**
     * Fetch the boolean flag indicating whether the network is in soft AP mode.
     *
     * @return The current state of the flag.
     */
    @Override
	public boolean isSoftApMode() {
        return softApMode;
    }

    /**
     * Factory method which will create and return a GenericDeviceConnection appropriate to talk
     * to the given device. In soft AP mode without a device the soft AP address is used; otherwise
     * the device's LAN address is used when known, falling back to the proxy.
     */
    @Override
	public GenericDeviceConnection getDeviceConnection(IDeviceAccessData dad, boolean useEncryptionUDP, boolean lastRetry) {
        // The soft AP address is used only when no device is given. With a device, the soft AP
        // flag is ignored.
        if (softApMode && dad == null) {
            SomfyLog.d(logTag, "SoftAP mode");
            return new GenericDeviceConnection(softApIpAddr, softApIpPort, false);
        }
        else if (dad != null) {
            String lanAddr = evidence.getHostAddress4Device(dad.getId());
            // if lastRetry :- send the command in proxy mode
            if(lastRetry){
            	lanAddr = null;
            	SomfyLog.d(logTag, "Last Retry Send In Proxy Connection");
            }
            SomfyLog.d(logTag, "LAN Address=" + lanAddr);

            // A known LAN address goes direct on lanPort without the proxy flag; otherwise the
            // proxy is used.
            if (lanAddr != null) {
                return new GenericDeviceConnection(lanAddr, lanPort, false);
            }
            else{
                SomfyLog.d(logTag, "Proxy mode");
                InetAddress proxyAddress = proxyAddr;
                if(proxyAddress == null){
                	SomfyLog.d(logTag, "inside proxyAddr null ");
                	// Encrypted UDP selects encryptionProxyPort instead of proxyPort, on both
                	// proxy branches.
                	return new GenericDeviceConnection(System.getProperty("bridge.relay.host", proxyUrl), useEncryptionUDP?encryptionProxyPort:proxyPort, true);
                }
                else{
                	return new GenericDeviceConnection(proxyAddress.getHostAddress(), useEncryptionUDP?encryptionProxyPort:proxyPort, true);
                }
            }
        }
        else {
            SomfyLog.w(logTag, "getDeviceConnection with dad == null when not in softAp");
            // Returns an empty host with port 0 rather than null, so callers always receive a
            // connection object.
            return new GenericDeviceConnection("", 0, false);
        }
    }

	/**
	 * With checkIsAnyOne, this returns false as soon as any device has a LAN address. Otherwise it
	 * returns true if at least one device lacks one. Null entries are skipped, and an empty set
	 * gives false.
	 */
	@Override
	public boolean checkDeviceProxyConnection(Set<IDeviceAccessData> deviceSet, boolean checkIsAnyOne) {
		SomfyLog.d(logTag, "checkDeviceProxyConnection - deviceSet : " + deviceSet);
		boolean isProxy = false;
		// deviceSet must not be null.
		for (IDeviceAccessData dad : deviceSet){
			if(dad == null)
				continue;
			String lanAddr = evidence.getHostAddress4Device(dad.getId());
			SomfyLog.d(logTag, "checkDeviceProxyConnection - Device : " + dad.getId() + " lanAddr : " + lanAddr + " checkIsAnyOne : " + checkIsAnyOne + " isProxy : " + isProxy);
			if(lanAddr != null && checkIsAnyOne)
				return false;
			else if(lanAddr == null)
				isProxy = true;
		}
		return isProxy;
	}
}
