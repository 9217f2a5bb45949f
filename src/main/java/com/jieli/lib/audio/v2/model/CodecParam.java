package com.jieli.lib.audio.v2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 编码器状态参数
 */
public class CodecParam implements Parcelable {
    /**
     * frameLenIdx is an index into this table, so valid indices run from 0 to 13.
     */
    public static final int[] FRAME_LEN_ARRAY = {32, 40, 48, 60, 64, 80, 96, 120, 128, 160, 240, 320, 400, 480};

    /**
     * Defaults: 16000 sample rate, 48000 bit rate, one channel and S24 off.
     */
    private long sampleRate = 16000;
    private long bitRate = 48000;
    /**
     * The default index 9 selects FRAME_LEN_ARRAY[9], which is 160.
     */
    private int frameLenIdx = 9;
    private int channel = 1;
    private boolean isS24 = false;

    public CodecParam() {
    }

    /**
     * Reads follow the order writeToParcel writes: two longs, then two ints, then one byte.
     */
    public CodecParam(Parcel in) {
        sampleRate = in.readLong();
        bitRate = in.readLong();
        frameLenIdx = in.readInt();
        channel = in.readInt();
        // The boolean is sent as one byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        isS24 = in.readByte() != 0;
    }

    /**
     * 获取比特率
     *
     * @return a {@link long}
     */
    public long getBitRate() {
        return bitRate;
    }

    /**
     * 获取声道数
     *
     * @return a {@link int}
     */
    public int getChannel() {
        return channel;
    }

    /**
     * 获取一帧时长索引
     *
     * @return a {@link int}
     */
    public int getFrameLenIdx() {
        return frameLenIdx;
    }

    /**
     * 获取采样率
     *
     * @return a {@link long}
     */
    public long getSampleRate() {
        return sampleRate;
    }

    /**
     * 是否S24
     *
     * @return a {@link boolean}
     */
    public boolean isS24() {
        return isS24;
    }

    /**
     * 设置比特率
     *
     * @param bitRate a {@link long}
     * @return a {@link CodecParam}
     */
    public CodecParam setBitRate(long bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    /**
     * 设置声道数
     *
     * @param channel a {@link int}
     * @return a {@link CodecParam}
     */
    public CodecParam setChannel(int channel) {
        this.channel = channel;
        return this;
    }

    /**
     * 设置一帧时长索引
     *
     * @param frameLenIdx a {@link int}
     * @return a {@link CodecParam}
     */
    public CodecParam setFrameLenIdx(int frameLenIdx) {
        // The value is a position in FRAME_LEN_ARRAY, not a frame length itself.
        this.frameLenIdx = frameLenIdx;
        return this;
    }

    /**
     * 设置S24
     *
     * @param s24 a {@link boolean}
     * @return a {@link CodecParam}
     */
    public CodecParam setS24(boolean s24) {
        isS24 = s24;
        return this;
    }

    /**
     * 设置采样率
     *
     * @param sampleRate a {@link long}
     * @return a {@link CodecParam}
     */
    public CodecParam setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    @Override
    public String toString() {
        return "CodecParam{" +
                "sampleRate=" + sampleRate +
                ", bitRate=" + bitRate +
                ", frameLenIdx=" + frameLenIdx +
                ", channel=" + channel +
                ", isS24=" + isS24 +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order and types must match the Parcel constructor, because moving any write shifts
        // every later read.
        dest.writeLong(sampleRate);
        dest.writeLong(bitRate);
        dest.writeInt(frameLenIdx);
        dest.writeInt(channel);
        dest.writeByte((byte) (isS24 ? 1 : 0));
    }

    public static final Parcelable.Creator<CodecParam> CREATOR = new Creator<CodecParam>() {
        @Override
        public CodecParam createFromParcel(Parcel in) {
            return new CodecParam(in);
        }

        @Override
        public CodecParam[] newArray(int size) {
            return new CodecParam[size];
        }
    };
}
