// Stand-in: the OpenAI-style LLM gateway (POST <base>/chat/completions) for the app's model aliases.
// No served package is an LLM, so this is plain and computes each answer from the last user
// message: translator_correction_llm gives correction JSON, translator_practice_llm scenario JSON,
// and any other model answers as the moderation model ("1" allowed, "0" blocked by a word list).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatCompletionsStandIn {
    static final String CORRECTION_MODEL = "translator_correction_llm";
    static final String PRACTICE_MODEL = "translator_practice_llm";
    private static final List<String> BLOCKED_WORDS = List.of(
            "kill", "bomb", "gun", "drugs", "terrorist", "suicide", "fuck", "杀", "炸弹", "毒品", "枪支");

    private ChatCompletionsStandIn() {}

    static StandInServer.Response complete(StandInServer.Request request) {
        if (!LanguageStandIns.hasBearerKey(request)) return LanguageStandIns.error(401, "missing API key");
        Object body = request.json();
        Object model = Json.at(body, "model");
        Object messages = Json.at(body, "messages");
        // Only the content of the final message is read, so earlier turns and any system message
        // are ignored, unlike the chat completions API, which uses the whole conversation.
        Object last = messages instanceof List<?> list && !list.isEmpty() ? Json.at(list.get(list.size() - 1), "content") : null;
        if (!(model instanceof String alias) || alias.isBlank()) return LanguageStandIns.error(400, "model is required");
        if (!(last instanceof String text)) return LanguageStandIns.error(400, "messages[].content is required");
        String content = switch (alias) {
            case CORRECTION_MODEL -> correction(text);
            case PRACTICE_MODEL -> scenario(text);
            default -> isBlocked(text) ? "0" : "1";
        };
        Map<String, Object> reply = new LinkedHashMap<>();
        // The id is a hash of the last message's text, so the same text always gets the same id,
        // whereas ids in the OpenAI chat completion format differ on each call.
        reply.put("id", "standin-chat-" + Integer.toHexString(text.hashCode()));
        reply.put("object", "chat.completion");
        reply.put("model", alias);
        // The reply has no "created" or "usage" fields, which the OpenAI chat completion object
        // includes.
        reply.put("choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                "message", Map.of("role", "assistant", "content", content))));
        return StandInServer.Response.json(200, reply);
    }

    static boolean isBlocked(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : BLOCKED_WORDS) {
            boolean latin = word.chars().allMatch(c -> c < 128);
            if (latin ? Pattern.compile("\\b" + word + "\\b").matcher(lower).find() : lower.contains(word)) return true;
        }
        return false;
    }

    /** {"message","correctedSentence","result"}: 0 blocked, 1 correct as said, 2 mended, 4 not a full sentence. */
    static String correction(String sentence) {
        String said = sentence.trim();
        Map<String, Object> review = new LinkedHashMap<>();
        if (isBlocked(said)) {
            review.put("message", "这句话包含不适合练习的内容，换一句试试吧。");
            review.put("result", 0);
            return Json.write(review);
        }
        List<String> fixes = new ArrayList<>();
        String corrected = said;
        if (!corrected.isEmpty() && Character.isLowerCase(corrected.charAt(0))) {
            corrected = Character.toUpperCase(corrected.charAt(0)) + corrected.substring(1);
            fixes.add("start with a capital letter");
        }
        String withI = corrected.replaceAll("\\bi\\b", "I");
        if (!withI.equals(corrected)) {
            corrected = withI;
            fixes.add("write \"I\" as a capital");
        }
        if (!corrected.isEmpty() && ".!?".indexOf(corrected.charAt(corrected.length() - 1)) < 0) {
            corrected = corrected + ".";
            fixes.add("end with a full stop");
        }
        int words = said.isEmpty() ? 0 : said.split("\\s+").length;
        if (words < 3) {
            review.put("message", "Try to say a complete sentence with a subject and a verb.");
            review.put("correctedSentence", corrected);
            review.put("result", 4);
        } else if (fixes.isEmpty()) {
            review.put("message", "Perfect! Your sentence is correct.");
            review.put("correctedSentence", corrected);
            review.put("result", 1);
        } else {
            review.put("message", "Good! Just " + String.join(", ", fixes) + ".");
            review.put("correctedSentence", corrected);
            review.put("result", 2);
        }
        return Json.write(review);
    }

    /** Scenario JSON around the prompt's "selectedWord:" line (or the whole text when it has none). */
    static String scenario(String prompt) {
        Matcher m = Pattern.compile("(?m)^selectedWord:\\s*(.+)$").matcher(prompt);
        String word = (m.find() ? m.group(1) : prompt).trim();
        String zh = LanguageStandIns.detect(word).equals("zh") ? word : "“" + word + "”";
        List<Map<String, Object>> exercises = List.of(
                exercise("I want to use the word " + word + " today.", "我今天想用" + zh + "这个词。"),
                exercise("Can you say " + word + " in a sentence?", "你能用" + zh + "造一个句子吗？"),
                exercise("Let's practise " + word + " together.", "我们一起练习" + zh + "吧。"));
        int wordCount = 0;
        for (Map<String, Object> exercise : exercises) wordCount += ((String) exercise.get("originalText")).split("\\s+").length;
        Map<String, Object> scenario = new LinkedHashMap<>();
        scenario.put("title", "Practice: " + word);
        scenario.put("description", "Three short lines that use " + word + ".");
        scenario.put("exerciseCount", exercises.size());
        scenario.put("wordCount", wordCount);
        scenario.put("estimatedMinutes", Math.max(1, (wordCount + 19) / 20));
        scenario.put("exercises", exercises);
        return Json.write(scenario);
    }

    private static Map<String, Object> exercise(String original, String translated) {
        Map<String, Object> exercise = new LinkedHashMap<>();
        exercise.put("originalText", original);
        exercise.put("translatedText", translated);
        return exercise;
    }
}
