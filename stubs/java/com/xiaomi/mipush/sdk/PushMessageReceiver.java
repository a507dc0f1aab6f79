// Stand-in for the Xiaomi push SDK's receiver, which no registry serves. The push service's
// broadcasts are turned into the callbacks that subclasses override: a message (arrived, pass
// through or clicked, by its "message_type" extra) and a command result ("register" results
// also reach onReceiveRegisterResult).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String TYPE_ARRIVED = "arrived";
    public static final String TYPE_PASS_THROUGH = "pass_through";
    public static final String TYPE_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("message");
            String type = String.valueOf(intent.getStringExtra("message_type"));
            if (TYPE_ARRIVED.equals(type)) {
                onNotificationMessageArrived(context, message);
            } else if (TYPE_CLICKED.equals(type)) {
                onNotificationMessageClicked(context, message);
            } else if (TYPE_PASS_THROUGH.equals(type)) {
                onReceivePassThroughMessage(context, message);
            }
        } else if (ACTION_COMMAND_RESULT.equals(intent.getAction())) {
            MiPushCommandMessage message = (MiPushCommandMessage) intent.getSerializableExtra("command");
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
