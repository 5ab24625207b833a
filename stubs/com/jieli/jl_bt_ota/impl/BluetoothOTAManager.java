/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (impl.BluetoothOTAManager): the members this app calls.
 * It does not speak the vendor's protocol, but the plain upgrade protocol below, which a stand-in device answers.
 * The subclass moves the bytes: sendDataToDevice writes one frame to the device; every value the device notifies (and
 * whatever else the subclass hears) comes back through onReceiveDeviceData; link changes through onBtDeviceConnection;
 * the negotiated ATT MTU through onMtuChanged. startOTA(callback) reads the file getBluetoothOption().getFirmwareFilePath()
 * and sends it. The protocol runs on one "JL_OTA" thread; the IUpgradeCallback is called on the main thread.
 *
 * UPGRADE PROTOCOL (host = this manager, writing; device = answering by notification). The app's subclass writes to
 *   characteristic 0000ae01-0000-1000-8000-00805f9b34fb and listens to notifications of 0000ae02-... (with its 0x2902
 *   descriptor), both in service 0000ae00-...; it starts an update once that service is discovered.
 * Frame: 0xA5 | type (1 byte) | body | CRC-16 (2 bytes). Integers are little-endian. The CRC is CRC-16/CCITT-FALSE
 *   (poly 0x1021, init 0xFFFF, not reflected, no final xor: "123456789" -> 0x29B1; CrcUtils.CRC16 of the BLE library
 *   stand-in) over the 0xA5, the type and the body. Host types are 0x01-0x04, device types 0x81-0x85. The host writes
 *   frames of at most F = max(20, min(configure mtu, M - 3)) bytes, M being the ATT MTU last reported by onMtuChanged
 *   with status 0 (without one, F = max(20, configure mtu)); with the app's mtu 20, F = 20.
 *   The host ignores frames that are too short, lack 0xA5, fail the CRC or carry a host type (the app's BLE layer hands
 *   the host's own writes back to it).
 * Host frames:
 *   0x01 START  size u32 | crc32 u32 | chunk u16   the image's byte count (> 0), its CRC-32 (java.util.zip.CRC32) and
 *                                                 the data bytes of every DATA frame but the last (chunk = F - 6)
 *   0x02 DATA   seq u16 | data                    seq = chunk index modulo 65536, from 0; data = the chunk bytes of the
 *                                                 image from index * chunk (the last one: what is left)
 *   0x03 END    (no body)                         every chunk is acknowledged
 *   0x04 QUERY  (no body)                         after a reboot (END_ACK 1), once the link is back
 * Device frames:
 *   0x81 START_ACK  status u8          0 = ready for a new image (a repeated START starts it again); else refused
 *   0x82 DATA_ACK   seq u16 | status u8   0 = stored. The device stores a chunk only when seq is the one it expects
 *                                      next, answers a repeat of the last stored seq with 0 again without storing it,
 *                                      and any other seq with a status other than 0 (the host then gives up)
 *   0x83 END_ACK    status u8          0 = image complete, CRC-32 right, applied; 1 = the same, and the device now
 *                                      reboots to apply it (answers QUERY once back); else = image wrong (a repeated END
 *                                      gets the same answer)
 *   0x84 QUERY_ACK  status u8          0 = the new firmware runs; else the update failed
 *   0x85 ABORT      reason u8          the device cancels the update, at any time
 * Exchange: one host frame at a time; each waits for its answer (START_ACK; DATA_ACK with the same seq; END_ACK;
 *   QUERY_ACK). No answer within 3 s: the same frame again, up to 3 more times, then onError(ERROR_TIMEOUT). Answers
 *   that do not fit the frame in wait (repeats, late ones) are ignored.
 * Reports: onStartOTA when START is first sent; onProgress(0, percent of the image acknowledged) at each new whole
 *   percent, up to 100; onStopOTA after END_ACK 0, after END_ACK 1 when the configure has no reconnect, or after
 *   QUERY_ACK 0; onCancelOTA on ABORT; onError(BaseError) on a refusal or bad status (ERROR_DEVICE), a timeout, a lost
 *   link (ERROR_NOT_CONNECTED), an unreadable or empty file (ERROR_FILE) or no link back (ERROR_RECONNECT).
 * Reboot (END_ACK 1 with setUseReconnect(true)): onNeedReconnect(the address of getConnectedDevice(); none:
 *   ERROR_RECONNECT); the link is closed (disconnectBluetoothDevice); 2 s later connectBluetoothDevice(the device at
 *   setReconnectAddr's address, else the same one). When onBtDeviceConnection reports it connected (1) after the drop,
 *   QUERY is sent. No link within 30 s of the END_ACK: onError(ERROR_RECONNECT).
 * Link codes of onBtDeviceConnection: 0 disconnected, 1 connected, 2 connect failed, 3 connecting, 4 connected (before
 *   the 1). A drop (0 or 2) during an update, other than the reboot, ends it with ERROR_NOT_CONNECTED.
 * startOTA without a link reported connected ends at once with ERROR_NOT_CONNECTED. A startOTA while an update runs, or
 *   on the link where one has just ended well (the device runs the new image until the link is next dropped), is only
 *   logged. */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import cn.com.heaton.blelibrary.ble.utils.CrcUtils;

public abstract class BluetoothOTAManager {
    private static final String TAG = "JL_OTA";

    /** Link codes of onBtDeviceConnection. */
    public static final int CONNECTION_DISCONNECT = 0;
    public static final int CONNECTION_OK = 1;
    public static final int CONNECTION_FAILED = 2;
    public static final int CONNECTION_CONNECTING = 3;
    public static final int CONNECTION_CONNECTED = 4;

    /** BaseError codes. */
    public static final int ERROR_NOT_CONNECTED = 1;
    public static final int ERROR_FILE = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final int ERROR_DEVICE = 4;
    public static final int ERROR_RECONNECT = 5;

    private static final byte MAGIC = (byte) 0xA5;
    private static final int START = 0x01, DATA = 0x02, END = 0x03, QUERY = 0x04;
    private static final int START_ACK = 0x81, DATA_ACK = 0x82, END_ACK = 0x83, QUERY_ACK = 0x84, ABORT = 0x85;
    private static final int MIN_FRAME = 20;
    private static final long ANSWER_TIMEOUT = 3000;
    private static final int RESENDS = 3;
    private static final long REBOOT_WAIT = 2000;
    private static final long RECONNECT_TIMEOUT = 30_000;

    private enum State { IDLE, STARTING, SENDING, ENDING, REBOOTING, QUERYING }

    private static Handler worker;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private volatile String reconnectAddr;
    private volatile int attMtu;

    // the fields below are used on the worker thread only
    private int link = CONNECTION_DISCONNECT;
    private boolean doneOnLink;
    private boolean droppedSinceReboot;
    private State state = State.IDLE;
    private IUpgradeCallback callback;
    private byte[] image;
    private int chunk;
    private int offset;
    private int seq;
    private int percent;
    private byte[] pending;
    private int expected;
    private int resends;
    private String rebootAddress;

    private final Runnable answerTimeout = this::answerTimedOut;
    private final Runnable reconnect = this::reconnect;
    private final Runnable reconnectTimeout = () -> fail(ERROR_RECONNECT, "the device did not come back after its reboot");

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    /** The GATT of the link to the device (the manager asks it for the configure's connection priority). */
    public abstract BluetoothGatt getConnectedBluetoothGatt();

    /** The device of the link, handed to sendDataToDevice. */
    public abstract BluetoothDevice getConnectedDevice();

    /** Connects to the device; the result comes back through onBtDeviceConnection. */
    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    /** Writes one frame to the device; false when it could not be queued. */
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        if (configure != null) option = configure;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    /** The address the device comes back under after its reboot (null: the same address). */
    public void setReconnectAddr(String address) {
        reconnectAddr = address;
    }

    public String getReconnectAddr() {
        return reconnectAddr;
    }

    /** status: one of the CONNECTION_* codes. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        post(() -> linkChanged(status));
    }

    /** mtu: the ATT MTU of the link, taken when status is 0 (BluetoothGatt.GATT_SUCCESS). */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) attMtu = mtu;
    }

    /** A value from the device (a notification); anything that is not a device frame is ignored. */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (data == null) return;
        byte[] copy = data.clone();
        post(() -> received(copy));
    }

    /** Sends the file of getBluetoothOption().getFirmwareFilePath() to the device, reporting to callback. */
    public void startOTA(IUpgradeCallback callback) {
        if (callback == null) return;
        post(() -> begin(callback));
    }

    // ---------------------------------------------------------------- worker thread

    private static synchronized Handler worker() {
        return worker != null && worker.getLooper().getThread().isAlive() ? worker : newWorker();
    }

    private static synchronized Handler newWorker() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        worker = new Handler(thread.getLooper());
        return worker;
    }

    private void post(Runnable task) {
        Runnable safe = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                JL_Log.e(TAG, "OTA task failed: " + e);
            }
        };
        if (!worker().post(safe)) newWorker().post(safe);
    }

    private void begin(IUpgradeCallback cb) {
        if (state != State.IDLE || doneOnLink) {
            JL_Log.w(TAG, "startOTA ignored: " + (doneOnLink ? "an update has just ended on this link" : "an update runs"));
            return;
        }
        if (link != CONNECTION_OK && link != CONNECTION_CONNECTED) {
            report(cb, new BaseError(ERROR_NOT_CONNECTED, "no link to the device"));
            return;
        }
        String path = option.getFirmwareFilePath();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            report(cb, new BaseError(ERROR_FILE, "firmware not readable: " + path));
            return;
        }
        if (bytes.length == 0) {
            report(cb, new BaseError(ERROR_FILE, "firmware empty: " + path));
            return;
        }
        callback = cb;
        image = bytes;
        int limit = option.getMtu();
        if (attMtu > 0) limit = Math.min(limit, attMtu - 3);
        chunk = Math.max(MIN_FRAME, limit) - 6;
        offset = 0;
        seq = 0;
        percent = -1;
        askPriority();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        byte[] body = new byte[10];
        putInt(body, 0, bytes.length);
        putInt(body, 4, (int) crc.getValue());
        body[8] = (byte) chunk;
        body[9] = (byte) (chunk >> 8);
        state = State.STARTING;
        JL_Log.d(TAG, "start: " + bytes.length + " bytes in chunks of " + chunk);
        main.post(cb::onStartOTA);
        send(START, body, START_ACK);
    }

    private void askPriority() {
        try {
            getConnectedBluetoothGatt().requestConnectionPriority(option.getPriority());
        } catch (RuntimeException e) {
            JL_Log.d(TAG, "connection priority not set: " + e);
        }
    }

    private void sendChunk() {
        int length = Math.min(chunk, image.length - offset);
        byte[] body = new byte[2 + length];
        body[0] = (byte) seq;
        body[1] = (byte) (seq >> 8);
        System.arraycopy(image, offset, body, 2, length);
        send(DATA, body, DATA_ACK);
    }

    private void send(int type, byte[] body, int answer) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = MAGIC;
        frame[1] = (byte) type;
        System.arraycopy(body, 0, frame, 2, body.length);
        int crc = CrcUtils.CRC16.CRC16_CCITT_FALSE(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        pending = frame;
        expected = answer;
        resends = 0;
        transmit();
    }

    private void transmit() {
        boolean queued;
        try {
            queued = sendDataToDevice(getConnectedDevice(), pending);
        } catch (RuntimeException e) {
            queued = false;
            JL_Log.w(TAG, "write: " + e);
        }
        if (!queued) JL_Log.w(TAG, "frame " + (pending[1] & 0xFF) + " not queued");
        worker().removeCallbacks(answerTimeout);
        worker().postDelayed(answerTimeout, ANSWER_TIMEOUT);
    }

    private void answerTimedOut() {
        if (pending == null) return;
        if (resends++ < RESENDS) {
            JL_Log.d(TAG, "no answer, sending frame " + (pending[1] & 0xFF) + " again");
            transmit();
        } else {
            fail(ERROR_TIMEOUT, "no answer to frame type " + (pending[1] & 0xFF));
        }
    }

    private void received(byte[] data) {
        int length = data.length;
        if (length < 4 || data[0] != MAGIC) return;
        int crc = (data[length - 2] & 0xFF) | (data[length - 1] & 0xFF) << 8;
        if (crc != CrcUtils.CRC16.CRC16_CCITT_FALSE(data, 0, length - 2)) return;
        int type = data[1] & 0xFF;
        if ((type & 0x80) == 0) return;
        int bodyLength = length - 4;
        if (state == State.IDLE || bodyLength < 1) return;
        if (type == ABORT) {
            IUpgradeCallback cb = callback;
            JL_Log.d(TAG, "the device cancelled the update, reason " + (data[2] & 0xFF));
            finish();
            main.post(cb::onCancelOTA);
            return;
        }
        if (type != expected || pending == null) return;
        if (type == DATA_ACK) {
            if (bodyLength < 3 || ((data[2] & 0xFF) | (data[3] & 0xFF) << 8) != (seq & 0xFFFF)) return;
            acknowledged(type, data[4] & 0xFF);
        } else {
            acknowledged(type, data[2] & 0xFF);
        }
    }

    private void acknowledged(int type, int status) {
        worker().removeCallbacks(answerTimeout);
        pending = null;
        switch (type) {
            case START_ACK:
                if (status != 0) {
                    fail(ERROR_DEVICE, "the device refused the update: " + status);
                    return;
                }
                state = State.SENDING;
                sendChunk();
                break;
            case DATA_ACK:
                if (status != 0) {
                    fail(ERROR_DEVICE, "the device refused chunk " + seq + ": " + status);
                    return;
                }
                offset += Math.min(chunk, image.length - offset);
                seq++;
                progress();
                if (offset < image.length) {
                    sendChunk();
                } else {
                    state = State.ENDING;
                    send(END, new byte[0], END_ACK);
                }
                break;
            case END_ACK:
                if (status == 0 || (status == 1 && !option.isUseReconnect())) {
                    succeed();
                } else if (status == 1) {
                    reboot();
                } else {
                    fail(ERROR_DEVICE, "the device rejected the image: " + status);
                }
                break;
            case QUERY_ACK:
                if (status == 0) {
                    succeed();
                } else {
                    fail(ERROR_DEVICE, "the new firmware does not run: " + status);
                }
                break;
            default:
                break;
        }
    }

    private void progress() {
        float value = offset * 100f / image.length;
        if ((int) value == percent) return;
        percent = (int) value;
        IUpgradeCallback cb = callback;
        main.post(() -> cb.onProgress(0, value));
    }

    private void reboot() {
        state = State.REBOOTING;
        droppedSinceReboot = false;
        BluetoothDevice device = null;
        try {
            device = getConnectedDevice();
        } catch (RuntimeException e) {
            JL_Log.w(TAG, "device of the link: " + e);
        }
        if (device == null) {
            fail(ERROR_RECONNECT, "no device to reconnect");
            return;
        }
        String address = device.getAddress();
        rebootAddress = address;
        IUpgradeCallback cb = callback;
        main.post(() -> cb.onNeedReconnect(address));
        try {
            disconnectBluetoothDevice(device);
        } catch (RuntimeException e) {
            JL_Log.w(TAG, "disconnect: " + e);
        }
        worker().postDelayed(reconnect, REBOOT_WAIT);
        worker().postDelayed(reconnectTimeout, RECONNECT_TIMEOUT);
    }

    private void reconnect() {
        if (state != State.REBOOTING) return;
        String address = reconnectAddr != null ? reconnectAddr : rebootAddress;
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            fail(ERROR_RECONNECT, "cannot reconnect to " + address);
            return;
        }
        JL_Log.d(TAG, "reconnecting to " + address);
        connectBluetoothDevice(adapter.getRemoteDevice(address));
    }

    private void linkChanged(int status) {
        link = status;
        if (status == CONNECTION_DISCONNECT || status == CONNECTION_FAILED) {
            doneOnLink = false;
            if (state == State.REBOOTING) {
                droppedSinceReboot = true;
            } else if (state != State.IDLE) {
                fail(ERROR_NOT_CONNECTED, "the link to the device was lost");
            }
        } else if (status == CONNECTION_OK && state == State.REBOOTING && droppedSinceReboot) {
            worker().removeCallbacks(reconnect);
            worker().removeCallbacks(reconnectTimeout);
            state = State.QUERYING;
            send(QUERY, new byte[0], QUERY_ACK);
        }
    }

    private void succeed() {
        IUpgradeCallback cb = callback;
        finish();
        doneOnLink = true;
        main.post(cb::onStopOTA);
    }

    private void fail(int code, String message) {
        IUpgradeCallback cb = callback;
        finish();
        JL_Log.e(TAG, "update failed: " + message);
        if (cb != null) report(cb, new BaseError(code, message));
    }

    private void report(IUpgradeCallback cb, BaseError error) {
        main.post(() -> cb.onError(error));
    }

    private void finish() {
        Handler handler = worker();
        handler.removeCallbacks(answerTimeout);
        handler.removeCallbacks(reconnect);
        handler.removeCallbacks(reconnectTimeout);
        state = State.IDLE;
        callback = null;
        image = null;
        pending = null;
    }

    private static void putInt(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) bytes[at + i] = (byte) (value >> (8 * i));
    }
}
