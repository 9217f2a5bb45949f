// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean;

/** Connection options; the stand-in keeps them but one earphone behaves the same either way. */
public class BluetoothOption {
    private boolean useMultiDevice;
    private boolean skipNoNameDev = true;

    public static BluetoothOption createDefaultOption() {
        return new BluetoothOption();
    }

    public boolean isUseMultiDevice() { return useMultiDevice; }

    public void setUseMultiDevice(boolean useMultiDevice) { this.useMultiDevice = useMultiDevice; }

    public boolean isSkipNoNameDev() { return skipNoNameDev; }

    public void setSkipNoNameDev(boolean skipNoNameDev) { this.skipNoNameDev = skipNoNameDev; }
}
