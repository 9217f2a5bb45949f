// Stand-in for the Umeng analytics SDK, written from the app's calls: it sends nothing and records the calls.
package com.umeng.commonsdk;

import android.content.Context;
import com.umeng.standin.StandInUmeng;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {}

    public static void preInit(Context context, String appKey, String channel) {
        StandInUmeng.preInitAppKey = appKey;
        StandInUmeng.preInitChannel = channel;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        StandInUmeng.policyGranted = granted;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        StandInUmeng.initAppKey = appKey;
        StandInUmeng.initChannel = channel;
        StandInUmeng.initDeviceType = deviceType;
    }
}
