/*
 * Receives start, error and stop events for one codec operation.
 */
package com.jieli.lib.audio.v2.callback;

/**
 * 状态回调
 */
public interface OnStateCallback {
    void onStart();

    void onError(int errCode, String desc);

    void onStop(String outputFilePath);
}
