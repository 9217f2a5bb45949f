/*
 * Extends the state callback to receive data chunks during streaming.
 */
package com.jieli.lib.audio.v2.callback;

/**
 * 流状态回调
 */
public interface OnStreamStateCallback extends OnStateCallback {
    void onStreamData(byte[] data);
}
