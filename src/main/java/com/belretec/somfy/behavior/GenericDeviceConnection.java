/*
 * Holds one device endpoint (IP address, port and a proxy flag) and lazily opens, caches and
 * reuses a TCP SocketChannel and a UDP MulticastSocket to it. createSocketChannel returns the
 * cached channel unless asked for a new one. createUdpSocket reuses its socket but resets the
 * receive timeout on every call. closeSockets closes both and clears the fields, so the next
 * create call opens fresh sockets. The socket fields are package-visible and unsynchronized, so
 * every holder of an instance shares the same two sockets.
 */
package com.belretec.somfy.behavior;

import android.util.Log;

import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.view.SomfyLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.channels.SocketChannel;
import java.util.Random;

public class GenericDeviceConnection {

   private static final String TAG = "GenDevCon";
   
   /**
    * Cached TCP channel; it is null until the first successful createSocketChannel, and again
    * after a failed connect or closeSockets.
    */
   SocketChannel       sc;
   /**
    * Cached UDP socket; once created it stays connected to the address and port it was opened
    * with, so a later setIpPort has no effect on it until closeSockets clears it.
    */
   MulticastSocket     socket;

   public String               ipAddr;
   public int                  ipPort;
   /**
    * Only stored here; nothing in this class reads it.
    */
   public boolean              isProxy;
   
   public GenericDeviceConnection(String ip, int port, boolean proxied) {
      ipAddr = ip;
      ipPort = port;
      isProxy = proxied;
   }
   
   public String getIpAddress() {
      return ipAddr;
   }
   
   public void setIpPort(int port) {
      ipPort = port;
   }

   /**
    * Opens a new channel only when none is cached or forceNew is true; otherwise it returns the
    * existing one without checking that it is still connected.
    */
   public SocketChannel createSocketChannel(boolean forceNew) throws IOException {
      if (sc == null || forceNew) {
         SomfyLog.d(TAG,"Opening TCP/IP connection to: " + ipAddr + ":" + ipPort + ":" + forceNew);
         if (sc != null) {
            // The field is cleared before close so that, if close throws, the stale channel is not
            // handed out by the next call.
            SocketChannel old = sc;
            sc = null;
            old.close();
         }
         sc = SocketChannel.open();
         try {
            // Socket options are set before connect, so they apply from the first byte exchanged.
            sc.socket().setSoTimeout(ProtoConstants.SOCK_READ_TO);
            sc.socket().setReuseAddress(true);
            sc.socket().setKeepAlive(true);
            sc.socket().connect(new InetSocketAddress(ipAddr, ipPort), ProtoConstants.SOCK_CONNECT_TO);
         } catch (IOException e) {
            // A failed connect clears and closes the channel, so the next call retries from
            // scratch instead of returning an unconnected channel; the original exception is
            // rethrown.
            SocketChannel failed = sc;
            sc = null;
            failed.close();
            throw e;
         }
      }
      return sc;
   }
   
   public DatagramSocket createUdpSocket(int command) throws IOException {
      if (socket == null) {
         SomfyLog.d(TAG,"Opening UDP connection to: " + ipAddr + ":" + ipPort);
         socket = new MulticastSocket();
         socket.setReuseAddress(true);
         socket.setBroadcast(true);
         socket.connect(new InetSocketAddress(ipAddr,ipPort));
      }
      // The timeout is reset on every call, not only on creation: nextInt(1001) yields 0 to 1000,
      // so for example 437 gives 1937 ms, always within 1500 to 2500 ms.
      socket.setSoTimeout(getRandomUDPTimeout());
      // These commands use a fixed 5 second timeout instead of the random one
      if(command == ProtoConstants.CMD_SMF_LOG_GET ||
              command == ProtoConstants.CMD_SMF_CONFIG_GET ||
              command == ProtoConstants.CMD_SMF_CONFIG_SET){
         Log.d("UDP_SCOKET","Command timeout reset");
         socket.setSoTimeout(5000);
      }
      return socket;
   }

   private int getRandomUDPTimeout() {
      Random  r = new Random();
      return r.nextInt(1001) + 1500;
   }
   
   /**
    * The TCP channel is closed first; if its close throws, the method exits before the UDP socket
    * is touched.
    */
   public void closeSockets() throws IOException {
      if (sc != null) {
         sc.close();
         sc = null;
      }

      if (socket != null) {
         socket.close();
         socket = null;
      }
   }
}
