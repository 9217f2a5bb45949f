// Stand-in for the Umeng analytics SDK, written from the app's calls: it sends nothing and records the calls.
package com.umeng.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the app told Umeng, for inspection. */
public final class StandInUmeng {
    /** One onEventObject call: the event name and a copy of its attributes. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> attributes;

        Event(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }

        @Override
        public String toString() { return name + attributes; }
    }

    /** Every onEventObject call, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    /** appKey/channel of the last preInit and init, null if never called. */
    public static volatile String preInitAppKey;
    public static volatile String preInitChannel;
    public static volatile String initAppKey;
    public static volatile String initChannel;
    public static volatile int initDeviceType;
    /** The last submitPolicyGrantResult, null if never called. */
    public static volatile Boolean policyGranted;

    private StandInUmeng() {}

    public static void record(String name, Map<String, Object> attributes) {
        events.add(new Event(name, attributes));
    }

    public static void reset() {
        events.clear();
        preInitAppKey = null;
        preInitChannel = null;
        initAppKey = null;
        initChannel = null;
        initDeviceType = 0;
        policyGranted = null;
    }
}
