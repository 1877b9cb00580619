/*
 * Holds the network setup: Wi-Fi SSID, security type and key, PIN, DHCP or static addressing, and
 * latitude and longitude. Each address is stored twice, as a dotted string and as a packed int
 * from convertIp. Each address setter updates both forms together, so the pair stays in step. The
 * object moves between Android components as a Parcelable, with writeToParcel and the Parcel
 * constructor handling the fields in one fixed order. toString passes the SSID, key and PIN
 * through Utils.EncryptData before concatenating them.
 */
package com.belretec.somfy.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belretec.somfy.view.Utils;

import java.util.StringTokenizer;

/**
 * This class is used to store information about the network of the Gateway.
 * 
 * @see DeviceID
 */
public class NetConfig implements Parcelable{

	/**
	 * Plain int codes. setSecurityType and setConnectionType store any int without checking it
	 * against these.
	 */
	public static final int SECURITY_NONE 	= 0;
	public static final int SECURITY_WPA 	= 1;
	public static final int SECURITY_WEP 	= 2;
	public static final int SECURITY_WPA2 	= 3;
	
	public static final int CONNECTION_DHCP		= 0;
	public static final int CONNECTION_STATIC	= 1;

	private DeviceID	deviceId;
	private String		SSID;
	private int 		securityType;
	private String		wifiKey;
	private String 		ip;
	private String 		networkMask;
	private String 		gateway;
	private String 		dns;
	/**
	 * Boxed so it can hold null. It is parcelled with writeValue and readValue, which keep a null
	 * apart from 0.
	 */
	private Short       PIN;
	
	//Packed info
	private int			numIp;
	/**
	 * Like numIp, these change only in the matching setter or when read back from a Parcel.
	 * Assigning the string fields any other way would leave them stale.
	 */
	private int 		numMask;
	private int 		numGw;
	private int 		numDns;
	
	//Config info fields
	private int			connectionType;
	private float		lat;
	private float 		lon;
	
	public NetConfig(DeviceID deviceId) {
		this.deviceId = deviceId;
		// The strings start empty rather than null. The packed ints stay 0, which is also what
		// convertIp returns for an empty string.
		this.SSID = this.wifiKey = this.ip = this.networkMask = this.gateway = this.dns = "";
		PIN = 0;
	}

	public DeviceID getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(DeviceID deviceId) {
		this.deviceId = deviceId;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String sSID) {
		SSID = sSID;
	}

	public int getSecurityType() {
		return securityType;
	}

	public void setSecurityType(int securityType) {
		this.securityType = securityType;
	}

	public String getWifiKey() {
		return wifiKey;
	}

	public void setWifiKey(String wifiKey) {
		this.wifiKey = wifiKey;
	}

	public Short getPIN(){
	    return PIN;
    }

    public void setPIN(Short pin){
	    PIN = pin;
    }
    
	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
		// Recomputed on every set, so getNumIp matches the ip string set through here.
		numIp = NetConfig.convertIp(ip);
	}

	public String getNetworkMask() {
		return networkMask;
	}

	public void setNetworkMask(String networkMask) {
		this.networkMask = networkMask;
		numMask = NetConfig.convertIp(networkMask);
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
		numGw = NetConfig.convertIp(gateway);
	}

	public String getDns() {
		return dns;
	}

	public void setDns(String dns) {
		this.dns = dns;
		numDns = NetConfig.convertIp(dns);
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public int getNumIp() {
		return numIp;
	}

	public int getNumMask() {
		return numMask;
	}

	public int getNumGw() {
		return numGw;
	}

	public int getNumDns() {
		return numDns;
	}

	@Override
	public String toString() {
		return "NetConfig [SSID=" + (SSID != null ? Utils.EncryptData(SSID) : "") + ", securityType=" + securityType + ", wifiKey=" + (wifiKey != null ? Utils.EncryptData(wifiKey) : "") + ", Pin=" + Utils.EncryptData("" + PIN) + ", connectionType=" + connectionType + ", ip=" + ip + ", numIp=" + numIp + ", networkMask=" + networkMask + ", numMask=" + numMask + ", gateway="
				+ gateway + ", numGw=" + numGw + ", dns=" + dns + ", numDns=" + numDns + ", lat=" + lat + ", lon=" + lon + "]";
	}

	public static int convertIp(String ipAddr)
	{
		int ipInt = 0;
		
		if (ipAddr == null) return (ipInt);   
        
        StringTokenizer st = new StringTokenizer(ipAddr, ".");
        
        try {
        	while (st.hasMoreElements())
        	{
        		ipInt =(ipInt<<8) | (Integer.parseInt((st.nextToken())) & 0xFF);
        	}         	
        } catch (NumberFormatException ex) {
            System.out.println("convertIp - Invalid IP `" + ipAddr + "' - " + ex.toString());
        }
        
        return (ipInt);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly, because Parcel data
		// carries no field names. deviceId must be non-null, since toLong is called on it.
		dest.writeLong( deviceId.toLong() );  
		dest.writeString( SSID );
		dest.writeInt( securityType );
		dest.writeString( wifiKey );
		dest.writeInt( connectionType );
		dest.writeString( ip );
		dest.writeInt( numIp );
		dest.writeString( networkMask );
		dest.writeInt( numMask );
		dest.writeString( gateway );
		dest.writeInt( numGw );
		dest.writeString( dns );
		dest.writeInt( numDns );
		dest.writeFloat( lat );
		dest.writeFloat( lon );
		dest.writeValue( PIN );
	}

	public NetConfig( Parcel in ) {
		// Rebuilds the device id from the long that writeToParcel wrote with toLong.
		deviceId		= deviceId.fromLong( in.readLong() );
		SSID			= in.readString();
		securityType	= in.readInt();
		wifiKey			= in.readString();
		connectionType	= in.readInt();
		ip				= in.readString();
		numIp			= in.readInt();
		networkMask		= in.readString();
		numMask			= in.readInt();
		gateway			= in.readString();
		numGw			= in.readInt();
		dns 			= in.readString();
		numDns			= in.readInt();
		lat 			= in.readFloat();
		lon 			= in.readFloat();
		PIN				= (Short) in.readValue( Short.class.getClassLoader() );
	}
	
	/**
	 * Lets Android recreate NetConfig objects from a Parcel, for example when one is passed in an
	 * Intent or Bundle.
	 */
	public static final Parcelable.Creator<NetConfig> CREATOR = new Parcelable.Creator<NetConfig>() {  
																public NetConfig createFromParcel(Parcel in) { return new NetConfig(in); }
																public NetConfig[] newArray(int size) { return new NetConfig[size]; }  
															  };  
}
