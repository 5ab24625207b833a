/* Stand-in for the classic-Bluetooth library that com.sydanor.net.lan.bt.bluetooth re-packaged (no served version has the
 * single-argument createConnection/getConnection nor the bond event): the members BtHelper calls, on Android's
 * BluetoothAdapter, BluetoothDevice bonding and an ACTION_BOND_STATE_CHANGED receiver. */
package com.sydanor.net.lan.bt.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTManager {
    public static boolean isDebugMode = false;
    private static final String TAG = "BTManager";
    private static volatile BTManager instance;

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Application app;
    private BluetoothAdapter adapter;
    private boolean initialized;

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (device == null || bond == BluetoothDevice.BOND_BONDING) return;
            for (EventObserver o : observers) o.onBondStateChanged(device, bond == BluetoothDevice.BOND_BONDED);
        }
    };

    public static BTManager getInstance() {
        if (instance == null) {
            synchronized (BTManager.class) {
                if (instance == null) instance = new BTManager();
            }
        }
        return instance;
    }

    public synchronized void initialize(Application application) {
        if (initialized) return;
        app = application;
        BluetoothManager bm = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm == null ? null : bm.getAdapter();
        application.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    private BluetoothDevice remote(String mac) {
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) return null;
        return adapter.getRemoteDevice(mac);
    }

    public Connection createConnection(String mac) {
        BluetoothDevice device = remote(mac);
        if (device == null) return null;
        Connection old = connections.get(mac);
        if (old != null) return old;
        Connection c = new Connection(this, device);
        connections.put(mac, c);
        return c;
    }

    public Connection getConnection(String mac) {
        return mac == null ? null : connections.get(mac);
    }

    public void disconnectConnection(String mac) {
        Connection c = mac == null ? null : connections.remove(mac);
        if (c != null) c.release();
    }

    public int getBondState(String mac) {
        BluetoothDevice device = remote(mac);
        try {
            return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
        } catch (SecurityException e) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    public boolean createBond(String mac) {
        BluetoothDevice device = remote(mac);
        try {
            return device != null && device.createBond();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** BluetoothDevice.removeBond is hidden API; it is reached the way such libraries reach it. */
    public boolean removeBond(String mac) {
        BluetoothDevice device = remote(mac);
        if (device == null) return false;
        try {
            Method m = device.getClass().getMethod("removeBond");
            return Boolean.TRUE.equals(m.invoke(device));
        } catch (ReflectiveOperationException | SecurityException e) {
            if (isDebugMode) Log.d(TAG, "removeBond failed: " + e);
            return false;
        }
    }

    public synchronized void destroy() {
        for (Connection c : connections.values()) c.release();
        connections.clear();
        observers.clear();
        if (initialized && app != null) {
            try {
                app.unregisterReceiver(bondReceiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
        }
        initialized = false;
    }

    void notifyRead(BluetoothDevice device, byte[] value) {
        main.post(() -> {
            for (EventObserver o : observers) o.onRead(device, value);
        });
    }

    void notifyWrite(BluetoothDevice device, String tag, byte[] value, boolean ok) {
        main.post(() -> {
            for (EventObserver o : observers) o.onWrite(device, tag, value, ok);
        });
    }

    void notifyConnectionState(BluetoothDevice device, int state) {
        if (isDebugMode) Log.d(TAG, device.getAddress() + " state " + state);
        main.post(() -> {
            for (EventObserver o : observers) o.onConnectionStateChanged(device, state);
        });
    }
}
