// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.CommandBase;

/** RCSP events: init result (0 = success), connection state changes and commands the device sends. */
public abstract class OnRcspCallback {
    public void onRcspInit(BluetoothDevice device, int code) {}

    public void onConnectStateChange(BluetoothDevice device, int status) {}

    public void onRcspCommand(BluetoothDevice device, CommandBase<?, ?> command) {}
}
