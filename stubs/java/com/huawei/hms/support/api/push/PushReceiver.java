// Stand-in for the Huawei push SDK's receiver, which no registry serves. The push service's
// broadcasts (token, pass-through message, notification opened, push state) are turned into the
// callbacks that subclasses override.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

    /**
     * Only NOTIFICATION_OPENED exists in this stub, so every click broadcast reaches onEvent as
     * that event, whereas the Huawei SDK's enum also has NOTIFICATION_CLICK_BTN and PLUGINRSP.
     */
    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        switch (String.valueOf(intent.getAction())) {
            case ACTION_TOKEN:
                onToken(context, extras.getString("device_token"));
                break;
            case ACTION_MESSAGE:
                onPushMsg(context, extras.getByteArray("msg_data"), extras);
                break;
            case ACTION_EVENT:
                onEvent(context, Event.NOTIFICATION_OPENED, extras);
                break;
            case ACTION_PUSH_STATE:
                onPushState(context, extras.getBoolean("push_state"));
                break;
            default:
                break;
        }
    }

    public void onToken(Context context, String token) {
    }

    public boolean onPushMsg(Context context, byte[] msgBytes, Bundle extras) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
