// Stand-in for the Jieli audio decoder SDK, written from the app's calls; decoding is done by concentus.
package com.jieli.jl_audio_decode.callback;

/** Decoded PCM (16 kHz mono PCM16, little-endian) as it comes, and the end or failure of the stream. */
public interface OnDecodeStreamCallback {
    void onStart();

    void onDecodeStream(byte[] data);

    void onComplete(String path);

    void onError(int code, String message);
}
