// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import com.jieli.bluetooth.standin.StandInEarphone;
import java.util.List;

/** Scan, connection and listeners, all answered by the one stand-in earphone. */
public class JL_BluetoothManager {
    private final IBluetoothOperation operation = new IBluetoothOperation() {
        @Override public boolean isConnecting() { return StandInEarphone.isConnecting(); }

        @Override public BluetoothDevice getConnectingDevice() {
            return StandInEarphone.isConnecting() ? StandInEarphone.device() : null;
        }

        @Override public BluetoothDevice getConnectedDevice() { return StandInEarphone.connectedDevice(); }

        @Override public List<BluetoothDevice> getConnectedDeviceList() { return StandInEarphone.connectedDevices(); }

        @Override public List<BluetoothDevice> getConnectedSppList() { return StandInEarphone.connectedDevices(); }
    };

    public void addEventListener(IBluetoothEventListener listener) { StandInEarphone.addListener(listener); }

    public void removeEventListener(IBluetoothEventListener listener) { StandInEarphone.removeListener(listener); }

    public void registerOnRcspCallback(OnRcspCallback callback) { StandInEarphone.addRcspCallback(callback); }

    public void unregisterOnRcspCallback(OnRcspCallback callback) { StandInEarphone.removeRcspCallback(callback); }

    public IBluetoothOperation getBluetoothOperation() { return operation; }

    public boolean isReconnecting() { return false; }

    public BluetoothDevice getConnectedDevice() { return StandInEarphone.connectedDevice(); }

    public List<BluetoothDevice> getConnectedDeviceList() { return StandInEarphone.connectedDevices(); }

    public List<HistoryBluetoothDevice> getHistoryBluetoothDeviceList() { return StandInEarphone.history(); }

    /** 0 = scan accepted. */
    public int scan(int timeoutMs) { return StandInEarphone.scan(timeoutMs); }

    public void stopScan() { StandInEarphone.stopScan(); }

    /** The protocol (1 SPP, 2 vendor SPP) makes no difference to the stand-in. */
    public void connect(BluetoothDevice device, int protocol) { StandInEarphone.connect(device); }

    public void disconnect(BluetoothDevice device) { StandInEarphone.disconnect(device); }

    public boolean isConnectedBtDevice(BluetoothDevice device) {
        return StandInEarphone.isConnected() && StandInEarphone.isEarphone(device);
    }

    /** The earphone has one address, so no address maps to another. */
    public String getMappedDeviceAddress(String address) { return null; }

    public boolean isMatchDevice(String address, String otherAddress) {
        return address != null && address.equalsIgnoreCase(otherAddress);
    }

    public DeviceInfo getDeviceInfo(BluetoothDevice device) { return StandInEarphone.deviceInfo(device); }
}
