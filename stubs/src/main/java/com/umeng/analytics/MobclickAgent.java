// Stand-in for the Umeng analytics SDK, written from the app's calls: it sends nothing and records the calls.
package com.umeng.analytics;

import android.content.Context;
import com.umeng.standin.StandInUmeng;
import java.util.Map;

public final class MobclickAgent {
    private MobclickAgent() {}

    public static void onEventObject(Context context, String eventId, Map<String, Object> attributes) {
        StandInUmeng.record(eventId, attributes);
    }
}
