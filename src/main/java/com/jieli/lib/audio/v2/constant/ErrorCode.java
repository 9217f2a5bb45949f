/*
 * Defines the codec's result codes and maps each one to the text that the codec passes to
 * callbacks as the error message.
 */
package com.jieli.lib.audio.v2.constant;

public class ErrorCode {
    public static final int ERR_NONE = 0X00;
    public static final int ERR_NOT_INIT = 0X01;
    public static final int ERR_INVALID_PARAM = 0X02;
    public static final int ERR_IN_PROGRESS = 0X03;
    public static final int ERR_IO_EXCEPTION = 0X04;
    public static final int ERR_OPEN_FILE = 0X05;
    public static final int ERR_MALLOC_FAIL = 0X06;
    public static final int ERR_WRONG_DATA = 0X07;
    /**
     * Set apart from the low codes; release reports it to any callback still held.
     */
    public static final int ERR_SDK_RELEASE = 0X80;

    public static String printErrorCode(int code) {
        // Codes that match none of the constants keep this default text, so 9 gives "Unknown code
        // : 9". A result of ERR_NONE gives "Success".
        String result = "Unknown code : " + code;
        switch (code) {
            case ERR_NONE:
                result = "Success";
                break;
            case ERR_NOT_INIT:
                result = "Uninitialized";
                break;
            case ERR_INVALID_PARAM:
                result = "Parameter Error";
                break;
            case ERR_IN_PROGRESS:
                result = "Operation in progress";
                break;
            case ERR_IO_EXCEPTION:
                result = "IO Exception";
                break;
            case ERR_OPEN_FILE:
                result = "Failed to open file.";
                break;
            case ERR_MALLOC_FAIL:
                result = "Failed to allocate space.";
                break;
            case ERR_WRONG_DATA:
                result = "Wrong Data.";
                break;
            case ERR_SDK_RELEASE:
                result = "SDK has been destroyed.";
                break;
        }
        return result;
    }
}
