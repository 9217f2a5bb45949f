// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.standin.StandInEarphone;

/** Sends RCSP commands to the earphone. */
public class RcspOpImpl {
    /**
     * Hands the command to the earphone. Commands built without a response get no callback when
     * delivered; onErrCode reports a device that is not connected.
     */
    public void sendRcspCommand(BluetoothDevice device, CommandBase<?, ?> command, RcspCommandCallback callback) {
        if (!StandInEarphone.receive(device, command) && callback != null) {
            StandInEarphone.post(() -> callback.onErrCode(device, new BaseError(StandInEarphone.ERROR_CODE,
                    StandInEarphone.SUB_CODE_NOT_CONNECTED, "device not connected")));
        }
    }
}
