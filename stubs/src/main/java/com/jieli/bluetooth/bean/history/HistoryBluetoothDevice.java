// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.history;

/** A device connected before. */
public class HistoryBluetoothDevice {
    private final String address;
    private final int uid;
    private final int pid;

    public HistoryBluetoothDevice(String address, int uid, int pid) {
        this.address = address;
        this.uid = uid;
        this.pid = pid;
    }

    public String getAddress() { return address; }

    public int getUid() { return uid; }

    public int getPid() { return pid; }
}
