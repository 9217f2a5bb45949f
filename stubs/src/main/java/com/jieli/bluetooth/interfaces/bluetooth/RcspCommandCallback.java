// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

/** Outcome of sendRcspCommand. */
public interface RcspCommandCallback {
    void onCommandResponse(BluetoothDevice device, CommandBase<?, ?> command);

    void onErrCode(BluetoothDevice device, BaseError error);
}
