// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.standin.StandInEarphone;
import java.util.List;
import java.util.UUID;

public final class BluetoothUtil {
    private BluetoothUtil() {}

    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Same address; a null on either side is never equal. */
    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equalsIgnoreCase(b.getAddress());
    }

    /** The devices the system has connected: the earphone while it is connected. */
    public static List<BluetoothDevice> getSystemConnectedBtDeviceList() {
        return StandInEarphone.connectedDevices();
    }

    /** The earphone's own instance for its address; null for an address that is not valid. */
    public static BluetoothDevice getRemoteDevice(String address) {
        if (address == null) return null;
        BluetoothDevice earphone = StandInEarphone.device();
        if (earphone.getAddress().equalsIgnoreCase(address)) return earphone;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) return null;
        return adapter.getRemoteDevice(address.toUpperCase());
    }

    /** The earphone offers both SPP channels; other devices none. */
    public static boolean deviceHasProfile(BluetoothDevice device, UUID uuid) {
        return StandInEarphone.isEarphone(device)
                && (BluetoothConstant.UUID_JIE_LI_SPP.equals(uuid) || BluetoothConstant.UUID_SPP.equals(uuid));
    }
}
