// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.base;

/** An RCSP command: a parameter, a status and the sequence number it travels with. R is the response type. */
public class CommandBase<P, R> {
    private P param;
    private int status;
    private final int opCodeSn;

    public CommandBase(P param, int opCodeSn) {
        this.param = param;
        this.opCodeSn = opCodeSn;
    }

    public P getParam() { return param; }

    public void setParam(P param) { this.param = param; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public int getOpCodeSn() { return opCodeSn; }
}
