/*
 * Tests the push paths: Huawei push broadcasts and Xiaomi push messages pass through the app's
 * receivers and end up as JS events and Amplitude records. broadcast sends an intent limited to
 * this app's package and idles the main looper so the receivers run. js() and lastLogged() read
 * back what reached JS and what Amplitude stored. Each test starts the app fresh, which clears the
 * recorded JS calls; onCreate also runs LunaPushHelper.initPushService.
 */
package com.weldetra.android.gongleyun.pushservice

import android.app.ActivityManager
import android.content.Intent
import android.os.Process
import com.amplitude.api.recorded
import com.huawei.hms.support.api.push.PushReceiver
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.host.JsSide
import com.weldetra.android.gongleyun.jsEvents
import com.weldetra.android.gongleyun.startApp
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app get() = RuntimeEnvironment.getApplication()

  private fun broadcast(intent: Intent) {
    // Limiting the intent to this package keeps delivery to the app's own receivers.
    app.sendBroadcast(intent.setPackage(app.packageName))
    ShadowLooper.idleMainLooper()
  }

  private fun js(name: String) = jsEvents().map { JSONObject(it.toString()) }.filter { it.getString("name") == name }
  private fun lastLogged(event: String) = recorded(event).last().getJSONObject("event_properties")

  private fun huaweiOpened(pushMsg: String) =
      broadcast(Intent(PushReceiver.ACTION_EVENT).putExtra("pushMsg", pushMsg))

  private fun xiaomi(type: String, content: String) = broadcast(Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
      .putExtra("message_type", type).putExtra("message", MiPushMessage(content, "topic", null, null)))

  @Test
  fun huaweiTokenAndOpenedNotificationsReachJsAndAnalytics() {
    startApp()
    val logs = mutableListOf<String>()
    // Collects Timber messages so handlers that only log can be checked.
    Timber.plant(object : Timber.Tree() {
      override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logs += message }
    })
    broadcast(Intent(PushReceiver.ACTION_TOKEN).putExtra("device_token", "hw-token"))
    // The token reaches JS as Hwpush: followed by the token.
    assertEquals("Hwpush:hw-token", js("REGISTER_PUSH_TOKEN").last().getString("data"))

    // type from the first object becomes ntf_type, and rn_url is sent to JS as NTF_URL.
    huaweiOpened("""[{"type": 12}, {"rn_url": "app://cycle"}]""")
    assertEquals(12, lastLogged("CLI_OPEN_APP_FROM_NTF").getInt("ntf_type"))
    assertEquals("app://cycle", js("NTF_URL").single().getJSONObject("data").getString("url"))
    // With no type, or with content that isn't JSON, ntf_type is logged as 0.
    huaweiOpened("""[{"other": 1}]""")
    assertEquals(0, lastLogged("CLI_OPEN_APP_FROM_NTF").getInt("ntf_type"))
    huaweiOpened("not json")
    assertEquals(0, lastLogged("CLI_OPEN_APP_FROM_NTF").getInt("ntf_type"))

    broadcast(Intent(PushReceiver.ACTION_MESSAGE).putExtra("msg_data", "hi".toByteArray()))
    broadcast(Intent(PushReceiver.ACTION_PUSH_STATE).putExtra("push_state", true))
    assertTrue(logs.containsAll(listOf("HMS onPushMsg called", "HMS onPushState called")))
  }

  @Test
  fun xiaomiRegistersOnlyOffHuaweiAndInTheMainProcess() {
    startApp()
    // Starting on the default manufacturer registers with Xiaomi once, sending Mipush: and an id.
    assertTrue(js("REGISTER_PUSH_TOKEN").single().getString("data").matches(Regex("Mipush:.+")))

    // Clears the recorded calls, sets the manufacturer and the current process name, then runs
    // init again.
    fun registrations(manufacturer: String, process: String): Int {
      JsSide.jsCalls.clear()
      ShadowBuild.setManufacturer(manufacturer)
      shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
          listOf(ActivityManager.RunningAppProcessInfo(process, Process.myPid(), null)))
      LunaPushHelper.initPushService(app)
      ShadowLooper.idleMainLooper()
      return js("REGISTER_PUSH_TOKEN").size
    }
    // Registration happens only on a non-HUAWEI device and only in the main process, not
    // :pushservice.
    assertEquals(0, registrations("HUAWEI", app.packageName))
    assertEquals(0, registrations("Xiaomi", "${app.packageName}:pushservice"))
    assertEquals(1, registrations("Xiaomi", app.packageName))
  }

  @Test
  fun xiaomiMessagesAreLoggedAndAClickOpensTheApp() {
    startApp()
    xiaomi(PushMessageReceiver.TYPE_ARRIVED, """{"type": 3}""")
    assertEquals(3, lastLogged("android_sys_notification_receive").getInt("ntf_type"))
    xiaomi(PushMessageReceiver.TYPE_PASS_THROUGH, """{"type": 4}""")
    assertEquals(4, lastLogged("android_sys_notification_receive_passthru").getInt("ntf_type"))
    xiaomi(PushMessageReceiver.TYPE_PASS_THROUGH, "not json")
    // Content that isn't JSON leaves only ntf_system, Mipush.
    assertEquals("""{"ntf_system":"Mipush"}""", lastLogged("android_sys_notification_receive_passthru").toString())

    // A click logs both the click and the open event, sends NTF_URL, and starts MainActivity with
    // NEW_TASK and CLEAR_TASK.
    xiaomi(PushMessageReceiver.TYPE_CLICKED, """{"type": 5, "rn_url": "app://log"}""")
    assertEquals(5, lastLogged("android_sys_notification_click").getInt("ntf_type"))
    assertEquals(5, lastLogged("CLI_OPEN_APP_FROM_NTF").getInt("ntf_type"))
    assertEquals("app://log", js("NTF_URL").single().getJSONObject("data").getString("url"))
    val home = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, home.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
  }

  @Test
  fun xiaomiCommandResultsCountOnlyOnSuccess() {
    startApp()
    val receiver = XiaoMiReceiver()
    // Calls onReceive directly with a command result, bypassing broadcast delivery.
    fun result(command: String, code: Long, vararg args: String) = receiver.onReceive(app,
        Intent(PushMessageReceiver.ACTION_COMMAND_RESULT).putExtra("command", MiPushCommandMessage(command, code, args.toList())))
    fun state(field: String) = ReflectionHelpers.getField<String?>(receiver, field)

    // A non-zero result code is ignored: no id is kept and no token reaches JS.
    result("register", 70000001, "failed-id")
    assertEquals(null, state("mRegId"))
    assertEquals(0, js("REGISTER_PUSH_TOKEN").count { it.getString("data") == "Mipush:failed-id" })
    result("set-alias", 0, "alias-1")
    // Code 1 is ignored, so the alias stays alias-1.
    result("set-alias", 1, "alias-2")
    result("subscribe-topic", 0, "topic-1")
    // The two accept-time arguments become the start and end times.
    result("accept-time", 0, "08:00", "22:00")
    assertEquals(listOf("alias-1", "topic-1", "08:00", "22:00"),
        listOf(state("mAlias"), state("mTopic"), state("mStartTime"), state("mEndTime")))
  }
}
