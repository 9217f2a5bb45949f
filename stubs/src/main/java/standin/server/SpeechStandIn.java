// Stand-in: the two speech-synthesis servers the app calls (services/tts). Own code from the app's
// calls. The gateway TTS (TTSService: POST JSON, Bearer key, reply = the audio bytes) and the primary
// TTS (PrimaryTTSService: POST JSON, X-Api-Key, reply = JSON lines whose "data" is base64 audio).
// The speech is real: Debian's espeak-ng speaks the text; its WAV is resampled here in plain Java to
// the sample rate asked and sent as wav or raw pcm; mp3 goes through Debian's lame.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class SpeechStandIn {
    private static final int ESPEAK_WORDS_PER_MINUTE = 175;
    private static final int PRIMARY_CHUNK_BYTES = 16 * 1024;

    private SpeechStandIn() {}

    /** Gateway TTS: {model, input, voice, response_format, sample_rate, volume, speed, pitch, language_hints}. */
    static StandInServer.Response gateway(StandInServer.Request request) throws IOException {
        // Any non-blank Bearer key is accepted, and the body's model and voice are never used. The
        // real gateway checks the key and speaks in the named voice.
        if (!LanguageStandIns.hasBearerKey(request)) return LanguageStandIns.error(401, "missing API key");
        Object body = request.json();
        if (!(Json.at(body, "input") instanceof String text) || text.isBlank()) return LanguageStandIns.error(400, "input is required");
        String format = string(Json.at(body, "response_format"), "wav");
        if (!isSupported(format)) return LanguageStandIns.error(400, "unsupported response_format " + format);
        int sampleRate = number(Json.at(body, "sample_rate"), 24_000).intValue();
        if (sampleRate < 8_000 || sampleRate > 48_000) return LanguageStandIns.error(400, "unsupported sample_rate " + sampleRate);
        Voice voice = new Voice(
                espeakVoice(string(Json.at(body, "language_hints", 0), "en")),
                wordsPerMinute(number(Json.at(body, "speed"), 1.0).doubleValue()),
                clamp((int) Math.round(50 * number(Json.at(body, "pitch"), 1.0).doubleValue()), 0, 99),
                clamp(number(Json.at(body, "volume"), 100).intValue(), 0, 200));
        byte[] audio = encode(speak(text, voice, sampleRate), sampleRate, format);
        return new StandInServer.Response(200, contentType(format), audio);
    }

    /** Primary TTS: {"req_params":{text, speaker, audio_params:{format, sample_rate, loudness_rate, speech_rate}, explicit_language}}. */
    static StandInServer.Response primary(StandInServer.Request request) throws IOException {
        String key = request.header("X-Api-Key");
        // Any non-blank X-Api-Key passes, and req_params.speaker is never read, so every speaker
        // gets the same espeak-ng voice. The real service checks the key and speaks as the named
        // speaker.
        if (key == null || key.isBlank()) return primaryLine(401, 45000001, "missing X-Api-Key");
        Object params = Json.at(request.json(), "req_params");
        if (!(Json.at(params, "text") instanceof String text) || text.isBlank()) return primaryLine(400, 40402003, "text is empty");
        String format = string(Json.at(params, "audio_params", "format"), "mp3");
        if (!isSupported(format)) return primaryLine(400, 40000001, "unsupported format " + format);
        int sampleRate = number(Json.at(params, "audio_params", "sample_rate"), 24_000).intValue();
        if (sampleRate < 8_000 || sampleRate > 48_000) return primaryLine(400, 40000001, "unsupported sample_rate " + sampleRate);
        // speech_rate and loudness_rate run from -50 to 100, 0 being normal.
        double speechRate = number(Json.at(params, "audio_params", "speech_rate"), 0).doubleValue();
        double loudnessRate = number(Json.at(params, "audio_params", "loudness_rate"), 0).doubleValue();
        String language = string(Json.at(params, "explicit_language"), "en");
        Voice voice = new Voice(
                espeakVoice(language),
                wordsPerMinute(1 + speechRate / 100.0),
                50,
                clamp((int) Math.round(100 * (1 + loudnessRate / 100.0)), 0, 200));
        byte[] audio = encode(speak(text, voice, sampleRate), sampleRate, format);
        StringBuilder lines = new StringBuilder();
        for (int at = 0; at < audio.length; at += PRIMARY_CHUNK_BYTES) {
            byte[] chunk = java.util.Arrays.copyOfRange(audio, at, Math.min(audio.length, at + PRIMARY_CHUNK_BYTES));
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("code", 0);
            line.put("message", "");
            line.put("data", Base64.getEncoder().encodeToString(chunk));
            lines.append(Json.write(line)).append('\n');
        }
        Map<String, Object> last = new LinkedHashMap<>();
        last.put("code", 20_000_000);
        last.put("message", "OK");
        last.put("data", null);
        last.put("usage", Map.of("text_words", text.trim().split("\\s+").length));
        lines.append(Json.write(last)).append('\n');
        return new StandInServer.Response(200, "application/json; charset=utf-8", lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    private record Voice(String name, int wordsPerMinute, int pitch, int amplitude) {}

    /** espeak-ng's WAV, resampled to sampleRate: mono PCM16 little-endian samples. */
    static short[] speak(String text, Voice voice, int sampleRate) throws IOException {
        Path wav = Files.createTempFile("standin-tts", ".wav");
        try {
            Process process = new ProcessBuilder("espeak-ng", "-v", voice.name(), "-s", String.valueOf(voice.wordsPerMinute()),
                    "-p", String.valueOf(voice.pitch()), "-a", String.valueOf(voice.amplitude()), "-w", wav.toString(), "--stdin")
                    .redirectErrorStream(true)
                    .start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IOException("espeak-ng failed: " + output.trim());
            }
            Pcm pcm = readWav(Files.readAllBytes(wav));
            return resample(pcm.samples(), pcm.sampleRate(), sampleRate);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("espeak-ng interrupted", interrupted);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private record Pcm(short[] samples, int sampleRate) {}

    /** Reads a mono PCM16 WAV (espeak-ng writes 22050 Hz). */
    private static Pcm readWav(byte[] wav) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) throw new IOException("espeak-ng wrote no WAV");
        int sampleRate = 0;
        int at = 12;
        while (at + 8 <= wav.length) {
            int id = buffer.getInt(at);
            int size = buffer.getInt(at + 4);
            int start = at + 8;
            if (id == 0x20746d66) { // "fmt "
                if (buffer.getShort(start) != 1 || buffer.getShort(start + 2) != 1 || buffer.getShort(start + 14) != 16) {
                    throw new IOException("espeak-ng WAV is not mono PCM16");
                }
                sampleRate = buffer.getInt(start + 4);
            } else if (id == 0x61746164) { // "data"; a streaming writer may leave its size unset
                int end = size <= 0 || start + size > wav.length ? wav.length : start + size;
                short[] samples = new short[(end - start) / 2];
                for (int i = 0; i < samples.length; i++) samples[i] = buffer.getShort(start + 2 * i);
                if (sampleRate == 0) throw new IOException("espeak-ng WAV has no fmt chunk");
                return new Pcm(samples, sampleRate);
            }
            at = start + size + (size & 1);
        }
        throw new IOException("espeak-ng WAV has no data");
    }

    /** Linear interpolation between neighbouring samples. */
    static short[] resample(short[] samples, int fromRate, int toRate) {
        if (fromRate == toRate || samples.length == 0) return samples;
        int length = (int) ((long) samples.length * toRate / fromRate);
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            double position = (double) i * fromRate / toRate;
            int index = (int) position;
            double fraction = position - index;
            int next = Math.min(index + 1, samples.length - 1);
            out[i] = (short) Math.round(samples[index] * (1 - fraction) + samples[next] * fraction);
        }
        return out;
    }

    static byte[] wav(short[] samples, int sampleRate) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x46464952).putInt(36 + samples.length * 2).putInt(0x45564157);
        buffer.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        buffer.putInt(0x61746164).putInt(samples.length * 2);
        for (short sample : samples) buffer.putShort(sample);
        return buffer.array();
    }

    private static byte[] encode(short[] samples, int sampleRate, String format) throws IOException {
        byte[] wav = wav(samples, sampleRate);
        return switch (format.toLowerCase(Locale.ROOT)) {
            case "pcm" -> java.util.Arrays.copyOfRange(wav, 44, wav.length);
            case "mp3" -> mp3(wav);
            default -> wav;
        };
    }

    private static byte[] mp3(byte[] wav) throws IOException {
        Path in = Files.createTempFile("standin-tts", ".wav");
        Path out = Files.createTempFile("standin-tts", ".mp3");
        try {
            Files.write(in, wav);
            Process process = new ProcessBuilder("lame", "--quiet", in.toString(), out.toString()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IOException("lame failed: " + output.trim());
            }
            return Files.readAllBytes(out);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("lame interrupted", interrupted);
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
        }
    }

    private static boolean isSupported(String format) {
        return List.of("wav", "pcm", "mp3").contains(format.toLowerCase(Locale.ROOT));
    }

    private static String contentType(String format) {
        return switch (format.toLowerCase(Locale.ROOT)) {
            case "pcm" -> "audio/pcm";
            case "mp3" -> "audio/mpeg";
            default -> "audio/wav";
        };
    }

    /** en / en-us / zh / zh-cn / ja / ko to an espeak-ng voice; others speak as American English. */
    private static String espeakVoice(String language) {
        String code = language.trim().toLowerCase(Locale.ROOT);
        if (code.startsWith("zh") || code.equals("cmn")) return "cmn";
        if (code.startsWith("ja")) return "ja";
        if (code.startsWith("ko")) return "ko";
        return "en-us";
    }

    private static int wordsPerMinute(double speed) {
        return clamp((int) Math.round(ESPEAK_WORDS_PER_MINUTE * speed), 80, 450);
    }

    private static StandInServer.Response primaryLine(int status, int code, String message) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("code", code);
        line.put("message", message);
        return new StandInServer.Response(status, "application/json; charset=utf-8",
                (Json.write(line) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String string(Object value, String fallback) {
        return value instanceof String text && !text.isBlank() ? text : fallback;
    }

    private static Number number(Object value, Number fallback) {
        return value instanceof Number number ? number : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
