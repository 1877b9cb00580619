package com.belretec.somfy.behavior.discovery;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.BcastStatus;
import com.belretec.somfy.behavior.proto.commands.BcastStatusSerializer;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Broadcast status listener.
 */
public class WrtsiDiscovery {

    /**
     * Multicast group joined in openSocket; the receive port is set separately there.
     */
    private static final byte[] MDNS_ADDR = {(byte)224, (byte)0, (byte)0, (byte)251}; 
    private static final String logTag = "WrtsiDiscovery";
    private static final int CONNECTION_CHECK_INTERVAL = 30 * 1000; //30 SECONDS
    private static final int BROADCAST_CONNECTION_CHECK_INTERVAL = 10 * 1000; //10 SECONDS
    private InetAddress groupAddress;
    private NetworkInterface networkInterface;
    private Listener listener = null;
    private Handler handler = null;
    private MulticastSocket sock = null;
    private ServerRnbl serverRnbl = null;
    private Thread t = null;
    private WifiManager.MulticastLock wifilock;
    private ConnectionIndicatorTimer connIndicatorTimer;
    private BroadcstConnectionIndicatorTimer broadcstConnectionIndicator;
    private Timer connectionTimer;
    private Timer broadcastConectionCheckTimer;
    private boolean isDemoApp;
    private NetUtil netUtil;
    private ConnectivityManager cm;


    /**
     * Any class wishing to receive a broadcast message should implement this
     * interface and register with the Discovery object.
     */
    public static interface Listener
    {
        /**
         * Called for successfully received messages.
         * <p>
         * Note: This code will run on the main UI thread (posted by the {@link WrtsiDiscovery} object).
         */
        public void onBcastStatus(BcastStatus status, String from);
        
    	/**
    	 * Used to indicate if the connection to the device is valid or not.
    	 * Without a valid connection status change events in the UI will not be received.
    	 * @param isConnected if <b>true</b> then there is a valid connection to the device.
    	 */
    	public void checkDeviceConnectionStatus(boolean isConnected);

        /**
         * Used to indicate if the broadcasts from the device are valid or not.
         * @param isConnected if <b>true</b> then there is a valid connection to the device.
         * @param offline if <b>true</b> then the phone and the device are disconnected, so there is no
         * data transfer between them.
         */
        public void checkBroadcastConnectionStatus(boolean isConnected, boolean offline);

    }

    
    /**
     * The receive thread and both timers start here, so callbacks fire before setListener and are
     * dropped while listener is null.
     */
    public WrtsiDiscovery(Handler handler, ConnectivityManager cm, NetUtil netUtil, boolean isDemoApp) {
        this.handler = handler;
        this.cm = cm;
        this.netUtil = netUtil;
        this.isDemoApp = isDemoApp;
        startServer();

    }
    
    /**
     * Sets the single listener that receives the broadcast and connection callbacks.
     * @param l the listener, or <b>null</b> to remove it.
     */
    public void setListener(Listener l) {
    	// Callbacks read listener under this same lock on the handler thread, so once this returns
    	// a cleared listener gets no further calls.
    	synchronized (this) {
    		this.listener = l;
		}
        
    }


    
    /**
     * Checks only the phone's active network, not whether the device is reachable.
     */
    public boolean isOnline() {
        NetworkInfo netInfo = this.cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Class ==> WrtsiDiscovery</br>
     * Called when we received a valid response.<br>
     * We make sure the call back is performed on the handler's thread.
     */
    private class ListenerRnbl implements Runnable {

        
        private BcastStatus status;
        private String hostAddress;
        
        public ListenerRnbl( BcastStatus status, String hostAddress ) {
            this.status = status;
            this.hostAddress = hostAddress;
        }
        
        @Override
        public void run() {
        	synchronized (WrtsiDiscovery.this) {
        		if( listener != null ) {
        			listener.onBcastStatus( status, hostAddress );
        		}
        		
			}
            
        }
        
    }

    /**
     * Class ==> WrtsiDiscovery</br>
     * Receiving broadcasts from the Device
     */
    private class ServerRnbl implements Runnable {
        
        /**
         * stop() clears this, but the loop only rechecks it after receive() returns, so stop()
         * also closes the socket to unblock it.
         */
        private volatile boolean active = true;
        
        public void run() {
            
            // Datagrams longer than 128 bytes are truncated to this buffer before parsing.
            byte[] buf = new byte[128];
            // Cleared only once setup succeeds, so a failed lock or socket setup is retried on the next pass.
            boolean reconnect = true;
            
            while (active) {
                    try {
                        // On Chrome no interface is looked up, and openSocket leaves the socket on
                        // its default interface when networkInterface is null.
                        if(!Utils.isRunningOnChrome()){
                            networkInterface = netUtil.getFirstWifiOrEthernetInterface();
                        }
                        if (networkInterface != null || Utils.isRunningOnChrome()) {
                            
                            if( reconnect ) {
                                synchronized (this) {
                                if (!active) {
                                    break;
                                }
                                groupAddress = InetAddress.getByAddress(MDNS_ADDR);
    
                                if (wifilock == null){
                                    wifilock = netUtil.getWifiManager().createMulticastLock(SomfyApplication.APP_NAME);
                                }
                                // Acquiring only when not held keeps the count at one, so the
                                // single release in stop() frees the lock.
                                wifilock.setReferenceCounted(true);
                                if (!wifilock.isHeld() ) {
                                    wifilock.acquire();
                                }
                                
                                if( sock == null ) {
                                    openSocket();
                                }
                                }
                                reconnect = false;
    
                            }
                            
                            // A new packet each pass resets its length to the full buffer; a
                            // reused packet keeps the previous length.
                            DatagramPacket packet = new DatagramPacket(buf, 0, buf.length);
                            sock.receive(packet);
                            
                            try{
                                // Copies only the received bytes so older, longer packets in buf
                                // are not parsed.
                                byte[] pData = new byte[packet.getLength()];
                                System.arraycopy(packet.getData(), 0, pData, 0, packet.getLength());
                                BcastStatus status = BcastStatusSerializer
                                        .parseBcastStatus(ByteBuffer
                                                .wrap(pData));
                                // Statuses received while the phone has no active network are
                                // dropped.
                                if(isOnline() ){
                                    handler.post(new ListenerRnbl(status, packet
                                            .getAddress().getHostAddress()));
                                }
                            }catch (ParseException e){
                                SomfyLog.w(logTag, e.toString());
                            }
                            
                        }
                    } catch( Exception e ) {
                        SomfyLog.d(logTag, "Broadcast error>>>>"+e.getMessage());
                        e.printStackTrace();
                    }
            }                
            Log.i(logTag, "Server Ending.");
            // Until this runs, startServer sees serverRnbl set and starts no new thread.
            serverRnbl = null;
        }
        

        public synchronized void stop() {
            if(wifilock != null && wifilock.isHeld() ){
                wifilock.release();
            }
            wifilock = null;
            active = false;
            if(sock != null) {
                sock.close();
                sock = null;
            }
            SomfyLog.d(logTag, getClass().getSimpleName()+">>>>>stop bcast "+active);
        }
    }

    
    /**
     * Method ==> WrtsiDiscovery.startServer</br>
     * Starts the broadcast receiving thread and the connection status timers.
     */
    
    public void startServer() {
        Log.d("DeviceFoundIss", "startServer");
        // The demo app never receives broadcasts, but the timers below still run.
        if( !isDemoApp ) {
            if( serverRnbl == null ) {
                serverRnbl = new ServerRnbl();
                t = new Thread(serverRnbl, "BcastServerThr");
                t.start();
            }
        }
        if(connIndicatorTimer == null){
            connIndicatorTimer = new ConnectionIndicatorTimer();
            connectionTimer = new Timer("ConnectionInticatorTimer");
            // First check runs immediately, then every 30 seconds.
            connectionTimer.scheduleAtFixedRate(connIndicatorTimer, 0, CONNECTION_CHECK_INTERVAL);
        }

        if(broadcstConnectionIndicator == null){
            broadcstConnectionIndicator = new BroadcstConnectionIndicatorTimer();
            broadcastConectionCheckTimer = new Timer("BroadcastConnectionTimer");
            // First report runs immediately, then every 10 seconds.
            broadcastConectionCheckTimer.scheduleAtFixedRate(broadcstConnectionIndicator, 0, BROADCAST_CONNECTION_CHECK_INTERVAL);
        }


    }
    
    
    /**
     * Method ==> WrtsiDiscovery.stopServer</br>
     * 
     * Destroys the server socket and server thread forcefully
     * 
     */
    public void stopServer() {
        try {
            Log.d(logTag, "stopServer");
        	// serverRnbl stays set until the thread leaves its loop, so a startServer call in that
        	// window does not restart it.
        	if( serverRnbl != null ) {
        		serverRnbl.stop();
        		t = null;
        	}

        	// The stop flag keeps an already running task from posting; cancel discards later runs
        	// and ends the timer thread.
        	if(connIndicatorTimer != null){
        	    connIndicatorTimer.stop();
        	    connIndicatorTimer = null;
                if(connectionTimer != null){
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
            }

            if(broadcstConnectionIndicator != null){
                broadcstConnectionIndicator.stop();
                broadcstConnectionIndicator = null;
                if(broadcastConectionCheckTimer != null){
                    broadcastConectionCheckTimer.cancel();
                    broadcastConectionCheckTimer = null;
                }
            }

        }catch(Exception e){

        }

    }


    private void openSocket() throws IOException {
        SomfyLog.d(logTag,"openSocket");
        
        // Binds port 55050; the TTL of 2 only limits packets this socket sends.
        sock = new MulticastSocket(55050);
        try {
            sock.setTimeToLive(2);
            sock.setReuseAddress(true);
            if (networkInterface != null) {
                sock.setNetworkInterface(networkInterface);
            }
            sock.joinGroup(groupAddress);
        } catch (IOException e) {
            sock.close();
            sock = null;
            throw e;
        }
        
    }

    private class BroadcstConnectionIndicatorTimer extends TimerTask {
        private boolean isActive = true;
        public void run() {
            if(isActive){
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (WrtsiDiscovery.this) {
                            if( listener != null ) {
                                // Always reports connected and not offline, whatever broadcasts
                                // arrived.
                                listener.checkBroadcastConnectionStatus(true,false);
                            }
                        }
                    }
                });
            }
        }

        private void stop(){
            isActive = false;
        }
    }

    private class ConnectionIndicatorTimer extends TimerTask {

        private boolean isActive = true;
        public void run() {
            if(isActive){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WrtsiDiscovery.this) {

                            if ( listener != null ) {
                                // Passes the phone's network state from isOnline().
                                listener.checkDeviceConnectionStatus(WrtsiDiscovery.this.isOnline());
                            }
                        }
                    }
                });
            }
        }

        private void stop(){
            isActive = false;
        }
    }    
}
