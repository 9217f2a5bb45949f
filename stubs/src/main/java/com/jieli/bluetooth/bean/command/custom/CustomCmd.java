// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.command.custom;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.parameter.CustomParam;

/** A custom command: raw bytes in a CustomParam, in either direction. */
public class CustomCmd extends CommandBase<CustomParam, CustomParam> {
    public CustomCmd(CustomParam param, int opCodeSn) {
        super(param, opCodeSn);
    }
}
