// Stand-in for the Xiaomi push SDK's client, which no registry serves. registerPush does what
// the push service does for a registered app: it keeps one registration id for the app and
// sends the "register" command result, carrying that id, to the app's own receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = prefs.getString(appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(appId, regId).apply();
        }
        Intent result = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                .setPackage(context.getPackageName())
                .putExtra("command", new MiPushCommandMessage("register", 0L, Collections.singletonList(regId)));
        context.sendBroadcast(result);
    }
}
