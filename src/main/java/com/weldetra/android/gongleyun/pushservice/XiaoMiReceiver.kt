/*
 * Handles Xiaomi push callbacks: it keeps the latest message details in fields, logs analytics
 * events through Blaster and passes data to React Native through RnEventEmitter. Each message
 * callback stores the message content in mMessage before calling parsePayload, which reads that
 * field. On a click, a non-null "rn_url" is emitted as NTF_URL and MainActivity is started in a
 * fresh task. Successful registration stores the registration id, and onReceiveRegisterResult also
 * sends it to React Native.
 */
package com.weldetra.android.gongleyun.pushservice

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.crashlytics.android.Crashlytics
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.logging.Blaster
import com.weldetra.android.gongleyun.rn.RnEventEmitter
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class XiaoMiReceiver : PushMessageReceiver() {
  private val mResultCode = -1L
  private var mReason: String? = null
  private var mCommand: String? = null
  private var mMessage: String? = null
  private var mTopic: String? = null
  private var mAlias: String? = null
  private var mUserAccount: String? = null
  private var mStartTime: String? = null
  private var mEndTime: String? = null
  private var mRegId: String? = null

  /**
   * Every top-level key of each parsed payload is copied here. Entries build up across calls on
   * the same instance, because nothing in this class removes them.
   */
  private var serverCustomize = mutableMapOf<String, Any>()

  /**
   * mMessage must be set first. For example, content {"type":3,"rn_url":"x"} returns
   * {"ntf_system":"Mipush","ntf_type":3} and puts both keys into serverCustomize. On a
   * JSONException the returned map holds only ntf_system.
   */
  private fun parsePayload(): Map<String, Any> {
    val ntfEventMap = mutableMapOf<String, Any>("ntf_system" to "Mipush")

    try {
      with(JSONObject(mMessage)) {
        keys().forEach {key ->
          serverCustomize[key] = get(key)
          // ntf_type is set only when the payload has a "type" key, so callers must allow it to be
          // absent.
          if (key == "type") {
            ntfEventMap["ntf_type"] = get(key)
          }
        }
      }
    } catch (e: JSONException) {
      Timber.e(e, "Notification data parse error")
      Crashlytics.logException(e)
    }

    return ntfEventMap.toMap()
  }

  override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
    mMessage = message!!.content
    // At most one of topic, alias or userAccount is stored, checked in that order, so a message
    // with both a topic and an alias updates only mTopic.
    if (!TextUtils.isEmpty(message.topic)) {
      mTopic = message.topic
    } else if (!TextUtils.isEmpty(message.alias)) {
      mAlias = message.alias
    } else if (!TextUtils.isEmpty(message.userAccount)) {
      mUserAccount = message.userAccount
    }

    Timber.d("pass thru: %s", mMessage)

    val ntfEvtMap = parsePayload()
    Blaster.logEvent("android_sys_notification_receive_passthru", ntfEvtMap)
  }

  override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
    mMessage = message!!.content
    if (!TextUtils.isEmpty(message.topic)) {
      mTopic = message.topic
    } else if (!TextUtils.isEmpty(message.alias)) {
      mAlias = message.alias
    } else if (!TextUtils.isEmpty(message.userAccount)) {
      mUserAccount = message.userAccount
    }

    // logging
    val ntfEvtObj = parsePayload()
    Blaster.logEvent("android_sys_notification_click", ntfEvtObj)
    // When the payload has no "type" or fails to parse, the click event records ntf_type as 0.
    Blaster.logEvent("CLI_OPEN_APP_FROM_NTF", mapOf(Pair("ntf_type", ntfEvtObj["ntf_type"] ?: 0)))

    // logic
    Timber.d("click: %s", mMessage)
    // The rn_url lookup relies on parsePayload having just filled serverCustomize.
    if (serverCustomize["rn_url"] != null) {
      Timber.d("Mipush onNtfMsgClicked#emit NTF_URL, url=%s", serverCustomize["rn_url"])
      val msgMap = Arguments.createMap()
      // The value must be a JSON string, since the cast throws for any other type.
      msgMap.putString("url", serverCustomize["rn_url"] as String)
      RnEventEmitter.getInstance().emit("NTF_URL", msgMap, false)
    }

    // 打开主页面
    val home = Intent(context, MainActivity::class.java)
    // NEW_TASK is required because a receiver context is not an Activity. CLEAR_TASK makes
    // MainActivity the root of a new task.
    home.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
        or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context!!.startActivity(home)
  }

  override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
    mMessage = message!!.content
    if (!TextUtils.isEmpty(message.topic)) {
      mTopic = message.topic
    } else if (!TextUtils.isEmpty(message.alias)) {
      mAlias = message.alias
    } else if (!TextUtils.isEmpty(message.userAccount)) {
      mUserAccount = message.userAccount
    }

    Timber.d("arrive: %s", mMessage)

    val ntfEvtMap = parsePayload()
    Blaster.logEvent("android_sys_notification_receive", ntfEvtMap)
  }

  override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
    val command = message!!.command
    val arguments = message.commandArguments
    // Each argument is null when the command sent fewer arguments, so the fields below can be set
    // to null.
    val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
    val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
    if ("register" == command) {
      // In every branch below, the field changes only when resultCode is 0, and a failed command
      // leaves the earlier value in place.
      if (message.resultCode == 0L) {
        mRegId = cmdArg1
      }
    } else if ("set-alias" == command) {
      if (message.resultCode == 0L) {
        mAlias = cmdArg1
      }
    } else if ("unset-alias" == command) {
      if (message.resultCode == 0L) {
        mAlias = cmdArg1
      }
    } else if ("subscribe-topic" == command) {
      if (message.resultCode == 0L) {
        mTopic = cmdArg1
      }
    } else if ("unsubscibe-topic" == command) {
      if (message.resultCode == 0L) {
        mTopic = cmdArg1
      }
    } else if ("accept-time" == command) {
      // accept-time carries two arguments, the start time and the end time.
      if (message.resultCode == 0L) {
        mStartTime = cmdArg1
        mEndTime = cmdArg2
      }
    }
  }

  override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
    val command = message!!.command
    val arguments = message.commandArguments
    val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
    val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
    Timber.d("rcv message: %s", message.toString())
    if ("register" == command) {
      if (message.resultCode == 0L) {
        // The token is then emitted as "Mipush:" followed by the id; for example, id abc is sent
        // as "Mipush:abc".
        mRegId = cmdArg1
        Timber.d("regid: %s", mRegId)

        // 向 RN 注册xiaomi推送的 Token
        RnEventEmitter.getInstance().emit("REGISTER_PUSH_TOKEN", "Mipush:$mRegId", false)
      }
    }
  }
}
