// Stand-in for the Jieli Bluetooth (RCSP) SDK, written from the app's calls; not the maker's code.
package com.jieli.bluetooth.bean.record;

/** Recording parameters as the app passes them (RecordParam(2, 16, 1)); the stand-in always sends 16 kHz mono Opus. */
public class RecordParam {
    public final int voiceType;
    public final int sampleRate;
    public final int vad;

    public RecordParam(int voiceType, int sampleRate, int vad) {
        this.voiceType = voiceType;
        this.sampleRate = sampleRate;
        this.vad = vad;
    }
}
