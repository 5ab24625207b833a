/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (Ble): the members this app calls, doing the work on
 * Android's BluetoothManager / BluetoothAdapter / BluetoothLeScanner / BluetoothGatt. Every GATT operation and every
 * callback to the app runs on one "Ble" thread; GATT operations of a connection are queued, one outstanding at a time.
 * Each event goes to the callback of the call (if any) and to the wrapper set with options().setBleWrapperCallback.
 * One hook, setPeripheral, lets a peripheral without a radio be present at an address (see Peripheral). */
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadDescCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

public class Ble<T extends BleDevice> {
    private static final String TAG = "Ble";

    /** Failure codes of this library; GATT failures pass the GATT status instead. */
    public static final int FAILED_NOT_INIT = 2000;
    public static final int FAILED_BLUETOOTH_OFF = 2001;
    public static final int FAILED_NOT_CONNECTED = 2002;
    public static final int FAILED_NOT_FOUND = 2003;
    public static final int FAILED_OPERATION = 2004;
    public static final int FAILED_TIMEOUT = 2005;
    public static final int FAILED_MAX_CONNECT = 2006;
    public static final int FAILED_DISCOVER_SERVICES = 2007;
    public static final int FAILED_SCAN = 2008;

    public static final int REQUEST_ENABLE_BT = 1;
    private static final long OPERATION_TIMEOUT = 5000;
    private static final long RETRY_DELAY = 500;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    /** The settings the app gives before create(). */
    public static class Options {
        boolean throwBleException;
        boolean autoConnect;
        boolean ignoreRepeat;
        int serviceBindFailedRetryCount = 3;
        int connectFailedRetryCount = 3;
        long connectTimeout = 10_000;
        int maxConnectNum = 7;
        long scanPeriod = 12_000;
        UUID uuidService;
        UUID uuidWriteCha;
        UUID uuidNotifyCha;
        BleWrapperCallback<?> bleWrapperCallback;
        private final BleFactory factory = new BleFactory();

        public Options setLogBleEnable(boolean enable) {
            BleLog.enabled = enable;
            return this;
        }

        /** With it, an exception thrown by an app callback is logged with its stack trace. */
        public Options setThrowBleException(boolean throwBleException) {
            this.throwBleException = throwBleException;
            return this;
        }

        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /** With it, a device is reported once per scan. */
        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options setServiceBindFailedRetryCount(int count) {
            this.serviceBindFailedRetryCount = count;
            return this;
        }

        public Options setConnectFailedRetryCount(int count) {
            this.connectFailedRetryCount = count;
            return this;
        }

        public Options setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Options setMaxConnectNum(int maxConnectNum) {
            this.maxConnectNum = maxConnectNum;
            return this;
        }

        public Options setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options setUuidService(UUID uuid) {
            this.uuidService = uuid;
            return this;
        }

        public Options setUuidWriteCha(UUID uuid) {
            this.uuidWriteCha = uuid;
            return this;
        }

        public Options setUuidNotifyCha(UUID uuid) {
            this.uuidNotifyCha = uuid;
            return this;
        }

        public Options setBleWrapperCallback(BleWrapperCallback<?> callback) {
            this.bleWrapperCallback = callback;
            return this;
        }

        public BleFactory getFactory() {
            return factory;
        }

        public Ble<?> create(Context context, InitCallback callback) {
            Ble<?> ble = getInstance();
            ble.init(context, callback);
            return ble;
        }
    }

    private static final Options OPTIONS = new Options();
    private static Ble<?> instance;

    public static Options options() {
        return OPTIONS;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends BleDevice> Ble<T> getInstance() {
        if (instance == null) {
            instance = new Ble<>();
        }
        return (Ble<T>) instance;
    }

    /** One connection (or connection attempt) and its queue of GATT operations. */
    private final class Connection {
        final T device;
        BluetoothGatt gatt;
        int retries;
        int discoverRetries;
        final ArrayDeque<GattOp> ops = new ArrayDeque<>();
        GattOp current;
        final Map<UUID, BleNotifyCallback<T>> notifyCallbacks = new HashMap<>();
        final Runnable connectTimeout = () -> attemptFailed(this, FAILED_TIMEOUT);
        final Runnable opTimeout = () -> {
            GattOp op = current;
            current = null;
            if (op != null) op.fail(FAILED_TIMEOUT);
            next(this);
        };

        Connection(T device) {
            this.device = device;
        }
    }

    /** One GATT operation: start() returns 0 when the operation is under way, else a failure code. */
    private abstract class GattOp {
        Connection connection;

        abstract int start(BluetoothGatt gatt);

        abstract void fail(int code);

        /** Completion of a write (characteristic or descriptor). */
        void done(int status) {}

        /** Completion of an RSSI read or an MTU request. */
        void done(int value, int status) {}

        void read(BluetoothGattCharacteristic characteristic, int status) {}

        void readDescriptor(BluetoothGattDescriptor descriptor, int status) {}

        T device() {
            return connection.device;
        }
    }

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private final BleRequest bleRequest = new BleRequest(this);
    private final Map<String, T> devices = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, List<BleConnectCallback<T>>> connectCallbacks = new ConcurrentHashMap<>();
    private volatile BleStatusCallback statusCallback;
    private volatile boolean scanning;
    private BleScanCallback<T> scanCallback;
    private final Set<String> reported = new HashSet<>();
    private final Runnable stopScanTask = this::doStopScan;

    private Ble() {
        startThread();
    }

    private void startThread() {
        HandlerThread thread = new HandlerThread("Ble");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private void init(Context context, InitCallback callback) {
        if (this.context != null) {
            // created again (a new application, as in each Robolectric test): start from no devices
            handler.removeCallbacksAndMessages(null);
            for (Connection connection : connections.values()) closeGatt(connection);
            connections.clear();
            devices.clear();
            connectCallbacks.clear();
            scanning = false;
            scanCallback = null;
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            callback.failed(FAILED_NOT_INIT);
            return;
        }
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
                if (state == BluetoothAdapter.STATE_OFF) {
                    // the radio is off: the scan and every connection are gone
                    post(() -> {
                        doStopScan();
                        for (Connection connection : new ArrayList<>(connections.values())) {
                            lost(connection, FAILED_BLUETOOTH_OFF);
                        }
                    });
                }
                BleStatusCallback status = statusCallback;
                if (status != null) call(() -> status.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        callback.success();
    }

    // ---------------------------------------------------------------- adapter

    public boolean isBleEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to switch Bluetooth on (ACTION_REQUEST_ENABLE). */
    public void turnOnBlueTooth(Activity activity) {
        if (adapter == null || adapter.isEnabled()) return;
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (activity != null) {
            activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @SuppressWarnings("deprecation")
    public void turnOffBlueTooth() {
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            adapter.disable();
        } catch (SecurityException e) {
            BleLog.e(TAG, "turnOffBlueTooth: " + e);
        }
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        this.statusCallback = callback;
    }

    // ---------------------------------------------------------------- devices

    public T getBleDevice(String address) {
        return address == null ? null : devices.get(address);
    }

    public List<T> getConnectedDevices() {
        List<T> list = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.device.isConnected()) list.add(connection.device);
        }
        return list;
    }

    public BleRequest getBleRequest() {
        return bleRequest;
    }

    BluetoothGatt gattOf(String address) {
        Connection connection = address == null ? null : connections.get(address);
        return connection == null ? null : connection.gatt;
    }

    @SuppressWarnings("unchecked")
    private T deviceOf(String address, String name) {
        T device = devices.get(address);
        if (device == null) {
            device = (T) OPTIONS.getFactory().create(address, name);
            devices.put(address, device);
        } else if (device.getBleName() == null && name != null) {
            device.setBleName(name);
        }
        return device;
    }

    // ---------------------------------------------------------------- scan

    /** Scans for scanPeriod ms (the options' period when 0 or less), or until stopScan. */
    public void startScan(BleScanCallback<T> callback, long scanPeriod) {
        post(() -> {
            if (scanning) {
                scanCallback = callback;
                return;
            }
            BluetoothLeScanner scanner = isBleEnable() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                scanFailed(callback, adapter == null ? FAILED_NOT_INIT : FAILED_BLUETOOTH_OFF);
                return;
            }
            scanCallback = callback;
            scanning = true;
            reported.clear();
            if (callback != null) call(callback::onStart);
            each(BleWrapperCallback::onStart);
            try {
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leScanCallback);
            } catch (RuntimeException e) {
                BleLog.e(TAG, "startScan: " + e);
                scanning = false;
                scanFailed(callback, FAILED_SCAN);
                return;
            }
            handler.postDelayed(stopScanTask, scanPeriod > 0 ? scanPeriod : OPTIONS.scanPeriod);
            for (Map.Entry<String, Peripheral> e : PERIPHERALS.entrySet()) {
                ScanRecord record = new ScanRecord(e.getValue().getScanRecord(), e.getValue().getName());
                post(() -> scanned(e.getKey(), record, null, PERIPHERAL_RSSI));
            }
        });
    }

    public void stopScan() {
        post(this::doStopScan);
    }

    public boolean isScanning() {
        return scanning;
    }

    private void doStopScan() {
        handler.removeCallbacks(stopScanTask);
        if (!scanning) return;
        scanning = false;
        try {
            BluetoothLeScanner scanner = isBleEnable() ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(leScanCallback);
        } catch (RuntimeException e) {
            BleLog.e(TAG, "stopScan: " + e);
        }
        BleScanCallback<T> callback = scanCallback;
        scanCallback = null;
        if (callback != null) call(callback::onStop);
        each(BleWrapperCallback::onStop);
    }

    private void scanFailed(BleScanCallback<T> callback, int code) {
        if (callback != null) call(() -> callback.onScanFailed(code));
        each(w -> w.onScanFailed(code));
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            post(() -> onScanned(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            post(() -> {
                for (ScanResult result : results) onScanned(result);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            post(() -> {
                if (!scanning) return;
                handler.removeCallbacks(stopScanTask);
                scanning = false;
                BleScanCallback<T> callback = scanCallback;
                scanCallback = null;
                scanFailed(callback, errorCode);
            });
        }
    };

    private void onScanned(ScanResult result) {
        if (!scanning || result == null || result.getDevice() == null) return;
        scanned(result.getDevice().getAddress(), ScanRecord.of(result.getScanRecord()), result.getDevice(), result.getRssi());
    }

    /** One advertisement of the device at address (remote, when given, names it if the record does not). */
    private void scanned(String address, ScanRecord record, BluetoothDevice remote, int rssi) {
        if (!scanning) return;
        if (OPTIONS.ignoreRepeat && !reported.add(address)) return;
        String name = record.getDeviceName();
        if (name == null && remote != null) {
            try {
                name = remote.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        T device = deviceOf(address, name);
        if (device.getBleAlias() == null) device.setBleAlias(name);
        device.setScanRecord(record);
        byte[] bytes = record.getBytes();
        BleScanCallback<T> callback = scanCallback;
        if (callback != null) call(() -> callback.onLeScan(device, rssi, bytes));
        each(w -> w.onLeScan(device, rssi, bytes));
        each(w -> w.onParsedData(device, record));
    }

    // ---------------------------------------------------------------- connect

    /** Connects to the address; callback (may be null) is kept for that address until cancelCallback. */
    public void connect(String address, BleConnectCallback<T> callback) {
        if (address == null) return;
        if (callback != null) {
            List<BleConnectCallback<T>> list = connectCallbacks.computeIfAbsent(address, a -> new CopyOnWriteArrayList<>());
            if (!list.contains(callback)) list.add(callback);
        }
        post(() -> {
            T device = deviceOf(address, null);
            if (connections.containsKey(address)) return;
            if (!isBleEnable()) {
                connectFailed(device, adapter == null ? FAILED_NOT_INIT : FAILED_BLUETOOTH_OFF);
                return;
            }
            if (getConnectedDevices().size() >= OPTIONS.maxConnectNum) {
                connectFailed(device, FAILED_MAX_CONNECT);
                return;
            }
            Connection connection = new Connection(device);
            connections.put(address, connection);
            attempt(connection);
        });
    }

    public void cancelCallback(BleConnectCallback<T> callback) {
        for (List<BleConnectCallback<T>> list : connectCallbacks.values()) list.remove(callback);
    }

    /** Drops the connect callbacks kept for that address. */
    public void cancelCallback(String address) {
        if (address != null) connectCallbacks.remove(address);
    }

    public void disconnect(T device) {
        if (device == null) return;
        post(() -> {
            Connection connection = connections.get(device.getBleAddress());
            if (connection != null) lost(connection, FAILED_NOT_CONNECTED);
        });
    }

    public void disconnectAll() {
        post(() -> {
            for (Connection connection : new ArrayList<>(connections.values())) lost(connection, FAILED_NOT_CONNECTED);
        });
    }

    private void attempt(Connection connection) {
        if (connections.get(connection.device.getBleAddress()) != connection) return;
        setState(connection.device, BluetoothProfile.STATE_CONNECTING);
        try {
            BluetoothDevice remote = adapter.getRemoteDevice(connection.device.getBleAddress());
            connection.gatt = remote.connectGatt(context, OPTIONS.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (RuntimeException e) {
            BleLog.e(TAG, "connectGatt " + connection.device.getBleAddress() + ": " + e);
            connection.gatt = null;
        }
        if (connection.gatt == null) {
            attemptFailed(connection, FAILED_OPERATION);
            return;
        }
        handler.postDelayed(connection.connectTimeout, OPTIONS.connectTimeout);
        BluetoothGatt gatt = connection.gatt;
        if (PERIPHERALS.containsKey(connection.device.getBleAddress())) {
            post(() -> gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }
    }

    /** An attempt failed: try again while retries are left, else report the failure. */
    private void attemptFailed(Connection connection, int code) {
        handler.removeCallbacks(connection.connectTimeout);
        closeGatt(connection);
        if (connections.get(connection.device.getBleAddress()) != connection) return;
        if (connection.retries < OPTIONS.connectFailedRetryCount && isBleEnable()) {
            connection.retries++;
            handler.postDelayed(() -> attempt(connection), RETRY_DELAY);
            return;
        }
        connections.remove(connection.device.getBleAddress());
        setState(connection.device, BluetoothProfile.STATE_DISCONNECTED);
        connectFailed(connection.device, code);
    }

    /** The connection (or attempt) ends: pending operations fail, the state becomes disconnected. */
    private void lost(Connection connection, int code) {
        if (connections.get(connection.device.getBleAddress()) == connection) {
            connections.remove(connection.device.getBleAddress());
        }
        handler.removeCallbacks(connection.connectTimeout);
        handler.removeCallbacks(connection.opTimeout);
        closeGatt(connection);
        setState(connection.device, BluetoothProfile.STATE_DISCONNECTED);
        List<GattOp> pending = new ArrayList<>();
        if (connection.current != null) pending.add(connection.current);
        pending.addAll(connection.ops);
        connection.current = null;
        connection.ops.clear();
        for (GattOp op : pending) op.fail(code);
    }

    private void closeGatt(Connection connection) {
        BluetoothGatt gatt = connection.gatt;
        connection.gatt = null;
        if (gatt == null) return;
        try {
            gatt.disconnect();
            gatt.close();
        } catch (RuntimeException e) {
            BleLog.e(TAG, "close " + connection.device.getBleAddress() + ": " + e);
        }
    }

    private void discover(Connection connection) {
        boolean started;
        BluetoothGatt gatt = connection.gatt;
        try {
            if (gatt != null && peripheralOf(gatt) != null) {
                started = true;
                offerServices(gatt, peripheralOf(gatt));
                post(() -> gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            } else {
                started = gatt != null && gatt.discoverServices();
            }
        } catch (RuntimeException e) {
            started = false;
        }
        if (!started) discoverFailed(connection);
    }

    /**
     * Gives the host's BluetoothGatt the peripheral's services, as a discovery over the radio would, so that app code
     * asking the gatt (getService) finds them. The JVM host (Robolectric) takes them through its BluetoothGatt's
     * discoverable services and discoverServices(); a host without that leaves the gatt as it is.
     */
    private static void offerServices(BluetoothGatt gatt, Peripheral peripheral) {
        try {
            Object host = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, gatt);
            java.lang.reflect.Method add = host.getClass().getMethod("addDiscoverableService", BluetoothGattService.class);
            for (BluetoothGattService service : peripheral.getServices()) add.invoke(host, service);
            gatt.discoverServices();
        } catch (ReflectiveOperationException | RuntimeException e) {
            BleLog.d(TAG, "services not given to the gatt: " + e);
        }
    }

    private void discoverFailed(Connection connection) {
        if (connection.discoverRetries++ < OPTIONS.serviceBindFailedRetryCount) {
            handler.postDelayed(() -> {
                if (connections.get(connection.device.getBleAddress()) == connection && !connection.device.isConnected()) {
                    discover(connection);
                }
            }, RETRY_DELAY);
        } else {
            attemptFailed(connection, FAILED_DISCOVER_SERVICES);
        }
    }

    private void setState(T device, int state) {
        if (device.getConnectionState() == state) return;
        device.setConnectionState(state);
        List<BleConnectCallback<T>> list = connectCallbacks.get(device.getBleAddress());
        if (list != null) for (BleConnectCallback<T> callback : list) call(() -> callback.onConnectionChanged(device));
        each(w -> w.onConnectionChanged(device));
    }

    private void connectFailed(T device, int code) {
        List<BleConnectCallback<T>> list = connectCallbacks.get(device.getBleAddress());
        if (list != null) for (BleConnectCallback<T> callback : list) call(() -> callback.onConnectFailed(device, code));
        each(w -> w.onConnectFailed(device, code));
    }

    private Connection connectionOf(BluetoothGatt gatt) {
        Connection connection = connections.get(gatt.getDevice().getAddress());
        return connection != null && connection.gatt == gatt ? connection : null;
    }

    // ---------------------------------------------------------------- GATT operations

    public void writeByUuid(T device, byte[] data, UUID serviceUuid, UUID characteristicUuid, BleWriteCallback<T> callback) {
        enqueue(device, new GattOp() {
            BluetoothGattCharacteristic characteristic;

            @Override
            @SuppressWarnings("deprecation")
            int start(BluetoothGatt gatt) {
                characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                if (characteristic == null || data == null) return FAILED_NOT_FOUND;
                characteristic.setValue(data);
                Peripheral peripheral = peripheralOf(gatt);
                if (peripheral != null) {
                    byte[] value = data.clone();
                    post(() -> {
                        gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                        peripheral.onWrite(serviceUuid, characteristicUuid, value, link(device().getBleAddress()));
                    });
                    return 0;
                }
                return gatt.writeCharacteristic(characteristic) ? 0 : FAILED_OPERATION;
            }

            @Override
            void done(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status);
                    return;
                }
                if (callback != null) call(() -> callback.onWriteSuccess(device(), characteristic));
                each(w -> w.onWriteSuccess(device(), characteristic));
            }

            @Override
            void fail(int code) {
                T d = connection == null ? device : device();
                if (callback != null) call(() -> callback.onWriteFailed(d, code));
                each(w -> w.onWriteFailed(d, code));
            }
        });
    }

    /** Notifications of the options' notify characteristic in the options' service. */
    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        enableNotifyByUuid(device, enable, OPTIONS.uuidService, OPTIONS.uuidNotifyCha, callback);
    }

    /** setCharacteristicNotification, then the client configuration descriptor (0x2902) when the characteristic has one. */
    public void enableNotifyByUuid(T device, boolean enable, UUID serviceUuid, UUID characteristicUuid, BleNotifyCallback<T> callback) {
        enqueue(device, new GattOp() {
            BluetoothGattCharacteristic characteristic;

            @Override
            @SuppressWarnings("deprecation")
            int start(BluetoothGatt gatt) {
                characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                if (characteristic == null) return FAILED_NOT_FOUND;
                boolean standIn = peripheralOf(gatt) != null;
                if (!standIn && !gatt.setCharacteristicNotification(characteristic, enable)) return FAILED_OPERATION;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null || standIn) {
                    post(() -> complete(connection, this, op -> op.done(BluetoothGatt.GATT_SUCCESS)));
                    return 0;
                }
                boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor) ? 0 : FAILED_OPERATION;
            }

            @Override
            void done(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status);
                    return;
                }
                if (enable) {
                    if (callback != null) connection.notifyCallbacks.put(characteristic.getUuid(), callback);
                    if (callback != null) call(() -> callback.onNotifySuccess(device()));
                    each(w -> w.onNotifySuccess(device()));
                } else {
                    BleNotifyCallback<T> old = connection.notifyCallbacks.remove(characteristic.getUuid());
                    BleNotifyCallback<T> told = callback != null ? callback : old;
                    if (told != null) call(() -> told.onNotifyCanceled(device()));
                    each(w -> w.onNotifyCanceled(device()));
                }
            }

            @Override
            void fail(int code) {
                T d = connection == null ? device : device();
                if (callback != null) call(() -> callback.onNotifyFailed(d, code));
                each(w -> w.onNotifyFailed(d, code));
            }
        });
    }

    public void readByUuid(T device, UUID serviceUuid, UUID characteristicUuid, BleReadCallback<T> callback) {
        enqueue(device, new GattOp() {
            @Override
            int start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                if (characteristic == null) return FAILED_NOT_FOUND;
                return gatt.readCharacteristic(characteristic) ? 0 : FAILED_OPERATION;
            }

            @Override
            void read(BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status);
                    return;
                }
                if (callback != null) call(() -> callback.onReadSuccess(device(), characteristic));
                each(w -> w.onReadSuccess(device(), characteristic));
            }

            @Override
            void fail(int code) {
                T d = connection == null ? device : device();
                if (callback != null) call(() -> callback.onReadFailed(d, code));
                each(w -> w.onReadFailed(d, code));
            }
        });
    }

    public void readDesByUuid(T device, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, BleReadDescCallback<T> callback) {
        enqueue(device, new GattOp() {
            @Override
            int start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
                BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(descriptorUuid);
                if (descriptor == null) return FAILED_NOT_FOUND;
                return gatt.readDescriptor(descriptor) ? 0 : FAILED_OPERATION;
            }

            @Override
            void readDescriptor(BluetoothGattDescriptor descriptor, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status);
                    return;
                }
                if (callback != null) call(() -> callback.onDescReadSuccess(device(), descriptor));
                each(w -> w.onDescReadSuccess(device(), descriptor));
            }

            @Override
            void fail(int code) {
                T d = connection == null ? device : device();
                if (callback != null) call(() -> callback.onDescReadFailed(d, code));
                each(w -> w.onDescReadFailed(d, code));
            }
        });
    }

    public void readRssi(T device, BleReadRssiCallback<T> callback) {
        enqueue(device, new GattOp() {
            @Override
            int start(BluetoothGatt gatt) {
                return gatt.readRemoteRssi() ? 0 : FAILED_OPERATION;
            }

            @Override
            void done(int rssi, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS && callback != null) call(() -> callback.onReadRssiSuccess(device(), rssi));
            }

            @Override
            void fail(int code) {
                BleLog.d(TAG, "readRssi failed: " + code);
            }
        });
    }

    public void setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        enqueue(getBleDevice(address), new GattOp() {
            @Override
            int start(BluetoothGatt gatt) {
                return gatt.requestMtu(mtu) ? 0 : FAILED_OPERATION;
            }

            @Override
            void done(int newMtu, int status) {
                if (callback != null) call(() -> callback.onMtuChanged(device(), newMtu, status));
                each(w -> w.onMtuChanged(device(), newMtu, status));
            }

            @Override
            void fail(int code) {
                BleLog.d(TAG, "setMTU failed: " + code);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (serviceUuid == null || characteristicUuid == null) return null;
        Peripheral peripheral = peripheralOf(gatt);
        BluetoothGattService service = null;
        if (peripheral == null) {
            service = gatt.getService(serviceUuid);
        } else {
            for (BluetoothGattService s : peripheral.getServices()) if (s.getUuid().equals(serviceUuid)) service = s;
        }
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /** Queues the operation on the device's connection; without a ready connection it fails at once. */
    private void enqueue(T device, GattOp op) {
        post(() -> {
            Connection connection = device == null ? null : connections.get(device.getBleAddress());
            if (connection == null || !connection.device.isConnected() || connection.gatt == null) {
                op.fail(device == null ? FAILED_NOT_FOUND : FAILED_NOT_CONNECTED);
                return;
            }
            op.connection = connection;
            connection.ops.add(op);
            next(connection);
        });
    }

    private void next(Connection connection) {
        while (connection.current == null && !connection.ops.isEmpty()) {
            GattOp op = connection.ops.poll();
            int code;
            try {
                code = connection.gatt == null ? FAILED_NOT_CONNECTED : op.start(connection.gatt);
            } catch (RuntimeException e) {
                BleLog.e(TAG, "GATT operation: " + e);
                code = FAILED_OPERATION;
            }
            if (code == 0) {
                connection.current = op;
                handler.postDelayed(connection.opTimeout, OPERATION_TIMEOUT);
            } else {
                op.fail(code);
            }
        }
    }

    /** Ends the connection's current operation (only if it is expected, when given), reports it, starts the next. */
    private void complete(Connection connection, GattOp expected, Consumer<GattOp> result) {
        if (connection == null || connection.current == null || (expected != null && connection.current != expected)) return;
        GattOp op = connection.current;
        connection.current = null;
        handler.removeCallbacks(connection.opTimeout);
        result.accept(op);
        next(connection);
    }

    // ---------------------------------------------------------------- GATT callbacks

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                Connection connection = connectionOf(gatt);
                if (connection == null) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (connection.device.isConnected()) return;
                    connection.discoverRetries = 0;
                    discover(connection);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    if (connection.device.isConnected()) {
                        lost(connection, FAILED_NOT_CONNECTED);
                    } else {
                        attemptFailed(connection, status == BluetoothGatt.GATT_SUCCESS ? FAILED_NOT_CONNECTED : status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> {
                Connection connection = connectionOf(gatt);
                if (connection == null || connection.device.isConnected()) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discoverFailed(connection);
                    return;
                }
                handler.removeCallbacks(connection.connectTimeout);
                connection.retries = 0;
                T device = connection.device;
                each(w -> w.onServicesDiscovered(device, gatt));
                setState(device, BluetoothProfile.STATE_CONNECTED);
                each(w -> w.onReady(device));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            post(() -> complete(connectionOf(gatt), null, op -> op.done(status)));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCharacteristic copy = snapshot(characteristic, characteristic.getValue());
            post(() -> complete(connectionOf(gatt), null, op -> op.read(copy, status)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            BluetoothGattCharacteristic copy = snapshot(characteristic, value);
            post(() -> complete(connectionOf(gatt), null, op -> op.read(copy, status)));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCharacteristic copy = snapshot(characteristic, characteristic.getValue());
            post(() -> changed(gatt, copy));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattCharacteristic copy = snapshot(characteristic, value);
            post(() -> changed(gatt, copy));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> complete(connectionOf(gatt), null, op -> op.readDescriptor(descriptor, status)));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            descriptor.setValue(value);
            post(() -> complete(connectionOf(gatt), null, op -> op.readDescriptor(descriptor, status)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> complete(connectionOf(gatt), null, op -> op.done(status)));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            post(() -> complete(connectionOf(gatt), null, op -> op.done(rssi, status)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(() -> complete(connectionOf(gatt), null, op -> op.done(mtu, status)));
        }
    };

    /** A copy of the characteristic (with its service) holding this value, so a later value cannot replace it. */
    @SuppressWarnings("deprecation")
    private static BluetoothGattCharacteristic snapshot(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        BluetoothGattService service = characteristic.getService();
        if (service != null) new BluetoothGattService(service.getUuid(), service.getType()).addCharacteristic(copy);
        copy.setValue(value);
        return copy;
    }

    private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Connection connection = connectionOf(gatt);
        if (connection == null) return;
        T device = connection.device;
        BleNotifyCallback<T> callback = connection.notifyCallbacks.get(characteristic.getUuid());
        if (callback != null) call(() -> callback.onChanged(device, characteristic));
        each(w -> w.onChanged(device, characteristic));
    }

    // ---------------------------------------------------------------- stand-in peripheral (the one hook)

    /**
     * A peripheral present at an address without a radio: on the JVM (Robolectric) BluetoothGatt connects and carries no
     * data, so a stand-in device is reached through this hook. While one is set for an address, a scan reports its
     * advertisement (getName, getScanRecord); connect and service discovery succeed on the gatt that connectGatt gave;
     * the characteristics of getServices are what writes and notify find; a write is answered GATT_SUCCESS and its value
     * is handed to onWrite; what the peripheral sends through the Link arrives as onCharacteristicChanged, i.e. through
     * the same callbacks and wrapper callbacks as a real device's notification. Reads, RSSI and MTU requests are not
     * answered for it; app code that asks the BluetoothGatt itself (gatt.getService) finds its services where the host
     * lets a gatt be given services (see offerServices).
     * Addresses without a peripheral (every real device) take the GATT path unchanged.
     */
    public interface Peripheral {
        String getName();

        /** The advertisement and scan response bytes, as android.bluetooth.le.ScanRecord.getBytes() gives them. */
        byte[] getScanRecord();

        List<BluetoothGattService> getServices();

        /** A client wrote value to the characteristic; link notifies back to that client while it stays connected. */
        void onWrite(UUID serviceUuid, UUID characteristicUuid, byte[] value, Link link);
    }

    /** A peripheral's way back to the connected client. */
    public interface Link {
        void notify(UUID serviceUuid, UUID characteristicUuid, byte[] value);
    }

    private static final int PERIPHERAL_RSSI = -50;
    private static final Map<String, Peripheral> PERIPHERALS = new ConcurrentHashMap<>();

    /** Makes peripheral present at address; null makes the address absent again. */
    public static void setPeripheral(String address, Peripheral peripheral) {
        if (peripheral == null) {
            PERIPHERALS.remove(address);
        } else {
            PERIPHERALS.put(address, peripheral);
        }
    }

    private static Peripheral peripheralOf(BluetoothGatt gatt) {
        return PERIPHERALS.get(gatt.getDevice().getAddress());
    }

    private Link link(String address) {
        return (serviceUuid, characteristicUuid, value) -> post(() -> {
            Connection connection = connections.get(address);
            BluetoothGatt gatt = connection == null ? null : connection.gatt;
            if (gatt == null || !connection.device.isConnected()) return;
            BluetoothGattCharacteristic characteristic = characteristic(gatt, serviceUuid, characteristicUuid);
            if (characteristic != null) gattCallback.onCharacteristicChanged(gatt, characteristic, value.clone());
        });
    }

    // ---------------------------------------------------------------- threading and dispatch

    private void post(Runnable task) {
        Runnable safe = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "Ble task failed", e);
            }
        };
        if (!handler.post(safe)) {
            startThread();
            handler.post(safe);
        }
    }

    /** Runs an app callback; what it throws is logged, so the library's own work goes on. */
    private void call(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            if (OPTIONS.throwBleException) {
                Log.e(TAG, "BLE callback threw", e);
            } else {
                BleLog.e(TAG, "BLE callback threw: " + e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void each(Consumer<BleWrapperCallback<T>> event) {
        BleWrapperCallback<T> wrapper = (BleWrapperCallback<T>) OPTIONS.bleWrapperCallback;
        if (wrapper != null) call(() -> event.accept(wrapper));
    }
}
