// Stand-in for the Alibaba NUI speech SDK, written from the app's calls; not the maker's code.
package com.alibaba.idst.nui;

public final class Constants {
    private Constants() {}

    /** Events of a dialog, reported through INativeNuiCallback.onNuiEventCallback. */
    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_VAD_START,
        EVENT_SENTENCE_START,
        EVENT_ASR_PARTIAL_RESULT,
        EVENT_SENTENCE_END,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_MIC_ERROR,
        EVENT_ASR_ERROR
    }

    /** Audio source state; the stand-in never changes it (the app feeds the audio). */
    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    /** Voiceprint events; the stand-in raises none. */
    public enum NuiVprEvent { VPR_EVENT_NONE }

    public enum VadMode { TYPE_P2T, TYPE_VAD }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE, LOG_LEVEL_DEBUG, LOG_LEVEL_INFO, LOG_LEVEL_WARNING, LOG_LEVEL_ERROR, LOG_LEVEL_NONE;

        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }
}
