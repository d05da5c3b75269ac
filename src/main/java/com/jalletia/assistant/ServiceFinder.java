/*
 * Finds services on the local network over UDP. A background thread started by the constructor
 * binds a listener socket on the local IP at AppConfig.FindServicePort and hands each reply to the
 * ServiceFinderEventNotify, while beginFind multicasts the local IP and the listener's port to
 * group 224.0.0.1. mListenerSocket is shared by the receive thread, the sender thread in beginFind
 * and stop. beginFind polls until it is bound, and stop closes it, which makes the blocked receive
 * throw and ends the loop.
 */
package com.jalletia.assistant;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalletia.assistant.util.AppConfig;
import com.jalletia.assistant.util.LogUtil;
import com.jalletia.assistant.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

class ServiceFinder {
    /**
     * Receives each parsed reply; it is called on the receive thread, not the UI thread.
     */
    private ServiceFinderEventNotify mNotifier = null;
    /**
     * Written by the receive thread and read by beginFind and stop on other threads; it is null
     * until the receive thread creates it, and again after stop.
     */
    private DatagramSocket mListenerSocket;
    /**
     * Created and acquired in allowMulticast; it stays null when the WifiManager service is
     * unavailable.
     */
    WifiManager.MulticastLock multicastLock;

    public ServiceFinder(ServiceFinderEventNotify notifier,
                         final Context context) {
        mNotifier = notifier;
        // Starting the receive loop from the constructor means mListenerSocket is set on another
        // thread, so beginFind waits until it is bound.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                recvDataLoop(context);
            }
        });
        t.start();
    }

    /**
     * Closing the socket makes a receive blocked in recvDataLoop throw, so the loop ends through
     * its catch block; a second call does nothing because the field is nulled.
     */
    public void stop() {
        if (mListenerSocket != null) {
            mListenerSocket.close();
            mListenerSocket = null;
        }
    }

    /**
     * Each reply is expected as "hostname:::ip"; a datagram without the separator is skipped.
     */
    private void recvDataLoop(Context context) {
        try {
            allowMulticast(context);
            // Created unbound so setReuseAddress can be applied before bind, since the multicast
            // socket in beginFind binds the same port.
            mListenerSocket = new DatagramSocket(null);
            mListenerSocket.setReuseAddress(true);
            String localIp = NetworkUtil.getIp(context);
            SocketAddress address = new InetSocketAddress(
                    InetAddress.getByName(localIp), AppConfig.FindServicePort);
            mListenerSocket.bind(address);
            // A reply longer than 256 bytes is cut to the buffer size when received.
            byte[] recvBuff = new byte[256];
            DatagramPacket recvPacket = new DatagramPacket(recvBuff,
                    recvBuff.length);
            // The multicast lock is released once, before the first receive, so it stays held
            // only until the loop starts. If WifiManager was null, multicastLock is null here and
            // the loop ends at once.
            multicastLock.release();
            while (true) {
                mListenerSocket.receive(recvPacket);
                String[] arrSvcInfo = new String(recvBuff, 0,
                        recvPacket.getLength(), "UTF-8").split(":::");
                if (arrSvcInfo.length < 2)
                    continue;
                String hostname = arrSvcInfo[0];
                String ip = arrSvcInfo[1];
                Log.i("FindService.RecvDataLoop()", "Receive one service " + ip);
                // Runs on this background thread, so the notifier has to move to the UI thread
                // itself.
                mNotifier.onFindService(ip, hostname);
            }
        } catch (Exception eX) {
            LogUtil.LogException("FindService.RecvDataLoop()", eX);
            // The lock is still held here only when the failure came before the release above, for
            // example when bind fails.
            if (multicastLock != null && multicastLock.isHeld())
                multicastLock.release();
        }
    }

    public void beginFind(final Context context) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                MulticastSocket socket = null;
                try {
                    // Waits up to 100 × 20 ms = 2 seconds for the receive thread to bind; if it
                    // never does, getLocalPort below throws on the null field and the catch logs
                    // it.
                    for (int i = 0; i < 100 && (mListenerSocket == null || !mListenerSocket.isBound()); i++)
                        Thread.sleep(20);
                    socket = new MulticastSocket(AppConfig.FindServicePort);
                    InetAddress groupAddr = InetAddress.getByName("224.0.0.1");
                    socket.joinGroup(groupAddr);
                    String info = NetworkUtil.getIp(context) + ":"
                            + mListenerSocket.getLocalPort();
                    // getBytes uses the platform default charset.
                    byte[] data = info.getBytes();
                    DatagramPacket packet = new DatagramPacket(data,
                            data.length, groupAddr, AppConfig.FindServicePort);
                    socket.send(packet);
                    socket.close();
                } catch (Exception eX) {
                    LogUtil.LogException("FindService.BeginFind", eX);
                    if (socket != null)
                        socket.close();
                }
            }
        });
        t.start();
    }

    /**
     * Wi-Fi may drop multicast packets unless a multicast lock is held; the lock taken here is
     * released in recvDataLoop.
     */
    private void allowMulticast(Context context) {
        // 打开WIFI的UDP包接收支持
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            multicastLock = manager.createMulticastLock("LjyAssistant.udp.wifi");
            multicastLock.acquire();
        }
    }
}
