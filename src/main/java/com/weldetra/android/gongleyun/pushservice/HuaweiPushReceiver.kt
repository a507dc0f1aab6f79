/*
 * Receives Huawei push callbacks and forwards them to React Native. A new token is emitted as
 * REGISTER_PUSH_TOKEN with an Hwpush: prefix. For a notification event, the pushMsg extra is
 * parsed as a JSON array of objects. Every key is copied into serverCustomize, and a type key
 * becomes ntf_type for the open-app log event. A stored rn_url is then emitted as NTF_URL.
 */
package com.weldetra.android.gongleyun.pushservice

import android.content.Context
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import com.facebook.react.bridge.Arguments
import com.weldetra.android.gongleyun.logging.Blaster
import com.weldetra.android.gongleyun.rn.RnEventEmitter
import com.huawei.hms.support.api.push.PushReceiver
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * 接收华为推送的Receiver
 */

class HuaweiPushReceiver : PushReceiver() {
  /**
   * Filled by parsePushMsg and read in onEvent; entries are never removed, so keys from an earlier
   * message stay visible to later events handled by the same instance.
   */
  private var serverCustomize: MutableMap<String, Any> = mutableMapOf()

  override fun onToken(context: Context, token: String) {
    super.onToken(context, token)
    Timber.d("HMS Token: %s", token)
    RnEventEmitter.getInstance().emit("REGISTER_PUSH_TOKEN", "Hwpush:$token", false)
  }

  override fun onPushMsg(context: Context, msgBytes: ByteArray, extras: Bundle): Boolean {
    Timber.d("HMS onPushMsg called")
    return super.onPushMsg(context, msgBytes, extras)
  }

  override fun onEvent(context: Context, event: Event, extras: Bundle) {
    super.onEvent(context, event, extras)
    val pushMsg = extras.get("pushMsg") as String
    val ntfEvtMap = parsePushMsg(pushMsg)
    Timber.d("HMS onEvent called ntfEvtMap=%s", ntfEvtMap)
    // ntf_type falls back to 0 when the message had no type key.
    Blaster.logEvent("CLI_OPEN_APP_FROM_NTF", mapOf("ntf_type" to (ntfEvtMap["ntf_type"] ?: 0)))
    if (serverCustomize["rn_url"] != null) {
      Timber.d("HMS onEvent#emit NTF_URL, url=%s", serverCustomize["rn_url"])
      val ntfUrl = Arguments.createMap()
      ntfUrl.putString("url", serverCustomize["rn_url"] as String)
      RnEventEmitter.getInstance().emit("NTF_URL", ntfUrl, false)
    }
  }

  override fun onPushState(context: Context, pushState: Boolean) {
    super.onPushState(context, pushState)
    Timber.d("HMS onPushState called")
  }

  private fun parsePushMsg(pushMsg: String): Map<String, Any> {
    val ntfEventMap: MutableMap<String, Any> = mutableMapOf()
    ntfEventMap["ntf_system"] = "Hwpush"
    try {
      // Example: [{"type":3},{"rn_url":"u"}] gives ntf_type 3 and leaves rn_url in
      // serverCustomize, so onEvent emits NTF_URL with url u.
      val loadedMsg = JSONArray(pushMsg)
      for (i in 0 until loadedMsg.length()) {
        val obj = loadedMsg.get(i) as JSONObject
        val keys = obj.keys()
        while (keys.hasNext()) {
          val k = keys.next()
          serverCustomize[k] = obj.get(k)
          if (k == "type") ntfEventMap["ntf_type"] = obj.get(k)

        }
      }
    } catch (e: JSONException) {
      // On malformed JSON the returned map still holds ntf_system, plus any keys read before the
      // error.
      Timber.e(e,"Notification data parse error")
      Crashlytics.logException(e)
    }
    return ntfEventMap.toMap()
  }

}
