/*
 * Listens on a UDP port for JSON device announcements, turns each into a DeviceWeldaTix and
 * registers it through Static.AddDevice, and can send text broadcasts to the Wi-Fi subnet on the
 * same port. run first finds this host's site-local address and the subnet broadcast address, then
 * holds a Wi-Fi multicast lock and loops on blocking receives. sendBroadcast uses the broadcast
 * address that run stores, so it does nothing until run has reached that step. The socket and lock
 * are released when run exits.
 */
package com.weldatix.app.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.weldatix.app.DeviceWeldaTix;
import com.weldatix.app.DeviceType;
import com.weldatix.app.globals.Static;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

public class UdpServerThread extends Thread {

	private String TAG = "UdpServerThread";

	int serverPort;
	/**
	 * socket, localIPAddress and inetBroadcast stay null until run assigns them; sendBroadcast
	 * reads inetBroadcast from the caller's thread.
	 */
	DatagramSocket socket = null;
    InetAddress localIPAddress = null;
    InetAddress inetBroadcast = null;
	/**
	 * Checked only after receive returns, so setRunning(false) takes effect once another packet
	 * arrives or the socket fails.
	 */
	boolean running;
	public static String WELDATIX_BROADCAST_DISCOVER = "HELLO WELDATIX DEVICES";
	
	public UdpServerThread(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	

	public void run() {
		running = true;

        WifiManager wifiMgr = (WifiManager)Static.gMainContext.getSystemService(Context.WIFI_SERVICE);
        // The lock lets the Wi-Fi stack deliver broadcast packets to the app; the finally block
        // always releases it.
        WifiManager.MulticastLock mMulticastLock = wifiMgr.createMulticastLock("weldatix-udp");
        try {
			localIPAddress = getLocalIpAddress();
            inetBroadcast = getBroadcastAddress(wifiMgr);

            mMulticastLock.acquire();	
			// Binding to the wildcard address accepts packets on serverPort from every interface,
			// including broadcasts.
			socket = new DatagramSocket(serverPort, InetAddress.getByName("0.0.0.0"));
			socket.setBroadcast(true);

			Log.i(TAG, "UDP Server is running on " + socket.getLocalAddress() + " / " + socket.getInetAddress() + " / " +  localIPAddress + " port " + socket.getBroadcast());

			
			while (running) {
				// A new 4096-byte buffer per packet; a longer datagram is cut to that size and
				// will usually fail JSON parsing.
				byte[] recvBuf = new byte[4096];
				DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
				socket.receive(packet);

				InetAddress address = packet.getAddress();
				int port = packet.getPort();

				Log.i(TAG, "Received Broadcast from: " + address + ":" + port + "\n");

                // Drops packets this host sent itself; if getLocalIpAddress found nothing,
                // localIPAddress is null and nothing is dropped here.
                if(address.equals(localIPAddress))
                {
                    Log.i(TAG, "Own Broadcast, discard...");
                    continue;
                }

				// Only the received length is decoded, so bytes left over in the buffer are
				// ignored.
				String szBroadcast = new String(recvBuf, 0, packet.getLength());
				Log.v(TAG, "Data: " + szBroadcast );
					
				// A missing key or wrong type makes getString or getInt throw; the catch below
				// logs it and the loop moves on to the next packet.
				try {
					JSONObject jsonObj = new JSONObject(szBroadcast);
                    String szDeviceType = jsonObj.getString("DeviceType").trim();
                    String szDeviceVersion = jsonObj.getString("DeviceVersion").trim();
                    String szInternalDeviceID = jsonObj.getString("DeviceID").trim();
                    String szInternalNetworkMAC = jsonObj.getString("DeviceMAC").trim();
                    String szDeviceName = jsonObj.getString("DeviceName").trim();
                    String szDeviceIP = jsonObj.getString("DeviceIP").trim();
                    int iLastLedMode = jsonObj.getInt("LedStatus");

                    DeviceWeldaTix newDevice = new DeviceWeldaTix();
                    newDevice.setInternalDeviceID(szInternalDeviceID);
                    newDevice.setInternalNetworkMAC(szInternalNetworkMAC);
                    newDevice.setDeviceType(DeviceType.WeldaTixController);
                    newDevice.setWeldaTixDeviceType(newDevice.getWeldaTixDeviceTypes(szDeviceType));
                    newDevice.setLastLedMode(iLastLedMode);
                    newDevice.setDeviceName(szDeviceName);
                    newDevice.setDeviceVersion(szDeviceVersion);
                    newDevice.setIPAddress(szDeviceIP);
                    // Called after the ID and MAC setters above.
                    newDevice.setDeviceID();
                    newDevice.setIsOnline(true);

                    newDevice.LoadConfig();

                    // Name, version and IP are set again after LoadConfig, so the values from the
                    // packet hold even if LoadConfig changes them.
                    newDevice.setDeviceName(szDeviceName);
                    newDevice.setDeviceVersion(szDeviceVersion);
                    newDevice.setIPAddress(szDeviceIP);
                    // The device is registered before LoadConfigFromController runs.
                    Static.AddDevice(newDevice, true);

                    newDevice.LoadConfigFromController();


				} catch (Exception e) {
					Log.e(TAG, "run json parse failed: " + e.getMessage());
				}		
				
					
			}
			Log.i(TAG, "UDP Server ended");

		} 
		catch (SocketException e) {
			Log.e(TAG, "run SocketException: " + e.getMessage());
		}		
		catch (IOException e) {
			Log.e(TAG, "run IOException: " + e.getMessage());
		} finally
		{
			// socket is null if the address lookup or the socket constructor threw first.
			if(socket != null)
			{
				socket.close();
				Log.i(TAG, "socket.close()");
			}
            mMulticastLock.release();	
		}

	}


    /**
     * Sends messageStr to the subnet broadcast address on serverPort; returns silently if run has
     * not yet computed that address, and logs and drops any send failure.
     */
    public void sendBroadcast(String messageStr) {
        if(inetBroadcast == null)
            return;

        // Open a random port to send the package; it is closed when the try ends
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            byte[] sendData = messageStr.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, inetBroadcast, serverPort);
            socket.send(sendPacket);
            Log.i(TAG, "Broadcast packet sent to: " + inetBroadcast.getHostAddress());
        } catch (IOException e) {
            Log.e(TAG, "sendBroadcast Exception: " + e.getMessage());
            return;
        }
    }

    private InetAddress getBroadcastAddress(WifiManager wifi) throws IOException {
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Returns the first site-local address of the first interface that has one; if none is found
     * or listing fails, it returns null.
     */
    private InetAddress getLocalIpAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip = inetAddress;
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getLocalIpAddress Exception: " + e.getMessage());
        }
        return ip;
    }
}
