package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.jieli.bluetooth.bean.ConfigInfo;
import com.jieli.bluetooth.bean.StateInfos;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The transport under the RCSP classes: the BLE (GATT) and SPP (RFCOMM) links to the speaker, the
 * frames, command replies and time-outs, the speaker's commands and state, and the phone's
 * Bluetooth events (adapter, scan, bonding, SDP, A2DP and HFP), each told to the registered
 * JL_BluetoothRcspCallback. Events run on the main thread.
 * <p>
 * Frame: [0xFE, type, seq, length hi, length lo, payload, 0xEF]. Type 0: a phone command, answered
 * by a type 1 reply with the same seq whose payload is [opcode, result, data...] (result 0: taken).
 * Type 2: a speaker command, at least two bytes, not answered. Type 3: speex voice data (SPP only;
 * over BLE it comes raw on UUID_NOTIFICATION_SPEEX). Over BLE the certification goes by
 * UUID_WRITE_AUTH and UUID_NOTIFICATION_AUTH, everything else by UUID_WRITE and UUID_NOTIFICATION.
 * <p>
 * Phone commands: 0x01 music [1, mode, command, sub-command, argument] (JL_BluetoothRcspDeviceMusic),
 * 0x80 version, 0x81 certification, 0x82 licence, 0x85 mode list, 0x86 volume, 0x87 time, 0x88 call,
 * 0x8D inquire interval, 0x96 feature info, 0x97 feature switches, 0x98 AI state, 0xA1, 0xA2 and
 * 0xA4 voice input, 0xA5 the classic link.
 * Speaker commands: 0x01 music state [1, mode, 3, state, 0] (state 0: playing) or music info
 * [1, mode, 4, attributes], 0x83 volume [current, max], 0x84 mode [index], 0x87 asks the time,
 * 0x8C online [device index, 1 or 0], 0x98 AI state echo, 0xA0, 0xA1, 0xA3, 0xA7 voice input, 0xA5
 * the classic link, 0xC0 text.
 * Music attributes are [id, length, value]: ATTR_CURRENT_TIME, ATTR_TOTAL_TIME and 3 (start time) in
 * seconds, 4 the file name (UTF-16LE), 5 the play mode, 6 the file cluster, 7 the music device
 * index; numbers are big-endian.
 */
class JL_BluetoothRcspBase {
    static final UUID UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WRITE_AUTH = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFICATION_AUTH = UUID.fromString("0000ae04-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFICATION_SPEEX = UUID.fromString("0000ae05-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HSP = UUID.fromString("00001108-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_A2DP_SINK = UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb");

    public static final int ATTR_CURRENT_TIME = 1;
    public static final int ATTR_TOTAL_TIME = 2;

    /** A command whose reply has not come in this time is answered with status 5. */
    private static final int REPLY_TIMEOUT = 2000;
    /** A scan stops by itself after this time. */
    private static final int SCAN_TIME = 10000;
    private static boolean sLog = true;

    Context mContext;
    Handler mHandler;
    StateInfos mStateInfos;
    /** True once the link is certified. Until then sendCommandToDevice refuses with 12. */
    volatile boolean mRcspState;
    ProfileWorkThread mProfileWorkThread;

    private final List<JL_BluetoothRcspCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile BluetoothGatt mGatt;
    private boolean mGattConnected;
    private volatile BluetoothSocket mSocket;
    private BluetoothDevice mSocketDevice;
    private final FrameReader mReader = new FrameReader();
    private final FrameReader mAuthReader = new FrameReader();
    private final LinkedList<Object[]> mWrites = new LinkedList<>();
    private boolean mWriting;
    private final Map<Integer, Pending> mPending = new HashMap<>();
    private int mSeq;
    private boolean mScanning;
    private final Set<String> mFound = new HashSet<>();
    private BluetoothProfile mHeadset;
    private BluetoothProfile mA2dp;

    JL_BluetoothRcspBase(Context context) {
        attach(context);
    }

    /**
     * Starts from nothing on the given application: no link, no callbacks, no state, a new worker
     * thread, and the Bluetooth broadcasts received by that application.
     */
    void attach(Context context) {
        if (mGatt != null) mGatt.close();
        if (mSocket != null) closeQuietly(mSocket);
        if (mProfileWorkThread != null) mProfileWorkThread.quit();
        mGatt = null;
        mSocket = null;
        mRcspState = false;
        mCallbacks.clear();
        synchronized (mPending) {
            mPending.clear();
        }
        mWrites.clear();
        mWriting = false;
        mReader.reset();
        mAuthReader.reset();
        mScanning = false;
        mHeadset = null;
        mA2dp = null;
        mStateInfos = new StateInfos();
        mHandler = new Handler(Looper.getMainLooper());
        mProfileWorkThread = new ProfileWorkThread();
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * @param status 0 turns this layer's logging off, anything else on
     */
    public void setLogStatus(int status) {
        sLog = status != 0;
    }

    void log(String tag, String msg) {
        if (sLog) Log.d(tag, msg);
    }

    boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    public void registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        mCallbacks.remove(callback);
    }

    public StateInfos getStateInfos() {
        return mStateInfos;
    }

    private interface Event {
        void on(JL_BluetoothRcspCallback callback);
    }

    private void each(Event event) {
        for (JL_BluetoothRcspCallback callback : mCallbacks) event.on(callback);
    }

//------------------------------------------commands---------------------------------------------------------------//

    /**
     * Sends a command over the certified link.
     *
     * @return 0 when sent (respond then gets exactly one onRespond(int, int)), 12 with no certified
     * link, 4 for an empty command; respond is not called when the return is not 0
     */
    public int sendCommandToDevice(byte[] command, JL_BluetoothRcspRespond respond) {
        if (!mRcspState) return 12;
        return send(UUID_WRITE, command, respond);
    }

    /**
     * As sendCommandToDevice but also before certification, and by the given BLE characteristic.
     */
    int send(final UUID characteristicUuid, byte[] command, JL_BluetoothRcspRespond respond) {
        if (command == null || command.length == 0) return 4;
        if (mGatt == null && mSocket == null) return 12;
        final Pending pending;
        synchronized (mPending) {
            mSeq = (mSeq + 1) & 0xff;
            pending = new Pending(mSeq, command, respond);
            mPending.put(mSeq, pending);
        }
        final byte[] frame = pack(0, pending.seq, command);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                write(characteristicUuid, frame);
            }
        });
        mHandler.postDelayed(pending, REPLY_TIMEOUT);
        return 0;
    }

    /** A command waiting for its reply; run when the reply is late. */
    private class Pending implements Runnable {
        final int seq;
        final byte[] command;
        final JL_BluetoothRcspRespond respond;

        Pending(int seq, byte[] command, JL_BluetoothRcspRespond respond) {
            this.seq = seq;
            this.command = command;
            this.respond = respond;
        }

        @Override
        public void run() {
            synchronized (mPending) {
                if (mPending.get(seq) != this) return;
                mPending.remove(seq);
            }
            if (respond != null) respond.onRespond(5, 0);
        }
    }

    static byte[] pack(int type, int seq, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) type;
        frame[2] = (byte) seq;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        frame[frame.length - 1] = (byte) 0xEF;
        return frame;
    }

    /**
     * Collects the bytes of a link and cuts them into frames. A byte that does not start a whole
     * frame (0xFE, a length up to 4096 and 0xEF at its end) is skipped.
     */
    static class FrameReader {
        private byte[] mBuffer = new byte[0];

        List<byte[]> feed(byte[] data) {
            byte[] b = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
            System.arraycopy(data, 0, b, mBuffer.length, data.length);
            List<byte[]> frames = new ArrayList<>();
            int i = 0;
            while (b.length - i >= 6) {
                int len = ((b[i + 3] & 0xff) << 8) | (b[i + 4] & 0xff);
                if ((b[i] & 0xff) != 0xFE || len > 4096) {
                    i++;
                } else if (b.length - i < len + 6) {
                    break;
                } else if ((b[i + len + 5] & 0xff) != 0xEF) {
                    i++;
                } else {
                    frames.add(Arrays.copyOfRange(b, i, i + len + 6));
                    i += len + 6;
                }
            }
            mBuffer = Arrays.copyOfRange(b, i, b.length);
            return frames;
        }

        void reset() {
            mBuffer = new byte[0];
        }
    }

    private void write(UUID characteristicUuid, byte[] frame) {
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            try {
                socket.getOutputStream().write(frame);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                log("rcsp", "spp write " + e);
            }
            return;
        }
        mWrites.add(new Object[]{characteristicUuid, frame});
        if (!mWriting) nextWrite();
    }

    /** BLE writes go one at a time; the next starts when the last is confirmed. */
    private void nextWrite() {
        mWriting = false;
        Object[] next = mWrites.poll();
        if (next == null) return;
        BluetoothGattCharacteristic characteristic = characteristic(null, UUID_SERVICE, (UUID) next[0]);
        if (characteristic == null) return;
        characteristic.setValue((byte[]) next[1]);
        mWriting = mGatt.writeCharacteristic(characteristic);
        if (!mWriting) nextWrite();
    }

    private void onFrames(List<byte[]> frames) {
        for (byte[] frame : frames) {
            byte[] payload = Arrays.copyOfRange(frame, 5, frame.length - 1);
            if (frame[1] == 1) {
                onReply(frame[2] & 0xff, payload);
            } else if (frame[1] == 2 && payload.length >= 2) {
                onDeviceCommand(payload, Arrays.copyOfRange(payload, 1, payload.length));
            } else if (frame[1] == 3) {
                onVoice(payload);
            }
        }
    }

    private void onReply(int seq, byte[] payload) {
        Pending pending;
        synchronized (mPending) {
            pending = mPending.remove(seq);
        }
        if (pending == null) return;
        mHandler.removeCallbacks(pending);
        int result = payload.length > 1 ? payload[1] & 0xff : 1;
        byte[] data = payload.length > 2 ? Arrays.copyOfRange(payload, 2, payload.length) : null;
        byte[] command = pending.command;
        // The attributes asked with JL_MUSIC_COMMAND_MUSIC_INFO_PULL (5) update the state first.
        if (result == 0 && data != null && command[0] == 1 && command.length > 2 && command[2] == 5) {
            parseMusicInfo(data, 0);
        }
        if (pending.respond == null) return;
        if (result == 0 && data != null) pending.respond.onRespond(data);
        pending.respond.onRespond(result == 0 ? 0 : 1, result);
    }

    /**
     * A command the speaker sent: the state it reports is kept, then every callback gets it.
     *
     * @param commandData       opcode and parameters
     * @param deviceRespondData the parameters alone
     */
    int onDeviceCommand(final byte[] commandData, final byte[] deviceRespondData) {
        final byte[] c = commandData;
        switch (c[0] & 0xff) {
            case 0x01:
                if (c.length > 4 && c[2] == 3) {
                    mStateInfos.play = c[3] == 0;
                } else if (c.length > 3 && c[2] == 4) {
                    parseMusicInfo(c, 3);
                }
                break;
            case 0x83:
                if (c.length > 2) onVolume(c[1] & 0xff, c[2] & 0xff);
                break;
            case 0x84:
                mStateInfos.mode = c[1];
                break;
            case 0x8C:
                if (c.length > 2) {
                    each(cb -> cb.onDeviceOnlineStateChange(c[1], c[2] != 0));
                }
                break;
            default:
                break;
        }
        each(cb -> cb.onDeviceCommand(c, deviceRespondData));
        return 0;
    }

    private void onVolume(final int current, final int max) {
        mStateInfos.currentVolume = current;
        if (max != mStateInfos.maxVolume) {
            mStateInfos.maxVolume = max;
            each(cb -> cb.onMaxVolumeCallback(max));
        }
        each(cb -> cb.onCurrentVolumeCallback(current));
    }

    private void parseMusicInfo(byte[] b, int i) {
        while (i + 2 <= b.length && i + 2 + (b[i + 1] & 0xff) <= b.length) {
            int id = b[i] & 0xff;
            byte[] v = Arrays.copyOfRange(b, i + 2, i + 2 + (b[i + 1] & 0xff));
            i += 2 + v.length;
            int n = 0;
            for (byte x : v) n = (n << 8) | (x & 0xff);
            final int value = n;
            switch (id) {
                case ATTR_CURRENT_TIME:
                    each(cb -> cb.onDeviceMusicCurrentPlayTimeCallback(value));
                    break;
                case ATTR_TOTAL_TIME:
                    each(cb -> cb.onDeviceMusicTotalTimeCallback(value));
                    break;
                case 3:
                    each(cb -> cb.onDeviceMusicStartTimeCallback(value));
                    break;
                case 4:
                    final String name = new String(v, Charset.forName("UTF-16LE"));
                    mStateInfos.fileNmae = name;
                    each(cb -> cb.onDeviceMusicPlayFileNameCallback(name));
                    break;
                case 5:
                    mStateInfos.currentPlayMode = value;
                    each(cb -> cb.onDeviceMusicCurrentPlayModeCallback(value));
                    break;
                case 6:
                    each(cb -> cb.onDeviceMusicCurrentFileClusterNumberCallback(value));
                    break;
                case 7:
                    setDeviceMusicDeviceIndex((byte) value);
                    break;
                default:
                    break;
            }
        }
    }

    private void onVoice(final byte[] data) {
        each(cb -> cb.onDeviceVoiceCallback(data));
    }

    int requestDeviceLicense() {
        return sendCommandToDevice(new byte[]{(byte) 0x82}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] data) {
                final String license = new String(data, Charset.forName("UTF-8"));
                each(cb -> cb.onDeviceLicenseCallback(license));
            }

            @Override
            public void onRespond(int status, int result) {
                if (status == 5) requestDeviceLicense();
            }
        });
    }

    void onDeviceModeListCallback(List<String> modes) {
        log("rcsp", "modes " + modes);
    }

    void onFunEnableConfigCallback(final int enableConfig) {
        mStateInfos.enableConfig = enableConfig;
        each(cb -> cb.onFunEnableConfigCallback(enableConfig));
    }

    void onConfigInfoCallback(ConfigInfo configInfo) {
        mStateInfos.configInfo = configInfo;
    }

    byte getCurrentDeviceMode() {
        return (byte) mStateInfos.mode;
    }

    /** -1 here; JL_BluetoothRcspDeviceMusic keeps the index. */
    public byte getDeviceMusicModeIndex() {
        return -1;
    }

    public void setDeviceMusicDeviceIndex(byte index) {
    }

//------------------------------------------links---------------------------------------------------------------//

    int connectBLEDevice(BluetoothDevice device) {
        if (mGatt != null || mSocket != null) return 107;
        mGattConnected = false;
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        return mGatt == null ? 1 : 0;
    }

    /** The link is closed at once; onBleConnection(device, 2) follows on the main thread. */
    int disconnectBLEDevice(BluetoothDevice device) {
        if (mGatt == null || !deviceEquals(mGatt.getDevice(), device)) return 1;
        mGatt.disconnect();
        gattDown(2);
        return 0;
    }

    private void gattDown(int status) {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mGattConnected = false;
        gatt.close();
        linkDown(gatt.getDevice(), status, true);
    }

    /** onBleServiceDiscovery reports the services found; status 1 with none when no search starts. */
    void discoverBLEDeviceServices(BluetoothDevice device) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || !deviceEquals(gatt.getDevice(), device) || !gatt.discoverServices()) {
            onBleServiceDiscovery(device, 1, new ArrayList<BluetoothGattService>());
        }
    }

    /**
     * Turns on notifications of a characteristic (its client configuration descriptor is written);
     * onBleNotificationStatus reports the result.
     *
     * @return 0 when the request went out
     */
    int enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(device, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(UUID_CCC);
        if (descriptor == null || !mGatt.setCharacteristicNotification(characteristic, true)) return 1;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(descriptor) ? 0 : 1;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothDevice device, UUID serviceUuid, UUID uuid) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || (device != null && !deviceEquals(gatt.getDevice(), device))) return null;
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    mGattConnected = true;
                    onBleConnection(gatt.getDevice(), 0);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A link that never came up has failed (1); one that was up is lost (2).
                    gattDown(mGattConnected ? 2 : 1);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(() -> {
                if (gatt == mGatt) onBleServiceDiscovery(gatt.getDevice(), status, gatt.getServices());
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(() -> {
                if (gatt != mGatt) return;
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                onBleNotificationStatus(gatt.getDevice(), characteristic.getService().getUuid(),
                        characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                if (gatt == mGatt) nextWrite();
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            mHandler.post(() -> {
                if (gatt != mGatt || value == null) return;
                if (UUID_NOTIFICATION_SPEEX.equals(uuid)) {
                    onVoice(value);
                } else {
                    onFrames((UUID_NOTIFICATION_AUTH.equals(uuid) ? mAuthReader : mReader).feed(value));
                }
            });
        }
    };

    /**
     * Opens an RFCOMM socket (serial port profile) and reads it on its own thread;
     * onSerialCommConnection reports 0 when it is open, 1 when it could not be opened and 2 when it
     * closes.
     */
    int connectSPPDevice(final BluetoothDevice device) {
        if (mGatt != null || mSocket != null) return 107;
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
        } catch (IOException e) {
            return 1;
        }
        mSocket = socket;
        mSocketDevice = device;
        new Thread(() -> readSocket(socket, device), "rcsp spp").start();
        return 0;
    }

    private void readSocket(final BluetoothSocket socket, final BluetoothDevice device) {
        boolean opened = false;
        try {
            socket.connect();
            opened = true;
            mHandler.post(() -> {
                if (socket == mSocket) onSerialCommConnection(device, 0);
            });
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                final byte[] data = Arrays.copyOf(buffer, n);
                mHandler.post(() -> {
                    if (socket == mSocket) onFrames(mReader.feed(data));
                });
            }
        } catch (IOException e) {
            log("rcsp", "spp " + e);
        }
        final int status = opened ? 2 : 1;
        mHandler.post(() -> {
            if (socket == mSocket) sppDown(status);
        });
    }

    /** The socket is closed at once; onSerialCommConnection(device, 2) follows on the main thread. */
    int disconnectSPPDevice(BluetoothDevice device) {
        if (mSocket == null || !deviceEquals(mSocketDevice, device)) return 1;
        sppDown(2);
        return 0;
    }

    private void sppDown(int status) {
        closeQuietly(mSocket);
        mSocket = null;
        linkDown(mSocketDevice, status, false);
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Commands still waiting get status 12, and the link is reported after them. */
    private void linkDown(final BluetoothDevice device, final int status, final boolean ble) {
        mRcspState = false;
        mWrites.clear();
        mWriting = false;
        mReader.reset();
        mAuthReader.reset();
        mStateInfos.mode = -1;
        mStateInfos.play = false;
        final List<Pending> failed;
        synchronized (mPending) {
            failed = new ArrayList<>(mPending.values());
            mPending.clear();
        }
        mHandler.post(() -> {
            for (Pending pending : failed) {
                mHandler.removeCallbacks(pending);
                if (pending.respond != null) pending.respond.onRespond(12, 0);
            }
            if (ble) {
                onBleConnection(device, status);
            } else {
                onSerialCommConnection(device, status);
            }
        });
    }

    boolean isBleLink() {
        return mGatt != null;
    }

//------------------------------------------link events (overridden by the connection classes)------------------------------//

    public void onBondStatus(final BluetoothDevice device, final int status) {
        each(cb -> cb.onBondStatus(device, status));
    }

    public void onSerialCommConnection(BluetoothDevice device, int status) {
        log("rcsp", "spp " + device + " " + status);
    }

    public void onBleConnection(BluetoothDevice device, int status) {
        log("rcsp", "ble " + device + " " + status);
    }

    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        log("rcsp", "services " + device + " " + status);
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        log("rcsp", "notify " + characteristicUUID + " " + enable);
    }

    /**
     * @param status 0 connected, 1 failed, 2 disconnected, 3 connecting
     */
    public void onDeviceConnection(final BluetoothDevice device, final int status) {
        if (status == 0) requestProfiles();
        each(cb -> cb.onConnection(device, status));
    }

//------------------------------------------scan and adapter---------------------------------------------------------------//

    /**
     * Scans for BLE entries and, by discovery, classic ones; each device found is told once to
     * onDiscovery. The scan stops after SCAN_TIME or on stopScan. onDiscoveryStatus(true, true)
     * tells that it started; a call while scanning does nothing.
     *
     * @return false when the adapter is off
     */
    public boolean startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        if (mScanning) return true;
        mScanning = true;
        mFound.clear();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(mScanCallback);
        adapter.startDiscovery();
        mHandler.postDelayed(mScanTimeout, SCAN_TIME);
        each(cb -> cb.onDiscoveryStatus(true, true));
        return true;
    }

    public void stopScan() {
        if (!mScanning) return;
        mScanning = false;
        mHandler.removeCallbacks(mScanTimeout);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(mScanCallback);
        adapter.cancelDiscovery();
        each(cb -> cb.onDiscoveryStatus(adapter.isEnabled(), false));
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(() -> onFound(result.getDevice(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes()));
        }
    };

    private void onFound(final BluetoothDevice device, final byte[] scanRecord) {
        if (!mScanning || device == null || !mFound.add(device.getAddress())) return;
        each(cb -> cb.onDiscovery(device, scanRecord));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                final boolean on = adapterState == BluetoothAdapter.STATE_ON;
                if (on || adapterState == BluetoothAdapter.STATE_OFF) {
                    each(cb -> cb.onAdapterStatus(on, true));
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                onBondStatus(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Parcelable[] found = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                final ParcelUuid[] uuids = found == null ? null : Arrays.copyOf(found, found.length, ParcelUuid[].class);
                each(cb -> cb.onDeviceUuidsDiscovery(device, uuids));
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onFound(device, null);
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                each(cb -> cb.onA2dpStatus(device, state));
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                each(cb -> cb.onHfpStatus(device, state));
            }
        }
    };

//------------------------------------------pairing and classic profiles---------------------------------------------------------------//

    public boolean isPaired(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Starts bonding; onBondStatus reports its progress.
     *
     * @return 0 when started
     */
    public int pair(BluetoothDevice device) {
        return device.createBond() ? 0 : 1;
    }

    /** The HFP and A2DP proxies are asked for once a link is up. */
    private void requestProfiles() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mHeadset == null) adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        if (mA2dp == null) adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
    }

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) mHeadset = proxy;
            if (profile == BluetoothProfile.A2DP) mA2dp = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) mHeadset = null;
            if (profile == BluetoothProfile.A2DP) mA2dp = null;
        }
    };

    public boolean isConnectedByProfile(BluetoothDevice device) {
        return profileState(mHeadset, device) == BluetoothProfile.STATE_CONNECTED
                || profileState(mA2dp, device) == BluetoothProfile.STATE_CONNECTED;
    }

    private static int profileState(BluetoothProfile proxy, BluetoothDevice device) {
        return proxy == null || device == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    /** From the SDP records the device last gave (hands-free or headset). */
    public boolean deviceHasHfp(BluetoothDevice device) {
        return hasUuid(device, UUID_HFP) || hasUuid(device, UUID_HSP);
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        return hasUuid(device, UUID_A2DP_SINK);
    }

    private static boolean hasUuid(BluetoothDevice device, UUID uuid) {
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) return false;
        for (ParcelUuid u : uuids) {
            if (uuid.equals(u.getUuid())) return true;
        }
        return false;
    }

    /** onHfpStatus reports the state that follows. */
    public boolean connectByHfp(BluetoothDevice device) {
        return callProfile(mHeadset, "connect", device);
    }

    /** onA2dpStatus reports the state that follows. */
    public boolean connectByA2dp(BluetoothDevice device) {
        return callProfile(mA2dp, "connect", device);
    }

    public void disconnectFromProfiles(BluetoothDevice device) {
        callProfile(mHeadset, "disconnect", device);
        callProfile(mA2dp, "disconnect", device);
    }

    public List<BluetoothDevice> getDevicesConnectedByProfile() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothProfile proxy : new BluetoothProfile[]{mHeadset, mA2dp}) {
            if (proxy == null) continue;
            for (BluetoothDevice device : proxy.getConnectedDevices()) {
                if (!devices.contains(device)) devices.add(device);
            }
        }
        return devices;
    }

    /** A profile's connect and disconnect are hidden from apps, so they are reached by reflection. */
    private boolean callProfile(BluetoothProfile proxy, String method, BluetoothDevice device) {
        if (proxy == null || device == null) return false;
        try {
            return (Boolean) proxy.getClass().getMethod(method, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            log("rcsp", method + " " + e);
            return false;
        }
    }

    /** Runs the path requests of JL_BluetoothRcspDeviceMusic off the main thread. */
    static class ProfileWorkThread extends HandlerThread {
        private Handler mWorkHandler;

        ProfileWorkThread() {
            super("rcsp profile work");
            start();
        }

        synchronized Handler handler() {
            if (mWorkHandler == null) mWorkHandler = new Handler(getLooper());
            return mWorkHandler;
        }
    }
}
