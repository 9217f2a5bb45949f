// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.device;

/**
 * What the stand-in earphone tells about itself. The app's code that reads a DeviceInfo is not in the
 * tree yet, so these getters are the stand-in's own plain names.
 */
public class DeviceInfo {
    private final String name;
    private final String address;
    private final String firmwareVersion;
    private final String serialNumber;
    private final int batteryPercent;
    private final boolean charging;

    public DeviceInfo(String name, String address, String firmwareVersion, String serialNumber,
                      int batteryPercent, boolean charging) {
        this.name = name;
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.batteryPercent = batteryPercent;
        this.charging = charging;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public String getFirmwareVersion() { return firmwareVersion; }

    /** Null when the earphone has no serial number. */
    public String getSerialNumber() { return serialNumber; }

    public int getBatteryPercent() { return batteryPercent; }

    public boolean isCharging() { return charging; }
}
