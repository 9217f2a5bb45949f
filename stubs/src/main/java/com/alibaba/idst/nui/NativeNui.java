// Stand-in for the Alibaba NUI speech SDK, written from the app's calls; not the maker's code.
package com.alibaba.idst.nui;

import com.alibaba.idst.nui.standin.StandInNui;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain recogniser: a dialog pulls 16 kHz mono PCM16 through onNuiNeedAudioData on its own thread,
 * finds speech by loudness, and reports sentences whose times come from the audio consumed and whose
 * text comes from StandInNui's settings. It recognises nothing. 0 = success.
 */
public class NativeNui {
    public static final int ERROR_NOT_INITIALISED = 1;
    public static final int ERROR_DIALOG_RUNNING = 2;
    /** resultCode of EVENT_MIC_ERROR: no audio for a second. */
    public static final int MIC_ERROR_NO_DATA = 1;

    private static final NativeNui INSTANCE = new NativeNui();
    private static final Pattern MAX_SILENCE = Pattern.compile("\"max_sentence_silence\"\\s*:\\s*(\\d+)");
    private static final int CHUNK_BYTES = 640;
    private static final int STARVED_MILLIS = 1000;
    private static final int PARTIAL_EVERY_MILLIS = 200;
    private static final int MILLIS_PER_WORD = 300;

    private INativeNuiCallback callback;
    private int maxSentenceSilenceMillis = 800;
    private Dialog dialog;

    public static NativeNui GetInstance() {
        return INSTANCE;
    }

    /**
     * Only the callback is kept. params, level and saveLog are ignored here, whereas the SDK takes
     * its service settings from params and its logging from level and saveLog.
     */
    public synchronized int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level,
                                       boolean saveLog) {
        if (callback == null) return ERROR_NOT_INITIALISED;
        this.callback = callback;
        return 0;
    }

    /** Reads nls_config.max_sentence_silence (ms); other parameters do not change the stand-in. */
    public synchronized int setParams(String params) {
        if (callback == null) return ERROR_NOT_INITIALISED;
        Matcher m = MAX_SILENCE.matcher(params == null ? "" : params);
        if (m.find()) maxSentenceSilenceMillis = Integer.parseInt(m.group(1));
        return 0;
    }

    /**
     * mode and params are ignored: every dialog here finds speech by loudness and ends sentences
     * on silence, while the SDK's dialog follows the given VadMode and parameters.
     */
    public synchronized int startDialog(Constants.VadMode mode, String params) {
        if (callback == null) return ERROR_NOT_INITIALISED;
        if (dialog != null && !dialog.ended) return ERROR_DIALOG_RUNNING;
        dialog = new Dialog(callback, maxSentenceSilenceMillis);
        Thread thread = new Thread(dialog, "standin-nui");
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    /** Ends the dialog without further events. */
    public synchronized int cancelDialog() {
        if (dialog != null) dialog.ended = true;
        dialog = null;
        return 0;
    }

    public synchronized int release() {
        cancelDialog();
        callback = null;
        return 0;
    }

    /**
     * A fixed string here, where the SDK reports its own version.
     */
    public String getVersion() {
        return "standin-nui-1";
    }

    private static final class Dialog implements Runnable {
        private final INativeNuiCallback callback;
        private final int maxSilenceMillis;
        private final String taskId = UUID.randomUUID().toString().replace("-", "");
        volatile boolean ended;

        Dialog(INativeNuiCallback callback, int maxSilenceMillis) {
            this.callback = callback;
            this.maxSilenceMillis = maxSilenceMillis;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[CHUNK_BYTES];
            long samples = 0;
            int starvedMillis = 0;
            boolean vadStarted = false;
            boolean speaking = false;
            long beginMillis = 0;
            long lastVoiceMillis = 0;
            long lastPartialMillis = 0;
            int sentenceId = 0;
            String text = "";
            event(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, "{\"header\":{\"task_id\":\"" + taskId + "\"}}");
            while (!ended) {
                Integer error = StandInNui.takeError();
                if (error != null) {
                    event(Constants.NuiEvent.EVENT_ASR_ERROR, error, null);
                    ended = true;
                    return;
                }
                int n = callback.onNuiNeedAudioData(buffer, CHUNK_BYTES);
                if (ended) return;
                if (n <= 0) {
                    starvedMillis += 20;
                    if (starvedMillis == STARVED_MILLIS) {
                        event(Constants.NuiEvent.EVENT_MIC_ERROR, MIC_ERROR_NO_DATA, null);
                    }
                    sleep(20);
                    continue;
                }
                starvedMillis = 0;
                long startMillis = samples * 1000 / 16_000;
                samples += n / 2;
                long nowMillis = samples * 1000 / 16_000;
                boolean voiced = rms(buffer, n) >= StandInNui.vadRms();
                if (voiced) {
                    lastVoiceMillis = nowMillis;
                    if (!speaking) {
                        speaking = true;
                        beginMillis = startMillis;
                        lastPartialMillis = startMillis;
                        sentenceId++;
                        text = StandInNui.nextSentence();
                        if (!vadStarted) {
                            vadStarted = true;
                            event(Constants.NuiEvent.EVENT_VAD_START, 0, null);
                        }
                        event(Constants.NuiEvent.EVENT_SENTENCE_START, 0, null);
                    }
                }
                if (!speaking) continue;
                if (nowMillis - lastVoiceMillis >= maxSilenceMillis) {
                    speaking = false;
                    event(Constants.NuiEvent.EVENT_SENTENCE_END, 0,
                            sentence(sentenceId, text, true, beginMillis, lastVoiceMillis));
                } else if (voiced && nowMillis - lastPartialMillis >= PARTIAL_EVERY_MILLIS) {
                    lastPartialMillis = nowMillis;
                    String[] words = text.split(" ");
                    int shown = (int) Math.min(words.length, 1 + (nowMillis - beginMillis) / MILLIS_PER_WORD);
                    String partial = text.isEmpty() ? "" : String.join(" ", java.util.Arrays.copyOf(words, shown));
                    event(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0,
                            sentence(sentenceId, partial, false, beginMillis, nowMillis));
                }
            }
        }

        private void event(Constants.NuiEvent event, int code, String response) {
            if (ended) return;
            callback.onNuiEventCallback(event, code, 0, null, response == null ? null : new AsrResult(response));
        }

        private String sentence(int id, String text, boolean end, long begin, long endTime) {
            return "{\"header\":{\"task_id\":\"" + taskId + "\"},\"payload\":{\"output\":{\"sentence\":{"
                    + "\"sentence_id\":\"" + id + "\",\"text\":\"" + escape(text) + "\",\"heartbeat\":false,"
                    + "\"sentence_end\":" + end + ",\"begin_time\":" + begin + ",\"end_time\":" + endTime + "}}}}";
        }

        private static double rms(byte[] pcm, int length) {
            long sum = 0;
            int count = length / 2;
            for (int i = 0; i + 1 < length; i += 2) {
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                sum += (long) sample * sample;
            }
            return count == 0 ? 0 : Math.sqrt((double) sum / count);
        }

        private static String escape(String s) {
            StringBuilder out = new StringBuilder();
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.toString();
        }

        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                ended = true;
            }
        }
    }
}
