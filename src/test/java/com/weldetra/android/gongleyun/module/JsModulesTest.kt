/*
 * Calls each JS-facing module on a freshly started app, as the bridge would, and checks its effect
 * on the Android side. Amplitude is offline, so events stay in its local store; recorded() reads
 * them after running its log thread. Promises are JsPromise objects: await gives the resolved
 * value, and after a rejection error and message are set. Calls that touch the window or another
 * thread are followed by idling the matching looper.
 */
package com.weldetra.android.gongleyun.module

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import com.amplitude.api.recorded
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.weldetra.android.gongleyun.host.JsSide.JsPromise
import com.weldetra.android.gongleyun.host.ShadowArguments.fromJson
import com.weldetra.android.gongleyun.logging.Blaster
import com.weldetra.android.gongleyun.react
import com.weldetra.android.gongleyun.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.liquidplayer.webkit.javascriptcore.JSException
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class JsModulesTest {
  @Test
  fun loggerAndBlasterReachAmplitude() {
    val logger = startApp().react.getNativeModule(LoggerModule::class.java)
    // Set first, so the event logged next carries user_id user-1.
    logger.setUserId("user-1")
    logger.logEvent("JS_EVENT", fromJson("""{"screen": "home", "count": 2}""") as ReadableMap)
    logger.setUserProps(fromJson("""{"plan": "free"}""") as ReadableMap)
    // The native-side Blaster path lands in the same Amplitude store as events from JS.
    Blaster.logEvent("NATIVE_EVENT", mapOf("k" to "v"))

    val event = recorded("JS_EVENT").single()
    assertEquals("home", event.getJSONObject("event_properties").getString("screen"))
    assertEquals(2, event.getJSONObject("event_properties").getInt("count"))
    assertEquals("user-1", event.getString("user_id"))
    // setUserProps becomes a $identify record, with plan under $set.
    val identify = recorded("\$identify").single().getJSONObject("user_properties")
    assertEquals("free", identify.getJSONObject("\$set").getString("plan"))
    assertEquals("v", recorded("NATIVE_EVENT").single().getJSONObject("event_properties").getString("k"))
    assertEquals("huawei", logger.constants["androidMarket"])
  }

  @Test
  fun ntfEnabledFollowsTheSetting() {
    val main = startApp()
    val ntf = main.react.getNativeModule(NtfAndroidModule::class.java)
    assertEquals(true, JsPromise().also { ntf.isNtfEnabled(it) }.await())
    // Turning notifications off changes both the next promise and constants, so neither is cached
    // at start.
    shadowOf(main.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, JsPromise().also { ntf.isNtfEnabled(it) }.await())
    assertEquals(false, ntf.constants["ntfEnabled"])
  }

  @Test
  fun simpleWorkerOpensThisAppsSettingsAndSetsTheSoftInputMode() {
    val main = startApp()
    val worker = main.react.getNativeModule(SimpleWorkerModule::class.java)
    // A job name the worker doesn't know starts nothing.
    worker.doJob("_unknown_job", fromJson("[]") as ReadableArray)
    assertNull(shadowOf(main.application).nextStartedActivity)

    worker.doJob("_android_setting_this_app", fromJson("[]") as ReadableArray)
    val settings = shadowOf(main.application).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    assertEquals("package:com.weldetra.android.gongleyun", settings.dataString)
    // Equality here means FLAG_ACTIVITY_NEW_TASK is the only flag set; starting from a
    // non-activity context needs it.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.flags)

    worker.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
    ShadowLooper.idleMainLooper()
    assertEquals(SOFT_INPUT_ADJUST_RESIZE, main.window.attributes.softInputMode)
  }

  @Test
  fun rnDispatchRunsScriptsOnItsOwnThreadAndResolvesJson() {
    val dispatch = startApp().react.getNativeModule(RNDispatchModule::class.java)
    // The second script reads g, which the first defined, so scripts share one JS context: g * 2
    // resolves as the JSON text 4.
    assertEquals("""{"a":[1,2]}""", JsPromise().also { dispatch.dispatchJSCode("var g = 2; ({a: [1, g]})", it) }.await())
    assertEquals("4", JsPromise().also { dispatch.dispatchJSCode("g * 2", it) }.await())
    // A thrown error rejects with a JSException whose message keeps the thrown text.
    val thrown = JsPromise().also { dispatch.dispatchJSCode("throw new Error('bad strip')", it) }
    thrown.await()
    assertTrue(thrown.error is JSException)
    assertTrue(thrown.message!!.contains("bad strip"))

    // requestOperation resolves dummy_id; cancelAll and cancelOperation resolve null.
    assertEquals("dummy_id", JsPromise().also { dispatch.requestOperation(it) }.await())
    assertNull(JsPromise().also { dispatch.cancelAll(it) }.await())
    assertNull(JsPromise().also { dispatch.cancelOperation(it) }.await())

    val thread = ReflectionHelpers.getField<Thread>(dispatch, "handlerThread")
    // Destroying twice must not throw, and the handler thread must end within 5 s.
    dispatch.onCatalystInstanceDestroy()
    dispatch.onCatalystInstanceDestroy()
    thread.join(5000)
    assertFalse(thread.isAlive)
  }
}
