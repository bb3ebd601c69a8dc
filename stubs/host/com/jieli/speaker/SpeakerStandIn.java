/*
 * Stand-in for the Bluetooth speaker device. The app reaches it only through Robolectric's Bluetooth
 * shadows: its BLE entry (type LE) shows up in LE scans; it accepts a GATT connection (or an RFCOMM
 * socket on its classic entry), answers every command the app sends from its own state, and sends
 * what a speaker sends when a test or a run calls the methods below. Its licence is never 12
 * characters long.
 */
package com.jieli.speaker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SpeakerStandIn {
    public static final String CLASSIC_ADDRESS = "20:19:08:30:00:A0";
    public static final String BLE_ADDRESS = "20:19:08:30:00:A1";
    /** 17 characters, so the discovery page's 12-character licence gate never passes it. */
    public static final String LICENCE = "SPK-STANDIN-LIC01";
    private static final String[] MODES = {"BT", "FM", "AUX", "MUSIC"};
    public static final int MUSIC = 3;

    private static final UUID SERVICE = uuid("ae00"), WRITE = uuid("ae01"), NOTIFY = uuid("ae02"),
            WRITE_AUTH = uuid("ae03"), NOTIFY_AUTH = uuid("ae04"), SPEEX = uuid("ae05"), CCC = uuid("2902"),
            SPP = uuid("1101"), HFP = uuid("111e"), A2DP_SINK = uuid("110b");
    /** Longer notifications go in pieces. */
    private static final int MTU = 128;
    private static final Charset GBK = Charset.forName("GBK"), UTF16 = Charset.forName("UTF-16LE"),
            ASCII = Charset.forName("US-ASCII");
    /** Its TF card: {cluster, cluster of the folder, 1 for a file, name}; the root folder is 0. */
    private static final Object[][] FILES = {
            {100, 0, 0, "Music"}, {101, 0, 1, "hello.mp3"}, {102, 0, 1, "晚安.mp3"},
            {103, 100, 1, "song A.mp3"}, {104, 100, 1, "song B.mp3"}, {105, 100, 1, "歌曲.mp3"}};

    public final BluetoothDevice ble;
    public final BluetoothDevice classic;
    private final List<byte[]> received = new ArrayList<>();
    /** The 0x97 feature switches it reports. */
    public int features = 0x0F;
    public int mode = 0;
    public boolean playing;
    /** The time the app last set, null before; the number it last asked to call. */
    public Calendar time;
    public String calledNumber;
    public int connectAttempts;

    private int volume = 10, maxVolume = 30, playMode = 1, device = 0, current = 101;
    private final boolean[] online = {true, false, false};

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<Integer> mute = new HashSet<>();
    private final Set<Integer> fail = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothSocket socket;
    private boolean spp;
    private int refuse;
    private byte[] partial = new byte[0];
    private int playedSeconds;
    private long playingSince;
    private int lastBond = BluetoothDevice.BOND_NONE;
    private int lastSdp;
    private int lastHfp;
    private long watchUntil;
    private boolean watching;

    /** Powers the phone's adapter on and puts the speaker in its reach. */
    public static SpeakerStandIn install(Context context) {
        return new SpeakerStandIn(context.getApplicationContext());
    }

    private SpeakerStandIn(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ble = adapter.getRemoteDevice(BLE_ADDRESS);
        classic = adapter.getRemoteDevice(CLASSIC_ADDRESS);
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(ble).setName("AI Speaker BLE");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(classic).setName("AI Speaker");
        shadowOf(classic).setCreatedBond(true);
        shadowOf(classic).setFetchUuidsWithSdpResult(true);
        shadowOf(ble).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult());
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        listenSpp();
    }

//---- what a test or run makes it do ----//

    /** The next count GATT connections fail (status 133). */
    public void refuseConnections(int count) {
        refuse = count;
    }

    /** The next command with this opcode gets no reply. */
    public void muteNext(int opcode) {
        mute.add(opcode);
    }

    /** The next command with this opcode is refused (result 1). */
    public void failNext(int opcode) {
        fail.add(opcode);
    }

    public int count(int opcode) {
        int n = 0;
        for (byte[] c : received) if ((c[0] & 0xff) == opcode) n++;
        return n;
    }

    /** Answers a scan that runs: its BLE entry to the LE scans. */
    public void advertise() {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
        }
    }

    /** 0xA0: a voice input starts (way 0 SCO, 1 speex file, 2 speex stream). */
    public void startInput(int way, int funCode) {
        push(0xA0, way, funCode, 0, 0);
    }

    public void endInput() {
        push(0xA1, 0);
    }

    public void cancelInput() {
        push(0xA3, 0);
    }

    /** 0xA7: it leaves chat mode. */
    public void exitChat() {
        push(0xA7, 0);
    }

    /** 0xC0: text said to the speaker, as [0xC0, length, UTF-16LE text]. */
    public void sendText(String text) {
        byte[] t = text.getBytes(UTF16);
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(0xC0);
        c.write(t.length);
        write(c, t);
        send(2, 0, c.toByteArray());
    }

    /** 0x87: asks the app for the time. */
    public void askTime() {
        push(0x87, 0);
    }

    /** 0x8C: a TF card (0, 1) or the USB disk (2) comes or goes. */
    public void setOnline(int deviceIndex, boolean on) {
        online[deviceIndex] = on;
        push(0x8C, deviceIndex, on ? 1 : 0);
    }

    /** Its own play/pause button. */
    public void setPlaying(boolean play) {
        setPlay(play);
        send(2, 0, stateReport());
    }

    /** Its microphone hears a 440 Hz tone: 8 kHz PCM sent as speex narrowband frames (38 bytes). */
    public void sendTone(int millis) {
        byte[] pcm = new byte[millis * 16];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(0, 8, 8000, 1);
        for (int i = 0; i + 320 <= pcm.length; i += 320) {
            encoder.processData(pcm, i, 320);
            byte[] frame = new byte[encoder.getProcessedDataByteSize()];
            encoder.getProcessedData(frame, 0);
            send(3, 0, frame);
        }
    }

    /** The link drops, as when the speaker goes out of reach. */
    public void dropLink() {
        if (spp) {
            try {
                shadowOf(socket).getInputStreamFeeder().close();
            } catch (IOException ignored) {
            }
        } else if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(BLE_ADDRESS);
            gatt = null;
        }
    }

//---- links ----//

    private void accept(final BluetoothGatt g) {
        connectAttempts++;
        final ShadowBluetoothGatt sg = shadowOf(g);
        final BluetoothGattCallback app = sg.getGattCallback();
        sg.setGattCallback(new Relay(app));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{WRITE, WRITE_AUTH, NOTIFY, NOTIFY_AUTH, SPEEX}) {
            boolean write = u.equals(WRITE) || u.equals(WRITE_AUTH);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, write
                    ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (!write) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
                sg.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            characteristics.put(u, c);
        }
        sg.addDiscoverableService(service);
        final boolean refused = refuse > 0;
        if (refused) refuse--;
        main.post(() -> {
            if (sg.isClosed()) return;
            if (refused) {
                app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = g;
            phone = app;
            spp = false;
            partial = new byte[0];
            sg.notifyConnection(BLE_ADDRESS);
        });
    }

    /** Passes the phone's GATT events on and takes in what the phone writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicWrite(g, c, status);
            if (g == gatt) receive(WRITE_AUTH.equals(c.getUuid()), c.getValue());
        }
    }

    /** Its serial port: what the phone writes on the RFCOMM socket is read here. */
    private void listenSpp() {
        try {
            socket = classic.createRfcommSocketToServiceRecord(SPP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            int n;
            try {
                while ((n = sink.read(buffer)) > 0) {
                    final byte[] data = Arrays.copyOf(buffer, n);
                    main.post(() -> {
                        spp = true;
                        receive(false, data);
                    });
                }
            } catch (IOException ignored) {
                // the socket closed
            }
        }, "speaker spp");
        reader.setDaemon(true);
        reader.start();
    }

    /** Frames are [0xFE, type, seq, length (2 bytes), payload, 0xEF]; the phone sends type 0. */
    private void receive(boolean auth, byte[] bytes) {
        byte[] b = Arrays.copyOf(partial, partial.length + bytes.length);
        System.arraycopy(bytes, 0, b, partial.length, bytes.length);
        int i = 0;
        while (b.length - i >= 6) {
            int len = ((b[i + 3] & 0xff) << 8) | (b[i + 4] & 0xff);
            if ((b[i] & 0xff) != 0xFE) {
                i++;
                continue;
            }
            if (b.length - i < len + 6) break;
            command(auth, b[i + 2] & 0xff, Arrays.copyOfRange(b, i + 5, i + 5 + len));
            i += len + 6;
        }
        partial = Arrays.copyOfRange(b, i, b.length);
    }

    private void push(int... command) {
        byte[] c = new byte[command.length];
        for (int i = 0; i < c.length; i++) c[i] = (byte) command[i];
        send(2, 0, c);
    }

    /** Type 1 replies, 2 its own commands, 3 voice (raw on the speex characteristic over BLE). */
    private void send(final int type, final int seq, final byte[] payload) {
        main.post(() -> {
            if (spp) {
                try {
                    OutputStream out = shadowOf(socket).getInputStreamFeeder();
                    out.write(frame(type, seq, payload));
                    out.flush();
                } catch (IOException ignored) {
                    // the phone closed the socket
                }
            } else if (gatt != null && type == 3) {
                notifyPhone(SPEEX, payload);
            } else if (gatt != null) {
                notifyPhone(type == 1 && seq >= 0x100 ? NOTIFY_AUTH : NOTIFY, frame(type, seq & 0xff, payload));
            }
        });
    }

    private void notifyPhone(UUID uuid, byte[] bytes) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        for (int i = 0; i < bytes.length; i += MTU) {
            c.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + MTU)));
            phone.onCharacteristicChanged(gatt, c);
        }
    }

    private static byte[] frame(int type, int seq, byte[] payload) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        write(f, new byte[]{(byte) 0xFE, (byte) type, (byte) seq, (byte) (payload.length >> 8), (byte) payload.length});
        write(f, payload);
        f.write(0xEF);
        return f.toByteArray();
    }

//---- its answers ----//

    /** Answers [opcode, result, data]; result 0 when done, 1 when refused. */
    private void command(boolean auth, int seq, byte[] c) {
        received.add(c);
        int op = c[0] & 0xff;
        if (mute.remove(op)) return;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<byte[]> after = new ArrayList<>();
        boolean done = !fail.remove(op) && answer(op, c, data, after);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(op);
        reply.write(done ? 0 : 1);
        if (done) reply.write(data.toByteArray(), 0, data.size());
        // The certification is answered on the auth characteristic (marked by seq above 0xff).
        send(1, auth ? seq | 0x100 : seq, reply.toByteArray());
        for (byte[] p : after) send(2, 0, p);
    }

    private boolean answer(int op, byte[] c, ByteArrayOutputStream data, List<byte[]> after) {
        switch (op) {
            case 0x01:
                return music(c, data, after);
            case 0x80:
                // Every firmware query gets this same fixed version string, whatever the
                // connection or state.
                write(data, "SPK-STANDIN-FW-2.3.0".getBytes(ASCII));
                return true;
            case 0x81:
                data.write(c, 1, c.length - 1);
                return true;
            case 0x82:
                write(data, LICENCE.getBytes(ASCII));
                return true;
            case 0x85:
                data.write(mode);
                for (String m : MODES) {
                    data.write(m.length());
                    write(data, m.getBytes(ASCII));
                }
                after.add(new byte[]{(byte) 0x83, (byte) volume, (byte) maxVolume});
                if (mode == MUSIC) after.add(info(4, 5, 6, 2, 1));
                return true;
            case 0x86:
                if (c.length < 2) return false;
                volume = Math.min(c[1] & 0xff, maxVolume);
                after.add(new byte[]{(byte) 0x83, (byte) volume, (byte) maxVolume});
                return true;
            case 0x87:
                if (c.length < 8) return false;
                time = new GregorianCalendar(((c[1] & 0xff) << 8) | (c[2] & 0xff), c[3] - 1, c[4], c[5], c[6], c[7]);
                return true;
            case 0x88:
                calledNumber = new String(c, 1, c.length - 1, ASCII);
                return c.length > 1;
            case 0x8D: // inquire interval (2 bytes)
                return c.length >= 3;
            case 0x96:
                // The mask asks frames: bit 1 PFCF (0, ASR/TTS platform 1, NLP platform 1, voice 2), bit 2 VERS.
                int mask = c.length < 5 ? 0 : number(c, 1, 4);
                if ((mask & 2) != 0) tagged(data, "PFCF", new byte[]{0, 1, 1, 2});
                if ((mask & 4) != 0) tagged(data, "VERS", "AI_SoundBox_V2.3.0".getBytes(ASCII));
                return true;
            case 0x97:
                tagged(data, "ALCF", int4(features));
                return true;
            case 0x98: // its AI state, echoed back as its own command
                after.add(c.clone());
                return true;
            // These are acknowledged with result 0 but change none of its state and trigger
            // nothing after the reply.
            case 0xA1:
            case 0xA2:
            case 0xA4:
                return true;
            case 0xA5: // brings up its classic side, then follows that side's events
                after.add(new byte[]{(byte) 0xA5, 0});
                watchClassic(5000);
                return true;
            default:
                return false;
        }
    }

    /** Music commands [1, mode, command, sub-command, argument]: only in its music mode. */
    private boolean music(byte[] c, ByteArrayOutputStream data, List<byte[]> after) {
        if (c.length < 4 || c[1] != MUSIC) return false;
        int sub = c[3] & 0xff;
        switch (c[2] & 0xff) {
            case 2: // previous or next file in the folder
                List<Object[]> files = new ArrayList<>();
                for (Object[] f : children(parentOf(current))) if ((int) f[2] == 1) files.add(f);
                int at = files.indexOf(entry(current)) + (sub == 0 ? files.size() - 1 : 1);
                play((int) files.get(at % files.size())[0], after);
                return true;
            case 3: // play, pause, forward, backward
                if (sub < 2) setPlay(sub == 0);
                after.add(stateReport());
                return true;
            case 5: // attributes asked
                for (int i = 3; i < c.length; i++) write(data, attribute(c[i]));
                return true;
            case 6: // previous, next or given music device
                int d = sub == 2 && c.length > 4 ? c[4] : (device + (sub == 0 ? 2 : 1)) % 3;
                if (d < 0 || d > 2 || !online[d]) return false;
                device = d;
                after.add(info(7));
                return true;
            case 7: // play mode, 0xff for the next one
                playMode = sub != 0xff ? sub : (playMode << 1 > 16 ? 1 : playMode << 1);
                after.add(info(5));
                return true;
            case 0xFE: // a page of a folder: start (2 bytes), size, update flag, depth, clusters
                if (c.length < 8) return false;
                int depth = c[7] & 0xff;
                int folder = depth == 0 ? 0 : number(c, 8 + 4 * (depth - 1), 4);
                if (folder != 0 && (entry(folder) == null || (int) entry(folder)[2] == 1)) return false;
                List<Object[]> all = children(folder);
                int start = number(c, 3, 2) - 1;
                List<Object[]> page = all.subList(Math.min(start, all.size()), Math.min(start + (c[5] & 0xff), all.size()));
                write(data, new byte[]{1, MUSIC, (byte) 0xFE, (byte) page.size()});
                for (Object[] f : page) {
                    String name = (String) f[3];
                    boolean ascii = name.matches("\\p{ASCII}*");
                    byte[] n = name.getBytes(ascii ? UTF16 : GBK);
                    int cl = (int) f[0];
                    write(data, new byte[]{(byte) ((int) f[2] | (ascii ? 0 : 2)), (byte) (cl >> 24), (byte) (cl >> 16),
                            (byte) (cl >> 8), (byte) cl, (byte) n.length});
                    write(data, n);
                }
                return true;
            case 0xFD: // play a file: count, clusters
                int cluster = c.length < 8 ? -1 : number(c, c.length - 4, 4);
                if (entry(cluster) == null || (int) entry(cluster)[2] != 1) return false;
                play(cluster, after);
                return true;
            default:
                return false;
        }
    }

    private void play(int cluster, List<byte[]> after) {
        if (mode != MUSIC) after.add(new byte[]{(byte) 0x84, MUSIC});
        mode = MUSIC;
        current = cluster;
        playedSeconds = 0;
        playing = false;
        setPlay(true);
        after.add(info(4, 5, 6, 2, 1));
        after.add(stateReport());
    }

    private void setPlay(boolean play) {
        playedSeconds = seconds();
        playingSince = SystemClock.uptimeMillis();
        playing = play;
    }

    private int seconds() {
        return playedSeconds + (playing ? (int) ((SystemClock.uptimeMillis() - playingSince) / 1000) : 0);
    }

    private byte[] stateReport() {
        return new byte[]{1, MUSIC, 3, (byte) (playing ? 0 : 1)};
    }

    private byte[] info(int... ids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{1, MUSIC, 4});
        for (int id : ids) write(out, attribute(id));
        return out.toByteArray();
    }

    /** [id, length, value]: 1 played seconds, 2 length, 3 start, 4 name, 5 play mode, 6 cluster, 7 device. */
    private byte[] attribute(int id) {
        // Lengths are made up from the cluster, 120 plus cluster mod 60 seconds (file 101 reports
        // 161), and the start is always 0, because its card holds only names and no audio is read.
        byte[] v = id == 1 ? int4(seconds()) : id == 2 ? int4(120 + current % 60) : id == 3 ? int4(0)
                : id == 4 ? ((String) entry(current)[3]).getBytes(UTF16) : id == 5 ? new byte[]{(byte) playMode}
                : id == 6 ? int4(current) : id == 7 ? new byte[]{(byte) device} : new byte[0];
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(id);
        a.write(v.length);
        write(a, v);
        return a.toByteArray();
    }

    private static Object[] entry(int cluster) {
        for (Object[] f : FILES) if ((int) f[0] == cluster) return f;
        return null;
    }

    private static int parentOf(int cluster) {
        return (int) entry(cluster)[1];
    }

    private static List<Object[]> children(int folder) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] f : FILES) if ((int) f[1] == folder) list.add(f);
        return list;
    }

    /** Tells the system's events of its classic side (bonding, SDP, HFP), looked for every 100 ms. */
    private void watchClassic(int millis) {
        watchUntil = Math.max(watchUntil, SystemClock.uptimeMillis() + millis);
        if (!watching) {
            watching = true;
            main.postDelayed(this::classicEvents, 100);
        }
    }

    private void classicEvents() {
        int bond = classic.getBondState();
        if (bond != lastBond) {
            context.sendBroadcast(event(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, lastBond));
            lastBond = bond;
        }
        int sdp = shadowOf(classic).getFetchUuidsWithSdpCount();
        if (sdp > lastSdp) {
            lastSdp = sdp;
            ParcelUuid[] uuids = {new ParcelUuid(HFP), new ParcelUuid(A2DP_SINK)};
            shadowOf(classic).setUuids(uuids);
            context.sendBroadcast(event(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_UUID, uuids));
        }
        int hfp = headset.getConnectionState(classic);
        if (hfp != lastHfp) {
            context.sendBroadcast(event(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, hfp)
                    .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, lastHfp));
            lastHfp = hfp;
        }
        watching = SystemClock.uptimeMillis() < watchUntil;
        if (watching) main.postDelayed(this::classicEvents, 100);
    }

    private Intent event(String action) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, classic);
    }

    /** Its advertisement: flags, then its name. */
    private ScanResult scanResult() {
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        write(advert, new byte[]{2, 0x01, 0x06, 11, 0x09});
        write(advert, "AI Speaker".getBytes(ASCII));
        return new ScanResult(ble, ScanRecord.parseFromBytes(advert.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
    }

    private static void tagged(ByteArrayOutputStream out, String tag, byte[] value) {
        out.write(value.length + 4);
        write(out, tag.getBytes(ASCII));
        write(out, value);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static int number(byte[] b, int at, int len) {
        int n = 0;
        for (int i = at; i < at + len; i++) n = (n << 8) | (b[i] & 0xff);
        return n;
    }

    private static byte[] int4(int n) {
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }
}
