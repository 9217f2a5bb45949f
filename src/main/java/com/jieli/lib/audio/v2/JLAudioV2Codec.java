/*
 * Wraps one native codec handle and offers decoding and encoding either from file to file or as a
 * stream of written chunks. Each entry point checks its input, stores the caller's callback in a
 * volatile field and then calls a native method with codecHandle. A non-zero native result goes
 * through dispatchResult, which clears the stored callback and reports the error. Operation types
 * are 1 file decode, 2 file encode, 3 stream decode and 4 stream encode; both decode types share
 * decodeCallback and both encode types share encodeCallback, so at most one decode and one encode
 * callback are held at a time. onState and onStreamData pass start, end and data events to the
 * stored callbacks, and release ends the handle and fails any callback still held.
 */
package com.jieli.lib.audio.v2;

import android.util.Log;

import com.jieli.lib.audio.v2.callback.OnStateCallback;
import com.jieli.lib.audio.v2.callback.OnStreamStateCallback;
import com.jieli.lib.audio.v2.constant.ErrorCode;
import com.jieli.lib.audio.v2.model.CodecParam;

import java.io.File;
import java.util.Locale;

/**
 * JLAudio V2编解码器
 */
public class JLAudioV2Codec {
    public static final String TAG = "JLAudioV2Codec";
    /**
     * Static, so switching it on or off affects logging for every codec instance.
     */
    public static boolean IS_LOG = false;
    /**
     * Zero means the native create failed or release has run.
     */
    public volatile long codecHandle;
    /**
     * Read once into a local before use, so a concurrent clear cannot null it between the check
     * and the call.
     */
    public volatile OnStateCallback decodeCallback;
    public volatile OnStateCallback encodeCallback;

    static {
        // Runs when the class loads; if the library cannot be found, the class fails to load
        // before any constructor runs.
        System.loadLibrary("jl_audio_v2");
    }

    public JLAudioV2Codec() throws RuntimeException {
        codecHandle = createCodec();
        // The version is logged before the handle check, so it also appears when creation fails.
        log("init", String.format(Locale.ENGLISH, "version : %s(%d).", getLibVersionName(), getLibVersionCode()));
        // A zero handle aborts construction with an exception rather than leaving an unusable
        // object.
        if (codecHandle == 0) {
            String error_msg = "Failed to create jl audio v2 codec.";
            log("init", error_msg);
            throw new RuntimeException(error_msg);
        }
    }

    public static String getLibVersionName() {
        return "1.0.0";
    }

    public static int getLibVersionCode() {
        return 9;
    }

    public final void log(String func, String msg) {
        // Does nothing unless IS_LOG is on, but callers still build their message strings.
        if (!IS_LOG) {
            return;
        }
        Log.d(TAG, String.format(Locale.ENGLISH, "[%s]\t\t%s", func, msg));
    }

    public final void setDecodeCallback(OnStateCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public final void setEncodeCallback(OnStateCallback encodeCallback) {
        this.encodeCallback = encodeCallback;
    }

    public final void reportError(String func, OnStateCallback callback, int type, int errCode, String msg) {
        // type only appears in the log line; the callback receives just the code and message.
        log(func, String.format(Locale.ENGLISH, "(callbackError) --> type = %d, code = %d(0x%X), message : %s.", type, errCode, errCode,msg));
        if (callback != null) {
            callback.onError(errCode, msg);
        }
    }

    public final void reportErrorCode(String func, OnStateCallback callback, int type, int code) {
        // The message is the fixed text for the code from ErrorCode.printErrorCode.
        reportError(func, callback, type, code, ErrorCode.printErrorCode(code));
    }

    public final void reportStop(String func, OnStateCallback callback, int type, String filePath) {
        log(func, String.format(Locale.ENGLISH, "(callbackStop) --> type = %d, message : %s.", type, filePath));
        if (callback != null) {
            // On success the message is handed over as the output file path.
            callback.onStop(filePath);
        }
    }

    public final boolean isValidFile(String filePath) {
        // Requires an existing regular file with content, so a zero-length source also counts as
        // invalid and the caller gets ERR_OPEN_FILE.
        if (filePath == null || filePath.isEmpty()) return false;
        File file = new File(filePath);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    /**
     * 按操作类型取出并清除回调, 然后通知结束或错误
     * (1/3: 解码, 2/4: 编码, 其他类型忽略)
     */
    public final void dispatchResult(String func, int type, int code, String msg) {
        // The callback is cleared before it is notified, so a callback that starts a new operation
        // from inside onStop or onError keeps its newly stored callback.
        OnStateCallback callback = null;
        switch (type) {
            case 1:
            case 3:
                callback = decodeCallback;
                setDecodeCallback(null);
                break;
            case 2:
            case 4:
                callback = encodeCallback;
                setEncodeCallback(null);
                break;
            default:
                // Unknown types return without clearing or notifying anything.
                return;
        }
        // With ERR_NONE, msg reaches onStop as a path; any other code sends msg to onError.
        if (code == ErrorCode.ERR_NONE) {
            reportStop(func, callback, type, msg);
        } else {
            reportError(func, callback, type, code, msg);
        }
    }


    public final void notifyStart(int type) {
        // Unlike dispatchResult, the stored callback is kept, because the operation is still
        // running; unknown types leave callback null and nothing is called.
        OnStateCallback callback = null;
        switch (type) {
            case 1:
            case 3:
                callback = decodeCallback;
                break;
            case 2:
            case 4:
                callback = encodeCallback;
        }
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * 解码文件
     *
     * @param srcFilePath 源文件路径
     * @param dstFilePath 目标文件路径
     * @param param       解码配置
     * @param callback    解码回调
     */
    public void decodeFile(String srcFilePath, String dstFilePath, CodecParam param, OnStateCallback callback) {
        // The checks run in order: null path, then unusable source, then busy. These early
        // failures report only to the passed callback and leave the stored decodeCallback alone,
        // so a running decode keeps its callback.
        if (srcFilePath == null || dstFilePath == null) {
            reportErrorCode("decodeFile", callback, 1, ErrorCode.ERR_INVALID_PARAM);
            return;
        }
        if (!isValidFile(srcFilePath)) {
            reportErrorCode("decodeFile", callback, 1, ErrorCode.ERR_OPEN_FILE);
            return;
        }
        if (isDecoding()) {
            reportErrorCode("decodeFile", callback, 1, ErrorCode.ERR_IN_PROGRESS);
            return;
        }
        if (param == null) {
            // A null param is replaced by a default CodecParam, so the native call always gets an
            // object.
            param = new CodecParam();
        }
        // Stored before the native call, so state events raised during that call find the
        // callback.
        setDecodeCallback(callback);
        int ret = decodeFile(codecHandle, srcFilePath, dstFilePath, param);
        if (ret != ErrorCode.ERR_NONE) {
            // Failure clears the callback just stored and reports the code's text through onError.
            dispatchResult("decodeFile", 1, ret, ErrorCode.printErrorCode(ret));
        }
    }

    public boolean isDecoding() {
        // The busy state comes from the native side, not from whether decodeCallback is set.
        return isDecodingState(codecHandle);
    }

    /**
     * 编码文件
     *
     * @param srcFilePath 源文件路径
     * @param dstFilePath 目标文件路径
     * @param param       编码参数
     * @param callback    编码回调
     */
    public void encodeFile(String srcFilePath, String dstFilePath, CodecParam param, OnStateCallback callback) {
        // Same steps as decodeFile, using type 2 and encodeCallback.
        if (srcFilePath == null || dstFilePath == null) {
            reportErrorCode("encodeFile", callback, 2, ErrorCode.ERR_INVALID_PARAM);
            return;
        }
        if (!isValidFile(srcFilePath)) {
            reportErrorCode("encodeFile", callback, 2, ErrorCode.ERR_OPEN_FILE);
            return;
        }
        if (isEncoding()) {
            reportErrorCode("encodeFile", callback, 2, ErrorCode.ERR_IN_PROGRESS);
            return;
        }
        if (param == null) {
            param = new CodecParam();
        }
        setEncodeCallback(callback);
        int ret = encodeFile(codecHandle, srcFilePath, dstFilePath, param);
        if (ret != ErrorCode.ERR_NONE) {
            dispatchResult("encodeFile", 2, ret, ErrorCode.printErrorCode(ret));
        }
    }

    public boolean isEncoding() {
        return isEncodingState(codecHandle);
    }

    /**
     * 状态回调
     *
     * @param opType  操作类型
     * @param result  结果
     * @param errCode 错误码
     */
    public void onState(int opType, int result, int errCode, String msg) {
        // Result 0 marks the end: for example onState(3, 0, 0, path) clears decodeCallback and
        // calls onStop(path). Any other result is taken as a start and calls onStart without
        // clearing.
        if (result == 0) {//end
            dispatchResult("onState", opType, errCode, msg);
        } else {
            notifyStart(opType);
        }
    }

    /**
     * 流数据回调
     *
     * @param opType 操作类型
     * @param data   流数据
     */
    public void onStreamData(int opType, byte[] data) {
        // Only the stream types 3 and 4 forward data, and only to a stored callback that
        // implements OnStreamStateCallback; other types drop the data.
        switch (opType) {
            case 3: {
                OnStateCallback callback = decodeCallback;
                if (callback instanceof OnStreamStateCallback) {
                    ((OnStreamStateCallback) callback).onStreamData(data);
                }
                break;
            }
            case 4: {
                OnStateCallback callback = encodeCallback;
                if (callback instanceof OnStreamStateCallback) {
                    ((OnStreamStateCallback) callback).onStreamData(data);
                }
                break;
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // The native handle is destroyed first; then each callback still held gets
        // ERR_SDK_RELEASE. Its interface picks the stream or file type, which is used only in the
        // log line.
        destroyCodec(codecHandle);
        if (decodeCallback != null) {
            int type = (decodeCallback instanceof OnStreamStateCallback) ? 3 : 1;
            reportErrorCode("release", decodeCallback, type, ErrorCode.ERR_SDK_RELEASE);
            setDecodeCallback(null);
        }
        if (encodeCallback != null) {
            int type = (encodeCallback instanceof OnStreamStateCallback) ? 4 : 2;
            reportErrorCode("release", encodeCallback, type, ErrorCode.ERR_SDK_RELEASE);
            setEncodeCallback(null);
        }
        // A zero handle marks the codec as released.
        codecHandle = 0;
    }

    /**
     * 开启解码流
     *
     * @param param    解码配置
     * @param callback 解码回调
     */
    public void startDecodeStream(CodecParam param, OnStreamStateCallback callback) {
        // Unlike the file methods there are no path checks; only the busy check and the default
        // param apply.
        if (isDecoding()) {
            reportErrorCode("startDecodeStream", callback, 3, ErrorCode.ERR_IN_PROGRESS);
            return;
        }
        if (param == null) {
            param = new CodecParam();
        }
        setDecodeCallback(callback);
        // Control value 1 starts the stream; the stop methods pass 0 with a null param.
        int ret = decodeStreamCtrl(codecHandle, 1, param);
        if (ret != ErrorCode.ERR_NONE) {
            dispatchResult("startDecodeStream", 3, ret, ErrorCode.printErrorCode(ret));
        }
    }

    /**
     * 开启编码流
     *
     * @param param    编码配置
     * @param callback 编码回调
     */
    public void startEncodeStream(CodecParam param, OnStreamStateCallback callback) {
        if (isEncoding()) {
            reportErrorCode("startEncodeStream", callback, 4, ErrorCode.ERR_IN_PROGRESS);
            return;
        }
        if (param == null) {
            param = new CodecParam();
        }
        setEncodeCallback(callback);
        int ret = encodeStreamCtrl(codecHandle, 1, param);
        if (ret != ErrorCode.ERR_NONE) {
            dispatchResult("startEncodeStream", 4, ret, ErrorCode.printErrorCode(ret));
        }
    }

    /**
     * 停止解码流
     *
     * @return true/false
     */
    public boolean stopDecodeStream() {
        // Returns false without a native call when no decode is running. On success decodeCallback
        // stays stored and is cleared only by an end state or release; on failure it is cleared
        // and notified through onError.
        if (!isDecoding()) return false;
        int ret = decodeStreamCtrl(codecHandle, 0, null);
        if (ret != ErrorCode.ERR_NONE) {
            dispatchResult("stopDecodeStream", 3, ret, ErrorCode.printErrorCode(ret));
        }
        return ret == ErrorCode.ERR_NONE;
    }

    /**
     * 停止编码流
     *
     * @return true/false
     */
    public boolean stopEncodeStream() {
        // Same as stopDecodeStream, using type 4 and encodeCallback.
        if (!isEncoding()) return false;
        int ret = encodeStreamCtrl(codecHandle, 0, null);
        if (ret != ErrorCode.ERR_NONE) {
            dispatchResult("stopEncodeStream", 4, ret, ErrorCode.printErrorCode(ret));
        }
        return ret == ErrorCode.ERR_NONE;
    }

    /**
     * 写入解码数据
     *
     * @param data 数据
     * @return true/false
     */
    public boolean writeDecodeData(byte[] data) {
        // Null or empty data is rejected here; otherwise the result comes from the native write.
        if (data == null || data.length == 0) return false;
        return writeDecodeData(codecHandle, data);
    }

    /**
     * 写入编码数据
     *
     * @param data 数据
     * @return true/false
     */
    public boolean writeEncodeData(byte[] data) {
        if (data == null || data.length == 0) return false;
        return writeEncodeData(codecHandle, data);
    }

    private native long createCodec();

    private native boolean destroyCodec(long handle);

    private native int decodeFile(long handle, String srcFile, String dstFile, CodecParam param);

    private native int encodeFile(long handle, String srcFile, String dstFile, CodecParam param);

    private native boolean isDecodingState(long handle);

    private native boolean isEncodingState(long handle);

    private native int decodeStreamCtrl(long handle, int ctrl, CodecParam param);

    private native int encodeStreamCtrl(long handle, int ctrl, CodecParam param);

    private native boolean writeDecodeData(long handle, byte[] data);

    private native boolean writeEncodeData(long handle, byte[] data);
}
