// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.standin.StandInEarphone;

/** Entry to the SDK: one controller, its manager and RCSP operations. */
public class RCSPController {
    private static final RCSPController INSTANCE = new RCSPController();

    private final JL_BluetoothManager bluetoothManager = new JL_BluetoothManager();
    private final RcspOpImpl rcspOp = new RcspOpImpl();
    private BluetoothOption option = BluetoothOption.createDefaultOption();

    private RCSPController() {}

    public static boolean isInit() { return StandInEarphone.isSdkInitialised(); }

    public static void init(Context context, BluetoothOption option) {
        INSTANCE.configure(option);
        StandInEarphone.setSdkInitialised();
    }

    public static RCSPController getInstance() { return INSTANCE; }

    public void configure(BluetoothOption option) {
        if (option != null) this.option = option;
    }

    public JL_BluetoothManager getBluetoothManager() { return bluetoothManager; }

    public RcspOpImpl getRcspOp() { return rcspOp; }

    /** The connected earphone, or null. */
    public BluetoothDevice getUsingDevice() { return StandInEarphone.connectedDevice(); }
}
