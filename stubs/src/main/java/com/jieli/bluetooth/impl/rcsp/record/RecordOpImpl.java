// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.impl.rcsp.record;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.record.RecordParam;
import com.jieli.bluetooth.bean.record.RecordState;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback;
import com.jieli.bluetooth.standin.StandInEarphone;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * The earphone's microphone. startRecord sends state 1, then every 20 ms a state 2 block holding one
 * Opus packet (16 kHz mono, 20 ms) behind a 2-byte big-endian length: the audio of the WAV file named by
 * standin.jieli.recordFile (16 kHz mono PCM16), then silence until stopRecord; stopRecord sends state 0
 * with the reason given. A disconnect ends a recording with state 0, reason 2.
 */
public class RecordOpImpl {
    public static final int SUB_CODE_ALREADY_RECORDING = 12305;
    public static final int REASON_DEVICE_LOST = 2;
    private static final int SAMPLE_RATE = 16_000;
    private static final int FRAME_SAMPLES = 320;
    private static final int FRAME_MILLIS = 20;

    private static RecordOpImpl instance;

    private final List<OnRecordStateCallback> callbacks = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> pump;
    private BluetoothDevice recordingDevice;

    private RecordOpImpl() {}

    public static synchronized RecordOpImpl getInstance(RcspOpImpl rcspOp) {
        if (instance == null) instance = new RecordOpImpl();
        return instance;
    }

    /** Called by the stand-in earphone when it goes away; a null reason stops silently. */
    public static void standInDeviceLost(String reason) {
        RecordOpImpl current;
        synchronized (RecordOpImpl.class) {
            current = instance;
        }
        if (current != null) current.end(REASON_DEVICE_LOST, reason, reason != null);
    }

    public void addOnRecordStateCallback(OnRecordStateCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeOnRecordStateCallback(OnRecordStateCallback callback) { callbacks.remove(callback); }

    public synchronized boolean isRecording(BluetoothDevice device) {
        return pump != null && StandInEarphone.isEarphone(device);
    }

    public void startRecord(BluetoothDevice device, RecordParam param, OnRcspActionCallback<Boolean> callback) {
        short[] audio;
        synchronized (this) {
            if (!StandInEarphone.isConnected() || !StandInEarphone.isEarphone(device)) {
                fail(callback, device, StandInEarphone.SUB_CODE_NOT_CONNECTED, "device not connected");
                return;
            }
            if (pump != null) {
                fail(callback, device, SUB_CODE_ALREADY_RECORDING, "already recording");
                return;
            }
            try {
                audio = readWav(StandInEarphone.recordFile());
            } catch (IOException e) {
                fail(callback, device, StandInEarphone.SUB_CODE_BAD_REQUEST, e.getMessage());
                return;
            }
            OpusEncoder encoder;
            try {
                encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                encoder.setBitrate(24_000);
            } catch (OpusException e) {
                fail(callback, device, StandInEarphone.SUB_CODE_BAD_REQUEST, "opus encoder: " + e.getMessage());
                return;
            }
            recordingDevice = device;
            StandInEarphone.post(() -> {
                if (callback != null) callback.onSuccess(device, true);
                notify(device, new RecordState(RecordState.START, null, 0, null));
            });
            int[] position = {0};
            short[] frame = new short[FRAME_SAMPLES];
            byte[] packet = new byte[1275];
            pump = StandInEarphone.repeat(() -> {
                java.util.Arrays.fill(frame, (short) 0);
                int n = Math.max(0, Math.min(FRAME_SAMPLES, audio.length - position[0]));
                System.arraycopy(audio, position[0], frame, 0, n);
                position[0] += n;
                byte[] block;
                try {
                    int length = encoder.encode(frame, 0, FRAME_SAMPLES, packet, 0, packet.length);
                    block = new byte[length + 2];
                    block[0] = (byte) (length >> 8);
                    block[1] = (byte) length;
                    System.arraycopy(packet, 0, block, 2, length);
                } catch (OpusException e) {
                    end(REASON_DEVICE_LOST, "opus encoder: " + e.getMessage(), true);
                    return;
                }
                synchronized (this) {
                    if (pump == null) return;
                }
                notify(device, new RecordState(RecordState.WORKING, block, 0, null));
            }, FRAME_MILLIS);
        }
    }

    public void stopRecord(BluetoothDevice device, int reason, OnRcspActionCallback<Boolean> callback) {
        boolean wasRecording = end(reason, null, true);
        if (callback != null) StandInEarphone.post(() -> callback.onSuccess(device, wasRecording));
    }

    /** Stops any recording silently and forgets the callbacks; the next getInstance makes a new one. */
    public void destroy() {
        end(0, null, false);
        callbacks.clear();
        synchronized (RecordOpImpl.class) {
            if (instance == this) instance = null;
        }
    }

    private boolean end(int reason, String message, boolean report) {
        BluetoothDevice device;
        synchronized (this) {
            if (pump == null) return false;
            pump.cancel(false);
            pump = null;
            device = recordingDevice;
        }
        if (report) StandInEarphone.post(() -> notify(device, new RecordState(RecordState.IDLE, null, reason, message)));
        return true;
    }

    private void notify(BluetoothDevice device, RecordState state) {
        for (OnRecordStateCallback c : callbacks) c.onStateChange(device, state);
    }

    private static void fail(OnRcspActionCallback<Boolean> callback, BluetoothDevice device, int subCode, String message) {
        if (callback == null) return;
        BaseError error = new BaseError(StandInEarphone.ERROR_CODE, subCode, message);
        StandInEarphone.post(() -> callback.onError(device, error));
    }

    /** The samples of a 16 kHz mono PCM16 WAV file; no file set means no samples (silence). */
    private static short[] readWav(String path) throws IOException {
        if (path == null || path.isEmpty()) return new short[0];
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file: " + path);
        }
        boolean formatOk = false;
        int at = 12;
        while (at + 8 <= wav.limit()) {
            int id = wav.getInt(at);
            int size = wav.getInt(at + 4);
            int body = at + 8;
            if (id == 0x20746d66) { // "fmt "
                formatOk = wav.getShort(body) == 1 && wav.getShort(body + 2) == 1
                        && wav.getInt(body + 4) == SAMPLE_RATE && wav.getShort(body + 14) == 16;
            } else if (id == 0x61746164) { // "data"
                if (!formatOk) break;
                int bytes = Math.min(size, wav.limit() - body) & ~1;
                short[] samples = new short[bytes / 2];
                wav.position(body);
                wav.asShortBuffer().get(samples);
                return samples;
            }
            at = body + size + (size & 1);
        }
        throw new IOException("record file must be WAV, 16 kHz mono PCM16: " + path);
    }
}
