/* Stand-in for the classic-Bluetooth library that com.sydanor.net.lan.bt.bluetooth re-packaged: one RFCOMM link to a
 * device, on Android's BluetoothSocket; a reader thread delivers what the device sends, writes run one at a time. */
package com.sydanor.net.lan.bt.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connection {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PAIRED = 3;
    public static final int STATE_CONNECTED = 4;

    private final BTManager manager;
    private final BluetoothDevice device;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile BluetoothSocket socket;
    private volatile int state = STATE_DISCONNECTED;

    Connection(BTManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED && socket != null && socket.isConnected();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        manager.notifyConnectionState(device, newState);
    }

    public void connect(UUID uuid, ConnectCallback callback) {
        if (state == STATE_CONNECTING || isConnected()) return;
        setState(STATE_CONNECTING);
        Thread t = new Thread(() -> {
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(uuid);
                s.connect();
                socket = s;
                setState(STATE_CONNECTED);
                if (callback != null) callback.onSuccess();
                read(s);
            } catch (IOException | SecurityException e) {
                close();
                if (callback != null) callback.onFail("connect failed: " + e.getMessage(), e);
            }
        }, "BTConnection-" + device.getAddress());
        t.setDaemon(true);
        t.start();
    }

    private void read(BluetoothSocket s) {
        byte[] buf = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            int len;
            while ((len = in.read(buf)) >= 0) {
                if (len > 0) manager.notifyRead(device, Arrays.copyOf(buf, len));
            }
        } catch (IOException ignored) {
            // the link is gone
        }
        close();
    }

    public void writeImmediately(String tag, byte[] value, WriteCallback callback) {
        writer.execute(() -> {
            boolean ok = false;
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.getOutputStream().write(value);
                    s.getOutputStream().flush();
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                }
            }
            if (callback != null) callback.onWrite(device, tag, value, ok);
            manager.notifyWrite(device, tag, value, ok);
        });
    }

    public void disconnect() {
        close();
    }

    void release() {
        close();
        writer.shutdownNow();
    }

    private void close() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        setState(STATE_DISCONNECTED);
    }
}
