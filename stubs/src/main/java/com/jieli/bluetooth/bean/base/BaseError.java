// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.base;

/** An error with a code, a finer sub-code (12305 = already recording) and a message. */
public class BaseError {
    private final int code;
    private final int subCode;
    private final String message;

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() { return code; }

    public int getSubCode() { return subCode; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "BaseError(" + code + ", " + subCode + ", " + message + ")"; }
}
