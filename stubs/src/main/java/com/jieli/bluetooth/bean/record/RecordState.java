// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.record;

/** One recording state change: 0 idle (with reason and message), 1 start, 2 working (with a block of voice data). */
public class RecordState {
    public static final int IDLE = 0;
    public static final int START = 1;
    public static final int WORKING = 2;

    private final int state;
    private final byte[] voiceDataBlock;
    private final int reason;
    private final String message;

    public RecordState(int state, byte[] voiceDataBlock, int reason, String message) {
        this.state = state;
        this.voiceDataBlock = voiceDataBlock;
        this.reason = reason;
        this.message = message;
    }

    public int getState() { return state; }

    public byte[] getVoiceDataBlock() { return voiceDataBlock; }

    public int getReason() { return reason; }

    public String getMessage() { return message; }
}
