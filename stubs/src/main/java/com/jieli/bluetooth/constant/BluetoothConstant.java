// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.constant;

import java.util.UUID;

public final class BluetoothConstant {
    /** The stand-in's own UUID for the vendor SPP channel (not the maker's value). */
    public static final UUID UUID_JIE_LI_SPP = UUID.fromString("0000fe01-5374-616e-6449-6e0000000001");
    /** The standard serial port profile UUID. */
    public static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private BluetoothConstant() {}
}
