// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;

/** Bluetooth events of the earphone; connection status 0 disconnected, 1 connected, 2 failed, 3 connecting. */
public interface IBluetoothEventListener {
    void onAdapterStatus(boolean bEnabled, boolean bHasBle);

    void onDiscoveryStatus(boolean bBle, boolean bStart);

    void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage);

    void onConnection(BluetoothDevice device, int status);

    void onError(BaseError error);

    void onBrEdrConnection(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onSwitchConnectedDevice(BluetoothDevice device);
}
