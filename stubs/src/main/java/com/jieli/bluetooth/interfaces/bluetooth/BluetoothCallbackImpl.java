// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;

/** IBluetoothEventListener with empty defaults. */
public class BluetoothCallbackImpl implements IBluetoothEventListener {
    @Override public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {}

    @Override public void onDiscoveryStatus(boolean bBle, boolean bStart) {}

    @Override public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {}

    @Override public void onConnection(BluetoothDevice device, int status) {}

    @Override public void onError(BaseError error) {}

    @Override public void onBrEdrConnection(BluetoothDevice device, int status) {}

    @Override public void onA2dpStatus(BluetoothDevice device, int status) {}

    @Override public void onSwitchConnectedDevice(BluetoothDevice device) {}
}
