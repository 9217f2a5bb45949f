// Stand-in: the scenario-practice content server (GET <base>/scenario-practice/config.json), the JSON
// the app imports as its built-in scenarios when its contentVersion is newer than the stored one.
// Own code from the app's decoder (ScenarioPracticeSystemContent). The served version is the system
// property standin.scenarioPractice.contentVersion (default 1); version v serves the first v + 2
// scenarios of a small pool, so each newer version adds one.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScenarioPracticeContentStandIn {
    static final String VERSION_PROPERTY = "standin.scenarioPractice.contentVersion";

    /** key, title, description, then English / Chinese pairs. */
    private static final String[][] POOL = {
            {"coffee_shop", "咖啡店点单", "在咖啡店点一杯喜欢的饮品",
                    "Can I have a large latte, please?", "请给我一杯大杯拿铁。",
                    "Could you make it with oat milk?", "可以用燕麦奶做吗？",
                    "I'd like to pay by card.", "我想刷卡付款。"},
            {"asking_directions", "问路", "向路人打听去车站的路",
                    "Excuse me, where is the train station?", "打扰一下，火车站在哪里？",
                    "Is it far from here?", "离这里远吗？",
                    "Thank you for your help.", "谢谢你的帮助。"},
            {"hotel_check_in", "酒店入住", "在酒店前台办理入住",
                    "I have a reservation under the name Li.", "我用李这个名字预订了房间。",
                    "What time is breakfast served?", "早餐几点供应？",
                    "Could I get a room with a view?", "能给我一间有景观的房间吗？"},
            {"doctor_visit", "看医生", "向医生描述身体不适",
                    "I have had a headache since yesterday.", "我从昨天开始头疼。",
                    "Do I need to take any medicine?", "我需要吃药吗？"},
            {"airport_security", "机场安检", "在机场通过安检",
                    "Should I take my laptop out of the bag?", "我需要把笔记本电脑拿出来吗？",
                    "Where is gate twelve?", "十二号登机口在哪里？"},
    };

    private ScenarioPracticeContentStandIn() {}

    static StandInServer.Response config(StandInServer.Request request) {
        if (!request.method().equals("GET")) {
            return StandInServer.Response.json(405, Map.of("error", Map.of("message", "GET only")));
        }
        int version = Integer.parseInt(System.getProperty(VERSION_PROPERTY, "1").trim());
        List<Map<String, Object>> scenarios = new ArrayList<>();
        for (int i = 0; i < Math.min(POOL.length, Math.max(0, version + 2)); i++) {
            scenarios.add(scenario(POOL[i]));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("contentVersion", version);
        content.put("scenarios", scenarios);
        return StandInServer.Response.json(200, content);
    }

    private static Map<String, Object> scenario(String[] entry) {
        List<Map<String, Object>> exercises = new ArrayList<>();
        int wordCount = 0;
        for (int i = 3; i + 1 < entry.length; i += 2) {
            Map<String, Object> exercise = new LinkedHashMap<>();
            exercise.put("originalText", entry[i]);
            exercise.put("translatedText", entry[i + 1]);
            exercises.add(exercise);
            wordCount += entry[i].split("\\s+").length;
        }
        Map<String, Object> scenario = new LinkedHashMap<>();
        scenario.put("key", entry[0]);
        scenario.put("title", entry[1]);
        scenario.put("description", entry[2]);
        scenario.put("exerciseCount", exercises.size());
        scenario.put("wordCount", wordCount);
        scenario.put("estimatedMinutes", Math.max(1, (wordCount + 19) / 20));
        scenario.put("exercises", exercises);
        return scenario;
    }
}
