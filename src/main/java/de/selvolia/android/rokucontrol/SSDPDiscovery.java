/*
 * Searches the local network for UPnP media renderers with SSDP on a background thread. Each round
 * opens a fresh multicast socket, sends one M-SEARCH, gathers replies until a two-second receive
 * timeout, closes the socket and then hands the replies to the subclass. Rounds repeat up to
 * maxLoops times or until halt clears the running flag. A Wi-Fi multicast lock, created through
 * multicastLock before the thread starts, is held from the start of run to its end.
 */
package de.selvolia.android.rokucontrol;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

public abstract class SSDPDiscovery extends Thread {
    private static final int SSDP_PORT = 1900;
    private static final String DISCOVER_MESSAGE_MEDIARENDERER = "M-SEARCH * HTTP/1.1\r\nST: urn:schemas-upnp-org:device:MediaRenderer\r\nMX: 5\r\nMAN: \"ssdp:discover\"\r\nHOST: 239.255.255.250:1900\r\n\r\n";

    private static final String LOG_TAG = "rokucontrol.SSDPDiscovery";

    /**
     * Upper bound on discovery rounds; the constructor's argument replaces this default.
     */
    private int maxLoops = 20;
    private volatile boolean running = true;
    private WifiManager.MulticastLock multicastLock;
    private MulticastSocket socket;
    private byte[] buffer;
    private InetAddress multicastAddress;

    public SSDPDiscovery(int maxLoops) {
        this.maxLoops = maxLoops;
        try {
            // The request is encoded once and reused as the payload of every round.
            buffer = DISCOVER_MESSAGE_MEDIARENDERER.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public SSDPDiscovery multicastLock(WifiManager wifiManager) {
        this.multicastLock = wifiManager.createMulticastLock("de.selvolia.android.rokucontrol.MULTICAST_LOCK");
        // Without reference counting, the single release at the end of run frees the lock however
        // often it was acquired.
        this.multicastLock.setReferenceCounted(false);
        return this;
    }

    @Override
    public void run() {
        if (multicastLock != null) {
            multicastLock.acquire();
        }
        int loopCount = 0;
        // loopCount is incremented inside the test, so with maxLoops 3 postProgress sees 1, 2 and
        // 3. running is only checked between rounds.
        while (running && loopCount++ < maxLoops) {

            LinkedList<DatagramPacket> recPackets = new LinkedList<DatagramPacket>();
            try {
                // A system property may replace the group address. For a non-multicast address the
                // join below is skipped and the search is sent straight to that host.
                multicastAddress = InetAddress.getByName(System.getProperty("rokucontrol.ssdp.address", "239.255.255.250"));
                socket = new MulticastSocket(SSDP_PORT);
                socket.setReuseAddress(true);
                socket.setSoTimeout(2000);
                socket.setTimeToLive(2);
                if (multicastAddress.isMulticastAddress()) {
                    socket.joinGroup(multicastAddress);
                }

                DatagramPacket discoverPacket = new DatagramPacket(buffer, buffer.length, multicastAddress, SSDP_PORT);
                socket.send(discoverPacket);
                Log.d(LOG_TAG, "SSDP discover sent");
                postProgress(loopCount);
                // collect answers until the socket times out
                while (true) {
                    // A new buffer for each packet keeps every stored reply's bytes separate,
                    // since the packets are read only after the loop ends.
                    byte[] recbuf = new byte[8192];
                    DatagramPacket packet = new DatagramPacket(recbuf, recbuf.length);
                    socket.receive(packet);
                    recPackets.add(packet);
                }

            }
            catch (SocketTimeoutException e) {
                Log.d(LOG_TAG, "Timeout");
                // ignore
            }
            catch (IOException e) {
                Log.e(LOG_TAG, e.toString());
            }
            finally {
                // Each round binds a socket of its own, so it is closed when the round ends.
                if (socket != null) {
                    socket.close();
                }
            }

            // Replies reach the subclass only after the socket is closed, in the order they
            // arrived.
            for (DatagramPacket packet : recPackets) {
                onReceivedPacket(packet);
            }
        }
        if (multicastLock != null) {
            multicastLock.release();
        }
    }

    protected abstract void postProgress(int loopCount);

    protected abstract void onReceivedPacket(DatagramPacket packet);

    /**
     * Clearing running stops any later round from starting; a round already under way may still
     * run until its receive timeout.
     */
    public void halt() {
        running = false;
        interrupt();
    }
}
