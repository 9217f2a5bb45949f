// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.interfaces.rcsp.record;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.record.RecordState;

/** Recording state changes, with the voice data while working. */
public interface OnRecordStateCallback {
    void onStateChange(BluetoothDevice device, RecordState state);
}
