/*
 * Runs RCSP over one open link at a time, a GATT connection or an RFCOMM socket, and turns the
 * speaker's frames into state and callback events. send numbers a frame, records a Pending entry
 * and posts both the write and a reply timeout to the main handler. Bytes from either link pass
 * through a FrameReader into onFrames, where replies are matched by sequence in onReply and
 * speaker commands update mStateInfos in onDeviceCommand before every registered callback hears
 * them. linkDown closes a link: it clears the link fields, fails waiting commands with 12 and
 * reports through onBleConnection or onSerialCommConnection, which are empty hooks here. attach
 * creates the handler, state and receiver, so it runs from the constructor before anything else.
 */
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
 * The transport under the RCSP classes: BLE (GATT) and SPP (RFCOMM) links, frames, replies and
 * time-outs, the speaker's state and the phone's Bluetooth events; callbacks run on the main thread.
 * <p>
 * Frame: [0xFE, type, seq, length (2 bytes), payload, 0xEF]. Type 0 a phone command, answered by
 * type 1 with the same seq: [opcode, result (0 taken), data]. Type 2 a speaker command. Type 3 speex
 * voice (SPP; over BLE raw on UUID_NOTIFICATION_SPEEX). Certification goes by the *_AUTH UUIDs.
 * Phone commands: 0x01 music, 0x80 version, 0x81 certification, 0x82 licence, 0x85 modes, 0x86
 * volume, 0x87 time, 0x88 call, 0x8D inquire interval, 0x96/0x97 features, 0x98 AI state, 0xA1,
 * 0xA2, 0xA4 voice input, 0xA5 classic link. Speaker commands: 0x01 music state [1, mode, 3, state
 * (0 playing), 0] or info [1, mode, 4, attributes], 0x83 volume [current, max], 0x84 mode, 0x87
 * time asked, 0x8C online [device, on], 0x98, 0xA0/0xA1/0xA3/0xA7 voice input, 0xA5, 0xC0 text.
 * Music attributes [id, length, value (big-endian)]: 1 current, 2 total, 3 start time (seconds),
 * 4 file name (UTF-16LE), 5 play mode, 6 file cluster, 7 music device.
 */
class JL_BluetoothRcspBase {
    /**
     * nextWrite looks up every outgoing characteristic under this service.
     */
    static final UUID UUID_SERVICE = uuid("ae00");
    static final UUID UUID_WRITE = uuid("ae01");
    static final UUID UUID_NOTIFICATION = uuid("ae02");
    static final UUID UUID_WRITE_AUTH = uuid("ae03");
    /**
     * Notifications from this characteristic go to mAuthReader, so partial certification bytes
     * never mix into the main frame buffer.
     */
    static final UUID UUID_NOTIFICATION_AUTH = uuid("ae04");
    /**
     * Notifications here skip framing and go straight to onVoice.
     */
    static final UUID UUID_NOTIFICATION_SPEEX = uuid("ae05");
    /**
     * UUID_CCC is the descriptor written to turn notifications on; the last three are only matched
     * against a device's SDP record.
     */
    private static final UUID UUID_CCC = uuid("2902"), UUID_SPP = uuid("1101"), UUID_HSP = uuid("1108"),
            UUID_HFP = uuid("111e"), UUID_A2DP_SINK = uuid("110b");

    /**
     * Attribute ids as parsed by parseMusicInfo; 3 to 7 are compared there as bare numbers.
     */
    public static final int ATTR_CURRENT_TIME = 1;
    public static final int ATTR_TOTAL_TIME = 2;

    /**
     * REPLY_TIMEOUT is how many milliseconds a Pending waits before it reports 5; SCAN_TIME is how
     * long before stopScan runs by itself.
     */
    private static final int REPLY_TIMEOUT = 2000, SCAN_TIME = 10000;
    /**
     * Static, so setLogStatus on any instance switches logging for all of them.
     */
    private static boolean sLog = true;

    Context mContext;
    /**
     * Main-looper handler; writes, timeouts and link events are posted to it, so link state
     * changes on one thread.
     */
    Handler mHandler;
    /**
     * attach swaps in a new object, so a reference taken earlier keeps stale values.
     */
    StateInfos mStateInfos;
    /** True once the link is certified; until then sendCommandToDevice refuses with 12. */
    volatile boolean mRcspState;
    ProfileWorkThread mProfileWorkThread;

    /**
     * Copy-on-write lets a callback unregister itself while each() is still iterating.
     */
    private final List<JL_BluetoothRcspCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * At most one of mGatt and mSocket is set, since both connect methods return 107 while either
     * is. Both are volatile because send reads them from any thread.
     */
    private volatile BluetoothGatt mGatt;
    /**
     * Set only when GATT reports connected, so a later disconnect can be told apart as failed (1)
     * or lost (2).
     */
    private boolean mGattConnected;
    private volatile BluetoothSocket mSocket;
    /**
     * Kept for disconnectSPPDevice's check and linkDown's report; linkDown does not clear it.
     */
    private BluetoothDevice mSocketDevice;
    /**
     * Each reader keeps its own partial bytes between notifications.
     */
    private final FrameReader mReader = new FrameReader(), mAuthReader = new FrameReader();
    /**
     * Each queue entry is {characteristic UUID, frame}; BLE writes wait here while one is in
     * flight.
     */
    private final LinkedList<Object[]> mWrites = new LinkedList<>();
    /**
     * True while a writeCharacteristic call is outstanding; onCharacteristicWrite clears it by
     * draining the next entry.
     */
    private boolean mWriting;
    /**
     * Keyed by sequence number and guarded by its own monitor, because send can run off the main
     * thread.
     */
    private final Map<Integer, Pending> mPending = new HashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first frame carries 1; after 255 it wraps
     * to 0.
     */
    private int mSeq;
    private boolean mScanning;
    /**
     * Addresses seen in the current scan; startScan clears it.
     */
    private final Set<String> mFound = new HashSet<>();
    /**
     * Filled asynchronously by mProfileListener after requestProfiles; null until then.
     */
    private BluetoothProfile mHeadset;
    private BluetoothProfile mA2dp;

    JL_BluetoothRcspBase(Context context) {
        attach(context);
    }

    /**
     * "ae00" becomes 0000ae00-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** Starts from nothing on the given application. */
    void attach(Context context) {
        // The old link is closed directly rather than through linkDown, so no connection report
        // and no status 12 is sent for it.
        if (mGatt != null) mGatt.close();
        if (mSocket != null) closeQuietly(mSocket);
        if (mProfileWorkThread != null) mProfileWorkThread.quit();
        mGatt = null;
        mSocket = null;
        // Callers must register again after attach.
        mCallbacks.clear();
        // The waiting commands resetLink returns are dropped without any reply; their posted
        // timeouts later find an empty map and do nothing.
        resetLink();
        mScanning = false;
        mHeadset = mA2dp = null;
        mStateInfos = new StateInfos();
        mHandler = new Handler(Looper.getMainLooper());
        mProfileWorkThread = new ProfileWorkThread();
        // Only the application context is kept, so the instance never holds an Activity.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothDevice.ACTION_UUID, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED}) {
            filter.addAction(action);
        }
        mContext.registerReceiver(mReceiver, filter);
    }

    public void setLogStatus(int status) {
        // Any nonzero status turns logging on.
        sLog = status != 0;
    }

    void log(String tag, String msg) {
        if (sLog) Log.d(tag, msg);
    }

    boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        // A null on either side counts as not equal; otherwise devices match by address alone.
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    public void registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        // Null and duplicate registrations are ignored.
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

//---- commands ----//

    /** @return 0 sent (respond gets one onRespond(int, int)), 12 no certified link, 4 empty command */
    public int sendCommandToDevice(byte[] command, JL_BluetoothRcspRespond respond) {
        // Until certification, only send itself (used with UUID_WRITE_AUTH) reaches the speaker.
        // Over SPP the characteristic id is ignored.
        return mRcspState ? send(UUID_WRITE, command, respond) : 12;
    }

    /** Also before certification, by the given BLE characteristic. */
    int send(final UUID characteristicUuid, byte[] command, JL_BluetoothRcspRespond respond) {
        // Checked in this order, so an empty command yields 4 even when no link is open.
        if (command == null || command.length == 0) return 4;
        if (mGatt == null && mSocket == null) return 12;
        final Pending pending;
        synchronized (mPending) {
            // The sequence is taken and the entry stored under one lock, so two threads cannot
            // share a number.
            mSeq = (mSeq + 1) & 0xff;
            pending = new Pending(mSeq, command, respond);
            mPending.put(mSeq, pending);
        }
        // A 5-byte header plus the trailer add 6 bytes; frame[1] stays 0, the phone-command type.
        // With seq 1, the command {0x86, 10} becomes FE 00 01 00 02 86 0A EF.
        final byte[] frame = new byte[command.length + 6];
        frame[0] = (byte) 0xFE;
        frame[2] = (byte) pending.seq;
        frame[3] = (byte) (command.length >> 8);
        frame[4] = (byte) command.length;
        System.arraycopy(command, 0, frame, 5, command.length);
        frame[frame.length - 1] = (byte) 0xEF;
        // The timeout starts when it is posted, not when the write completes, so a long BLE queue
        // eats into the two seconds.
        mHandler.post(() -> write(characteristicUuid, frame));
        mHandler.postDelayed(pending, REPLY_TIMEOUT);
        return 0;
    }

    /** A command waiting for its reply; runs when the reply is late. */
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
                // A reply or linkDown may already have removed this entry, and after a wrap
                // another command may hold the same seq; comparing identity keeps a stale timeout
                // from cancelling that newer command.
                if (mPending.get(seq) != this) return;
                mPending.remove(seq);
            }
            // Status 5 means no reply in time; requestDeviceLicense and the mode-list request
            // resend on it.
            if (respond != null) respond.onRespond(5, 0);
        }
    }

    /** Cuts a link's bytes into frames, skipping bytes that start no whole frame. */
    static class FrameReader {
        /**
         * Holds the tail of an incomplete frame until the next feed.
         */
        private byte[] mBuffer = new byte[0];

        List<byte[]> feed(byte[] data) {
            byte[] b = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
            System.arraycopy(data, 0, b, mBuffer.length, data.length);
            List<byte[]> frames = new ArrayList<>();
            int i = 0;
            // Six bytes is the smallest frame, one with an empty payload.
            while (b.length - i >= 6) {
                int len = ((b[i + 3] & 0xff) << 8) | (b[i + 4] & 0xff);
                // A missing 0xFE or an implausible length over 4096 drops one byte, so the scan
                // resyncs on the next candidate start.
                if ((b[i] & 0xff) != 0xFE || len > 4096) {
                    i++;
                } else if (b.length - i < len + 6) {
                    // The header looks valid but the body has not fully arrived yet, so the bytes
                    // wait for the next feed.
                    break;
                } else if ((b[i + len + 5] & 0xff) != 0xEF) {
                    // The trailer is not where the length points, so this 0xFE was not a real
                    // start. Only one byte is skipped, which can find a frame nested inside. FE 01
                    // 05 00 01 86 EF passes: the length is 1 and b[i+6] is EF.
                    i++;
                } else {
                    frames.add(Arrays.copyOfRange(b, i, i + len + 6));
                    i += len + 6;
                }
            }
            // Whatever was not consumed, including fewer than 6 leftover bytes, is carried into
            // the next feed.
            mBuffer = Arrays.copyOfRange(b, i, b.length);
            return frames;
        }

        void reset() {
            mBuffer = new byte[0];
        }
    }

    private void write(UUID characteristicUuid, byte[] frame) {
        // The field is read once so a concurrent disconnect cannot null it in the middle of the
        // write.
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            try {
                // SPP writes block on the main thread; a failure is only logged, and the command's
                // Pending later reports 5.
                socket.getOutputStream().write(frame);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                log("rcsp", "spp write " + e);
            }
            return;
        }
        mWrites.add(new Object[]{characteristicUuid, frame});
        // With a write in flight, onCharacteristicWrite will pick this entry up.
        if (!mWriting) nextWrite();
    }

    /** BLE writes go one at a time. */
    private void nextWrite() {
        // Cleared first so every return path leaves the queue able to restart.
        mWriting = false;
        Object[] next = mWrites.poll();
        if (next == null) return;
        BluetoothGattCharacteristic characteristic = characteristic(null, UUID_SERVICE, (UUID) next[0]);
        // Without the characteristic, this frame is dropped and draining stops until the next
        // write() call.
        if (characteristic == null) return;
        characteristic.setValue((byte[]) next[1]);
        mWriting = mGatt.writeCharacteristic(characteristic);
        // A refused write is skipped and the next one is tried at once; the skipped command later
        // times out with 5.
        if (!mWriting) nextWrite();
    }

    private void onFrames(List<byte[]> frames) {
        for (byte[] frame : frames) {
            // Payload excludes the 5-byte header and the 0xEF trailer.
            byte[] payload = Arrays.copyOfRange(frame, 5, frame.length - 1);
            // Type 0 frames and unknown types are ignored.
            if (frame[1] == 1) {
                onReply(frame[2] & 0xff, payload);
            } else if (frame[1] == 2 && payload.length >= 2) {
                // The first argument still starts with the opcode; the second is what follows it.
                // Speaker commands shorter than two bytes are dropped.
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
        // A reply whose seq is unknown (already timed out, or failed by linkDown) is ignored.
        if (pending == null) return;
        // Cancels the two-second timeout so it cannot report 5 as well.
        mHandler.removeCallbacks(pending);
        // Payload is [opcode, result, data]; a reply missing its result byte counts as result 1, a
        // failure.
        int result = payload.length > 1 ? payload[1] & 0xff : 1;
        byte[] data = payload.length > 2 ? Arrays.copyOfRange(payload, 2, payload.length) : null;
        byte[] command = pending.command;
        // Attributes asked with JL_MUSIC_COMMAND_MUSIC_INFO_PULL update the state first.
        if (result == 0 && data != null && command[0] == 1 && command.length > 2
                && command[2] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_MUSIC_INFO_PULL) {
            // Parsed before respond is called, so callbacks and mStateInfos are updated first.
            parseMusicInfo(data, 0);
        }
        if (pending.respond == null) return;
        if (result == 0 && data != null) pending.respond.onRespond(data);
        // The status collapses to 0 or 1 and the raw result comes second, so result 3 gives
        // onRespond(1, 3). Data only reaches onRespond(byte[]) on success.
        pending.respond.onRespond(result == 0 ? 0 : 1, result);
    }

    /** A speaker command: its state is kept, then told to every callback. */
    int onDeviceCommand(final byte[] commandData, final byte[] deviceRespondData) {
        final byte[] c = commandData;
        switch (c[0] & 0xff) {
            case 0x01:
                // A music state report [1, mode, 3, state, 0] needs all five bytes; play is true
                // only when the state byte equals JL_MUSIC_COMMAND_PLAY.
                if (c.length > 4 && c[2] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_PLAY_CONTROL) {
                    mStateInfos.play = c[3] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_PLAY;
                } else if (c.length > 3 && c[2] == JL_BluetoothRcspDeviceMusic.JL_MUSIC_COMMAND_MUSIC_INFO_PUSH) {
                    // Attributes start after [1, mode, 4].
                    parseMusicInfo(c, 3);
                }
                break;
            case 0x83:
                // Payload [0x83, current, max], read unsigned.
                if (c.length > 2) onVolume(c[1] & 0xff, c[2] & 0xff);
                break;
            case 0x84:
                // The byte is stored signed, so 0xFF becomes -1, the unknown value. onFrames
                // passes only payloads of two or more bytes, so c[1] exists.
                mStateInfos.mode = c[1];
                break;
            case 0x8C:
                // Payload [0x8C, device, on]; any nonzero third byte counts as online.
                if (c.length > 2) each(cb -> cb.onDeviceOnlineStateChange(c[1], c[2] != 0));
                break;
            default:
                break;
        }
        // Every speaker command, handled above or not, is forwarded after the state update.
        each(cb -> cb.onDeviceCommand(c, deviceRespondData));
        return 0;
    }

    private void onVolume(final int current, final int max) {
        mStateInfos.currentVolume = current;
        // The max callback fires only on a change, while the current one fires on each report;
        // with maxVolume starting at 0, the first nonzero max is always reported.
        if (max != mStateInfos.maxVolume) {
            mStateInfos.maxVolume = max;
            each(cb -> cb.onMaxVolumeCallback(max));
        }
        each(cb -> cb.onCurrentVolumeCallback(current));
    }

    private void parseMusicInfo(byte[] b, int i) {
        // Each record is [id, length, value]; a record running past the end stops the parse and
        // drops the rest.
        while (i + 2 <= b.length && i + 2 + (b[i + 1] & 0xff) <= b.length) {
            int id = b[i] & 0xff;
            byte[] v = Arrays.copyOfRange(b, i + 2, i + 2 + (b[i + 1] & 0xff));
            i += 2 + v.length;
            int n = 0;
            // Big-endian: 01 2C gives 300. Values longer than four bytes keep only their last
            // four.
            for (byte x : v) n = (n << 8) | (x & 0xff);
            final int value = n;
            if (id == ATTR_CURRENT_TIME) {
                each(cb -> cb.onDeviceMusicCurrentPlayTimeCallback(value));
            } else if (id == ATTR_TOTAL_TIME) {
                each(cb -> cb.onDeviceMusicTotalTimeCallback(value));
            } else if (id == 3) {
                each(cb -> cb.onDeviceMusicStartTimeCallback(value));
            } else if (id == 4) {
                // The name is decoded from the raw value bytes, not from n.
                final String name = new String(v, Charset.forName("UTF-16LE"));
                mStateInfos.fileNmae = name;
                each(cb -> cb.onDeviceMusicPlayFileNameCallback(name));
            } else if (id == 5) {
                mStateInfos.currentPlayMode = value;
                each(cb -> cb.onDeviceMusicCurrentPlayModeCallback(value));
            } else if (id == 6) {
                each(cb -> cb.onDeviceMusicCurrentFileClusterNumberCallback(value));
            } else if (id == 7) {
                // Passed to the setter, which is an empty hook in this class.
                setDeviceMusicDeviceIndex((byte) value);
            }
        }
    }

    private void onVoice(final byte[] data) {
        each(cb -> cb.onDeviceVoiceCallback(data));
    }

    /**
     * The license is decoded as UTF-8 and only on a successful reply carrying data. A timeout
     * resends without limit, while failure or 12 stops the retries.
     */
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

    /**
     * Hook with no body here; the certification code calls it with the parsed mode list.
     */
    void onDeviceModeListCallback(List<String> modes) {
    }

    void onFunEnableConfigCallback(final int enableConfig) {
        // Stored before the callbacks fire, so they can read it back from getStateInfos.
        mStateInfos.enableConfig = enableConfig;
        each(cb -> cb.onFunEnableConfigCallback(enableConfig));
    }

    void onConfigInfoCallback(ConfigInfo configInfo) {
        // Stored without notifying any callback.
        mStateInfos.configInfo = configInfo;
    }

    byte getCurrentDeviceMode() {
        // Cast to byte, so -1 stays -1.
        return (byte) mStateInfos.mode;
    }

    /** -1 here; JL_BluetoothRcspDeviceMusic keeps the index. */
    public byte getDeviceMusicModeIndex() {
        return -1;
    }

    public void setDeviceMusicDeviceIndex(byte index) {
    }

//---- links ----//

    int connectBLEDevice(BluetoothDevice device) {
        // Only one link at a time; 107 means one is already open or opening.
        if (mGatt != null || mSocket != null) return 107;
        // Reset before connecting, so a disconnect before this attempt succeeds reports failed
        // (1), not lost (2).
        mGattConnected = false;
        // With autoConnect false the stack attempts one direct connection. A null result means no
        // attempt, so 1 is returned.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        return mGatt == null ? 1 : 0;
    }

    /** Closes at once; onBleConnection(device, 2) follows. */
    int disconnectBLEDevice(BluetoothDevice device) {
        if (mGatt == null || !deviceEquals(mGatt.getDevice(), device)) return 1;
        mGatt.disconnect();
        // Torn down at once; the stack's later disconnect event is dropped by onLink because mGatt
        // no longer matches.
        linkDown(2);
        return 0;
    }

    void discoverBLEDeviceServices(BluetoothDevice device) {
        BluetoothGatt gatt = mGatt;
        // Any failure to start discovery is reported straight away as status 1 with an empty list.
        if (gatt == null || !deviceEquals(gatt.getDevice(), device) || !gatt.discoverServices()) {
            onBleServiceDiscovery(device, 1, new ArrayList<BluetoothGattService>());
        }
    }

    /** onBleNotificationStatus reports the result. */
    int enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(device, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(UUID_CCC);
        // Notification needs both the local enable and the CCC write; either failing returns 1.
        if (descriptor == null || !mGatt.setCharacteristicNotification(characteristic, true)) return 1;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // 0 only means the write was queued; onDescriptorWrite reports the real outcome.
        return mGatt.writeDescriptor(descriptor) ? 0 : 1;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothDevice device, UUID serviceUuid, UUID uuid) {
        BluetoothGatt gatt = mGatt;
        // A null device skips the device check; nextWrite relies on this.
        if (gatt == null || (device != null && !deviceEquals(gatt.getDevice(), device))) return null;
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    /** Runs r on the main thread if link (a gatt or socket) is still the current one. */
    private void onLink(final Object link, final Runnable r) {
        mHandler.post(() -> {
            // Events from a closed gatt or an old socket compare unequal and are dropped. linkDown
            // therefore nulls the fields before closing.
            if (link == mGatt || link == mSocket) r.run();
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            onLink(gatt, () -> {
                // STATE_CONNECTED with a non-success status matches neither branch and is ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    mGattConnected = true;
                    onBleConnection(gatt.getDevice(), 0);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkDown(mGattConnected ? 2 : 1); // never up: failed (1); was up: lost (2)
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // The GATT status is passed through unchanged.
            onLink(gatt, () -> onBleServiceDiscovery(gatt.getDevice(), status, gatt.getServices()));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final BluetoothGattCharacteristic c = descriptor.getCharacteristic();
            onLink(gatt, () -> onBleNotificationStatus(gatt.getDevice(), c.getService().getUuid(), c.getUuid(),
                    status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any completion, successful or not, moves the queue on.
            onLink(gatt, JL_BluetoothRcspBase.this::nextWrite);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            // The value is read on the callback thread before posting; a null value is dropped.
            final byte[] value = characteristic.getValue();
            if (value == null) return;
            onLink(gatt, () -> {
                if (UUID_NOTIFICATION_SPEEX.equals(uuid)) {
                    onVoice(value);
                } else {
                    // The source characteristic picks the reader, so auth and main streams are
                    // buffered apart.
                    onFrames((UUID_NOTIFICATION_AUTH.equals(uuid) ? mAuthReader : mReader).feed(value));
                }
            });
        }
    };

    /** onSerialCommConnection reports 0 when open, 1 when it could not open, 2 when it closes. */
    int connectSPPDevice(final BluetoothDevice device) {
        if (mGatt != null || mSocket != null) return 107;
        final BluetoothSocket socket;
        try {
            // A secure RFCOMM socket to the SPP record; creating it does not connect yet.
            socket = device.createRfcommSocketToServiceRecord(UUID_SPP);
        } catch (IOException e) {
            return 1;
        }
        // Set before the thread starts, so the reader's onLink checks match this socket.
        mSocket = socket;
        mSocketDevice = device;
        // The blocking connect and reads run on their own thread; every result comes back through
        // onLink.
        new Thread(() -> readSocket(socket, device), "rcsp spp").start();
        return 0;
    }

    private void readSocket(final BluetoothSocket socket, final BluetoothDevice device) {
        boolean opened = false;
        try {
            // Blocks until connected or failed; a failure skips straight to status 1.
            socket.connect();
            opened = true;
            onLink(socket, () -> onSerialCommConnection(device, 0));
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at end of stream, ending the loop; a closed socket throws instead.
            while ((n = in.read(buffer)) > 0) {
                // Copied because the buffer is reused by the next read before the posted task
                // runs.
                final byte[] data = Arrays.copyOf(buffer, n);
                onLink(socket, () -> onFrames(mReader.feed(data)));
            }
        } catch (IOException e) {
            log("rcsp", "spp " + e);
        }
        final int status = opened ? 2 : 1;
        // If disconnectSPPDevice already ran linkDown, mSocket no longer matches and this second
        // report is dropped.
        onLink(socket, () -> linkDown(status));
    }

    /** Closes at once; onSerialCommConnection(device, 2) follows. */
    int disconnectSPPDevice(BluetoothDevice device) {
        // Matches on mSocketDevice, the device given to connectSPPDevice.
        if (mSocket == null || !deviceEquals(mSocketDevice, device)) return 1;
        // Closing the socket inside linkDown makes the reader's blocked read throw, ending that
        // thread.
        linkDown(2);
        return 0;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Returns the commands still waiting. */
    private List<Pending> resetLink() {
        // Clearing this means the next link must certify again before sendCommandToDevice works.
        mRcspState = false;
        mWrites.clear();
        mWriting = false;
        mReader.reset();
        mAuthReader.reset();
        synchronized (mPending) {
            // Copied and cleared under the lock, so a reply racing with teardown finds nothing to
            // answer.
            List<Pending> waiting = new ArrayList<>(mPending.values());
            mPending.clear();
            return waiting;
        }
    }

    /** Closes the link; commands still waiting get status 12, then the link is reported. */
    private void linkDown(final int status) {
        final BluetoothGatt gatt = mGatt;
        final BluetoothSocket socket = mSocket;
        // With neither link open, this is the last SPP device, and the report goes to
        // onSerialCommConnection.
        final BluetoothDevice device = gatt != null ? gatt.getDevice() : mSocketDevice;
        mGatt = null;
        mSocket = null;
        mGattConnected = false;
        // Closed after the fields are nulled, so events from these objects no longer pass onLink.
        if (gatt != null) gatt.close();
        if (socket != null) closeQuietly(socket);
        final List<Pending> failed = resetLink();
        // Only mode and play are reset; volume, file name and the other fields keep their last
        // values.
        mStateInfos.mode = -1;
        mStateInfos.play = false;
        // Posted so responders and the link report run on the main thread, waiting commands first.
        // Removing each timeout keeps it from also reporting 5.
        mHandler.post(() -> {
            for (Pending pending : failed) {
                mHandler.removeCallbacks(pending);
                if (pending.respond != null) pending.respond.onRespond(12, 0);
            }
            // Whether a gatt was captured decides the report.
            if (gatt != null) {
                onBleConnection(device, status);
            } else {
                onSerialCommConnection(device, status);
            }
        });
    }

    boolean isBleLink() {
        return mGatt != null;
    }

//---- link events ----//

    public void onBondStatus(final BluetoothDevice device, final int status) {
        each(cb -> cb.onBondStatus(device, status));
    }

    public void onSerialCommConnection(BluetoothDevice device, int status) {
    }

    public void onBleConnection(BluetoothDevice device, int status) {
    }

    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean enable) {
    }

    /** @param status 0 connected, 1 failed, 2 disconnected, 3 connecting */
    public void onDeviceConnection(final BluetoothDevice device, final int status) {
        // A certified connection requests the headset and A2DP proxies that are not yet held.
        if (status == 0) requestProfiles();
        each(cb -> cb.onConnection(device, status));
    }

//---- scan and adapter ----//

    /** LE scan; each device is told once. False when the adapter is off. */
    public boolean startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        // A scan already running returns true without restarting the timer or clearing mFound.
        if (mScanning) return true;
        mScanning = true;
        mFound.clear();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Without a scanner no scan starts, but scanning is still reported and the timer still
        // ends it.
        if (scanner != null) scanner.startScan(mScanCallback);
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
        // Reports the adapter's state as well, since the stop may follow the adapter turning off.
        each(cb -> cb.onDiscoveryStatus(adapter.isEnabled(), false));
    }

    private final Runnable mScanTimeout = this::stopScan;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Posted so mFound and mScanning are only touched on the main thread.
            mHandler.post(() -> onFound(result.getDevice(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes()));
        }
    };

    private void onFound(final BluetoothDevice device, final byte[] scanRecord) {
        // Results after a stop and repeated addresses are dropped, since add returns false for an
        // address already seen.
        if (!mScanning || device == null || !mFound.add(device.getAddress())) return;
        each(cb -> cb.onDiscovery(device, scanRecord));
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only the two profile actions use this; it defaults to disconnected.
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                final boolean on = adapterState == BluetoothAdapter.STATE_ON;
                // Transitional adapter states (turning on or off) produce no callback.
                if (on || adapterState == BluetoothAdapter.STATE_OFF) each(cb -> cb.onAdapterStatus(on, true));
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                onBondStatus(device, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Parcelable[] found = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // The Parcelable array is copied into a ParcelUuid array; a missing extra stays
                // null.
                final ParcelUuid[] uuids = found == null ? null : Arrays.copyOf(found, found.length, ParcelUuid[].class);
                each(cb -> cb.onDeviceUuidsDiscovery(device, uuids));
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                each(cb -> cb.onA2dpStatus(device, state));
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                each(cb -> cb.onHfpStatus(device, state));
            }
        }
    };

//---- pairing and classic profiles ----//

    public boolean isPaired(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /** Starts bonding (0 when started); onBondStatus reports its progress. */
    public int pair(BluetoothDevice device) {
        // 0 only means bonding started; the outcome arrives through ACTION_BOND_STATE_CHANGED.
        return device.createBond() ? 0 : 1;
    }

    private void requestProfiles() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getProfileProxy answers through mProfileListener, so the proxies stay null for a while
        // after this returns.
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
        // With a proxy still missing, that profile counts as disconnected.
        return profileState(mHeadset, device) == BluetoothProfile.STATE_CONNECTED
                || profileState(mA2dp, device) == BluetoothProfile.STATE_CONNECTED;
    }

    private static int profileState(BluetoothProfile proxy, BluetoothDevice device) {
        return proxy == null || device == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    /** From the device's last SDP records. */
    public boolean deviceHasHfp(BluetoothDevice device) {
        return hasUuid(device, UUID_HFP) || hasUuid(device, UUID_HSP);
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        return hasUuid(device, UUID_A2DP_SINK);
    }

    private static boolean hasUuid(BluetoothDevice device, UUID uuid) {
        // Uses the UUIDs the device already has cached, so it is false when none are known.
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
                // A device connected on both profiles is listed once.
                if (!devices.contains(device)) devices.add(device);
            }
        }
        return devices;
    }

    /** connect and disconnect are hidden APIs. */
    private boolean callProfile(BluetoothProfile proxy, String method, BluetoothDevice device) {
        if (proxy == null || device == null) return false;
        try {
            // Any failure, including a missing method or a null result failing to unbox, is caught
            // and returns false.
            return (Boolean) proxy.getClass().getMethod(method, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            log("rcsp", method + " " + e);
            return false;
        }
    }

    /** Runs JL_BluetoothRcspDeviceMusic's path requests. */
    static class ProfileWorkThread extends HandlerThread {
        private final Handler mWorkHandler;

        ProfileWorkThread() {
            super("rcsp profile work");
            // Started here, so getLooper has a looper to return when the handler is built.
            start();
            mWorkHandler = new Handler(getLooper());
        }

        Handler handler() {
            return mWorkHandler;
        }
    }
}
