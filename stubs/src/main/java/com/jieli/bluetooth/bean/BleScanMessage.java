// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean;

/** What a scan reports about the earphone besides its BluetoothDevice. */
public class BleScanMessage {
    private final int deviceType;
    private final int connectWay;
    private final String edrAddr;
    private final int uid;
    private final int pid;
    private final boolean deviceCharging;

    public BleScanMessage(int deviceType, int connectWay, String edrAddr, int uid, int pid, boolean deviceCharging) {
        this.deviceType = deviceType;
        this.connectWay = connectWay;
        this.edrAddr = edrAddr;
        this.uid = uid;
        this.pid = pid;
        this.deviceCharging = deviceCharging;
    }

    public int getDeviceType() { return deviceType; }

    public int getConnectWay() { return connectWay; }

    public String getEdrAddr() { return edrAddr; }

    public int getUid() { return uid; }

    public int getPid() { return pid; }

    public boolean isDeviceCharging() { return deviceCharging; }
}
