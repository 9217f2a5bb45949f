// Stand-in: machine translation (chat-completions-style body with translation_options) and language
// detection (Alibaba RPC form, Action=GetDetectLanguage) as the app calls them. No served package
// translates, so this is plain: the language comes from the script of the text, and the translation
// is word for word through a small glossary, words it lacks kept as they are.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LanguageStandIns {
    private static final Map<String, String> EN_ZH = new LinkedHashMap<>();

    static {
        String[] pairs = {
            "hello", "你好", "world", "世界", "thank", "谢谢", "thanks", "谢谢", "you", "你", "i", "我",
            "we", "我们", "he", "他", "she", "她", "good", "好", "morning", "早上", "like", "喜欢",
            "love", "爱", "want", "想要", "eat", "吃", "drink", "喝", "water", "水", "coffee", "咖啡",
            "tea", "茶", "apple", "苹果", "book", "书", "friend", "朋友", "today", "今天",
            "tomorrow", "明天", "english", "英语", "learn", "学习", "very", "很", "happy", "开心",
        };
        for (int i = 0; i < pairs.length; i += 2) EN_ZH.put(pairs[i], pairs[i + 1]);
    }

    private static final Map<String, String> FULL_WIDTH = Map.of("，", ",", "。", ".", "！", "!", "？", "?", "：", ":", "；", ";");

    private LanguageStandIns() {}

    /** POST chat-completions-style MT: the reply's choices[0].message.content is the translation. */
    static StandInServer.Response translate(StandInServer.Request request) {
        // Any non-blank Bearer key passes here, whereas the real service rejects a key it does not
        // recognise.
        if (!hasBearerKey(request)) return error(401, "missing API key");
        Object body = request.json();
        Object messages = Json.at(body, "messages");
        Object text = messages instanceof List<?> list && !list.isEmpty() ? Json.at(list.get(list.size() - 1), "content") : null;
        Object target = Json.at(body, "translation_options", "target_lang");
        if (!(text instanceof String source) || source.isBlank()) return error(400, "messages[].content is required");
        if (!(target instanceof String targetLanguage) || targetLanguage.isBlank()) {
            return error(400, "translation_options.target_lang is required");
        }
        Object given = Json.at(body, "translation_options", "source_lang");
        String sourceLanguage = given instanceof String s && !s.isBlank() && !s.equals("auto") ? s : detect(source);
        List<String> in = tokens(source);
        List<String> out = translateTokens(in, code(sourceLanguage), code(targetLanguage));
        String translated = code(targetLanguage).equals("zh") ? joinForChinese(out) : String.join(" ", out).replaceAll(" ([,.!?;:])", "$1");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", "standin-mt-" + Integer.toHexString(source.hashCode()));
        reply.put("model", Json.at(body, "model"));
        reply.put("choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                "message", Map.of("role", "assistant", "content", translated))));
        // These counts are of the word and punctuation tokens from tokens(), not of the model
        // tokens that the real service reports.
        reply.put("usage", Map.of("prompt_tokens", in.size(), "completion_tokens", out.size(),
                "total_tokens", in.size() + out.size()));
        return StandInServer.Response.json(200, reply);
    }

    /** POST form Action=GetDetectLanguage, SourceText: {"DetectedLanguage": code}; errors {"Code","Message"}. */
    static StandInServer.Response detectLanguage(StandInServer.Request request) {
        Map<String, String> form = request.form();
        if (!"GetDetectLanguage".equals(form.get("Action"))) {
            return serviceError(400, "InvalidAction.NotFound", "Specified api is not found: " + form.get("Action"));
        }
        // Only the presence of AccessKeyId and Signature is checked here. Alibaba Cloud also
        // verifies the key and the signature and fails a request whose signature does not match.
        if (form.getOrDefault("AccessKeyId", "").isEmpty()) return serviceError(400, "MissingAccessKeyId", "AccessKeyId is mandatory");
        if (form.getOrDefault("Signature", "").isEmpty()) return serviceError(400, "MissingSignature", "Signature is mandatory");
        String text = form.getOrDefault("SourceText", "");
        if (text.isBlank()) return serviceError(400, "InvalidParameter", "SourceText is empty");
        // The reply holds only DetectedLanguage, while Alibaba Cloud replies also carry a
        // RequestId.
        return StandInServer.Response.json(200, Map.of("DetectedLanguage", detect(text)));
    }

    /** The language whose script most letters of the text are in: CJK gives zh (ja when kana appear), Latin en. */
    static String detect(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        boolean kana = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            kana |= script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA;
            String language = switch (script) {
                case HAN -> "zh";
                case HIRAGANA, KATAKANA -> "ja";
                case HANGUL -> "ko";
                case CYRILLIC -> "ru";
                case ARABIC -> "ar";
                case THAI -> "th";
                case GREEK -> "el";
                // All Latin-script letters count as en here, so French or German text comes back
                // as en, where a real detector tells those languages apart.
                case LATIN -> "en";
                default -> "auto";
            };
            counts.merge(language, 1, Integer::sum);
        }
        String best = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("auto");
        return best.equals("zh") && kana ? "ja" : best;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile("[A-Za-z']+|\\p{IsHan}|[^\\s\\p{IsHan}A-Za-z']+").matcher(text);
        while (m.find()) tokens.add(m.group());
        return tokens;
    }

    private static List<String> translateTokens(List<String> tokens, String from, String to) {
        if (from.equals(to)) return tokens;
        List<String> out = new ArrayList<>();
        if (from.equals("en") && to.equals("zh")) {
            for (String token : tokens) out.add(EN_ZH.getOrDefault(token.toLowerCase(), token));
        } else if (from.equals("zh") && to.equals("en")) {
            StringBuilder han = new StringBuilder();
            for (String token : tokens) {
                if (token.length() == 1 && Character.UnicodeScript.of(token.charAt(0)) == Character.UnicodeScript.HAN) {
                    han.append(token);
                    continue;
                }
                glossHan(han, out);
                out.add(FULL_WIDTH.getOrDefault(token, token));
            }
            glossHan(han, out);
        } else {
            // Language pairs other than en and zh come back untranslated behind a [target] tag,
            // where the real service would translate them.
            out.add("[" + to + "]");
            out.addAll(tokens);
        }
        return out;
    }

    /** Greedy over a run of Han characters: the longest glossary word at each place, else the character. */
    private static void glossHan(StringBuilder run, List<String> out) {
        String s = run.toString();
        for (int i = 0; i < s.length(); ) {
            String word = null;
            String han = s.substring(i, i + 1);
            for (Map.Entry<String, String> e : EN_ZH.entrySet()) {
                if (s.startsWith(e.getValue(), i) && e.getValue().length() >= han.length()) {
                    word = e.getKey();
                    han = e.getValue();
                }
            }
            out.add(word != null ? word : han);
            i += han.length();
        }
        run.setLength(0);
    }

    private static String joinForChinese(List<String> tokens) {
        StringBuilder out = new StringBuilder();
        for (String token : tokens) {
            boolean latin = token.matches("[A-Za-z'].*");
            if (latin && out.length() > 0 && Character.isLetter(out.charAt(out.length() - 1))) out.append(' ');
            else if (!latin && token.matches("\\p{IsHan}.*") && out.length() > 0 && String.valueOf(out.charAt(out.length() - 1)).matches("[A-Za-z']")) out.append(' ');
            out.append(token);
        }
        return out.toString();
    }

    private static String code(String language) {
        String lower = language.toLowerCase();
        if (lower.startsWith("zh") || lower.equals("chinese")) return "zh";
        if (lower.startsWith("en") || lower.equals("english")) return "en";
        return lower;
    }

    static boolean hasBearerKey(StandInServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && !authorization.substring(7).isBlank();
    }

    static StandInServer.Response error(int status, String message) {
        return StandInServer.Response.json(status, Map.of("error", Map.of("message", message)));
    }

    private static StandInServer.Response serviceError(int status, String code, String message) {
        return StandInServer.Response.json(status, Map.of("Code", code, "Message", message));
    }
}
