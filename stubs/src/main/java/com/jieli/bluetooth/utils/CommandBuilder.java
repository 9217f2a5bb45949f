// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommandBuilder {
    private static final AtomicInteger SN = new AtomicInteger();

    private CommandBuilder() {}

    /** A custom command carrying the given bytes, sent without waiting for a response. */
    public static CustomCmd buildCustomCmdWithoutResponse(byte[] data) {
        return new CustomCmd(new CustomParam(data), nextSn());
    }

    /** Sequence numbers wrap at one byte, as a frame field would. */
    public static int nextSn() {
        return SN.getAndIncrement() & 0xFF;
    }
}
