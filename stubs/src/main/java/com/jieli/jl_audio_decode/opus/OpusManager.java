// Stand-in for the Jieli audio decoder SDK, written from the app's calls; decoding is done by concentus.
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import java.io.ByteArrayOutputStream;

/**
 * Decodes the stream the stand-in earphone records: Opus packets (16 kHz mono), each behind a 2-byte
 * big-endian length, split across writes in any way. Each packet's PCM (16 kHz mono PCM16, little-endian)
 * goes to onDecodeStream on the writing thread.
 */
public class OpusManager {
    public static final int ERROR_BAD_STREAM = 1;
    private static final int SAMPLE_RATE = 16_000;
    private static final int MAX_PACKET = 1275;
    private static final int MAX_FRAME_SAMPLES = SAMPLE_RATE * 120 / 1000;

    private io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private OnDecodeStreamCallback callback;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final short[] pcm = new short[MAX_FRAME_SAMPLES];
    private boolean decoding;

    public OpusManager() throws OpusException {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new OpusException(e.getMessage());
        }
    }

    public synchronized boolean isDecodeStream() { return decoding; }

    public synchronized void startDecodeStream(OnDecodeStreamCallback callback) {
        this.callback = callback;
        pending.reset();
        decoder.resetState();
        decoding = true;
        if (callback != null) callback.onStart();
    }

    public synchronized void writeAudioStream(byte[] data) {
        if (!decoding || data == null) return;
        pending.write(data, 0, data.length);
        byte[] buffered = pending.toByteArray();
        int at = 0;
        while (buffered.length - at >= 2) {
            int length = ((buffered[at] & 0xFF) << 8) | (buffered[at + 1] & 0xFF);
            if (length == 0 || length > MAX_PACKET) {
                pending.reset();
                fail("bad Opus packet length " + length);
                return;
            }
            if (buffered.length - at - 2 < length) break;
            int samples;
            try {
                samples = decoder.decode(buffered, at + 2, length, pcm, 0, MAX_FRAME_SAMPLES, false);
            } catch (io.github.jaredmdobson.concentus.OpusException e) {
                pending.reset();
                fail("Opus decode failed: " + e.getMessage());
                return;
            }
            at += 2 + length;
            byte[] out = new byte[samples * 2];
            for (int i = 0; i < samples; i++) {
                out[2 * i] = (byte) pcm[i];
                out[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            if (callback != null) callback.onDecodeStream(out);
        }
        pending.reset();
        pending.write(buffered, at, buffered.length - at);
    }

    public synchronized void stopDecodeStream() {
        if (!decoding) return;
        decoding = false;
        pending.reset();
        if (callback != null) callback.onComplete(null);
    }

    public synchronized void release() {
        decoding = false;
        callback = null;
        pending.reset();
    }

    private void fail(String message) {
        if (callback != null) callback.onError(ERROR_BAD_STREAM, message);
    }
}
