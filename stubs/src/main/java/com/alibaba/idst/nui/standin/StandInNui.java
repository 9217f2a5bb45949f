// Stand-in for the Alibaba NUI speech SDK, written from the app's calls; not the maker's code.
package com.alibaba.idst.nui.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings and test entry points of the stand-in recogniser. The text of each recognised sentence is the
 * next of the configured sentences (system property standin.nui.sentences, separated by '|', or
 * {@link #setSentences}), going round; with none configured, sentences have empty text. Speech is any
 * 20 ms of audio whose RMS reaches standin.nui.vadRms (default 300).
 */
public final class StandInNui {
    private static List<String> sentences;
    private static int next;
    private static volatile Integer pendingError;

    private StandInNui() {}

    public static synchronized void setSentences(String... texts) {
        sentences = new ArrayList<>(Arrays.asList(texts));
        next = 0;
    }

    /** Forgets set sentences and errors; the property is read again. */
    public static synchronized void reset() {
        sentences = null;
        next = 0;
        pendingError = null;
    }

    /** The running dialog (or the next one) fails with EVENT_ASR_ERROR and this code. */
    public static void raiseError(int code) {
        pendingError = code;
    }

    public static Integer takeError() {
        synchronized (StandInNui.class) {
            Integer code = pendingError;
            pendingError = null;
            return code;
        }
    }

    public static synchronized String nextSentence() {
        if (sentences == null) {
            String setting = System.getProperty("standin.nui.sentences", "");
            sentences = new ArrayList<>();
            for (String s : setting.split("\\|")) {
                if (!s.trim().isEmpty()) sentences.add(s.trim());
            }
        }
        if (sentences.isEmpty()) return "";
        String text = sentences.get(next % sentences.size());
        next++;
        return text;
    }

    public static int vadRms() {
        return Integer.getInteger("standin.nui.vadRms", 300);
    }
}
