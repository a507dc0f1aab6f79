/*
 * Robolectric tests of RnEventEmitter and of the React context's native exception handler. Events
 * emitted before any React context exists are held and are expected to reach JS in order once
 * MainActivity starts, except those flagged to drop and those with unsupported data. Once a
 * context exists, each supported kind of data arrives as its JSON form and a Long is refused. A
 * JavascriptException on the native modules queue is expected to request a new React context, at
 * most three times, while any other exception is rethrown.
 */
package com.weldetra.android.gongleyun.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModuleCallExceptionHandler
import com.facebook.react.common.JavascriptException
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.app
import com.weldetra.android.gongleyun.host.JsSide
import com.weldetra.android.gongleyun.host.ShadowReactInstanceManager
import com.weldetra.android.gongleyun.jsEvents
import com.weldetra.android.gongleyun.react
import com.weldetra.android.gongleyun.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RnBridgeTest {
  /**
   * Each recorded JS event is parsed as JSON and kept only when its "name" is among the given
   * names.
   */
  private fun jsEventsNamed(vararg names: String) =
      jsEvents().map { JSONObject(it.toString()) }.filter { it.getString("name") in names }

  @Test
  fun eventsWaitForTheReactContextThenReachJsInOrder() {
    JsSide.jsCalls.clear()
    // Clearing the singleton and the recorded calls makes sure no earlier test's emitter or
    // context is present.
    ReflectionHelpers.setStaticField(RnEventEmitter::class.java, "instance", null)
    RnEventEmitter.getInstance().emit("FIRST", "a", false)
    // The true flag marks an event that is expected to be discarded rather than held while no
    // context exists.
    RnEventEmitter.getInstance().emit("DROPPED", "b", true)
    RnEventEmitter.getInstance().emit("UNSUPPORTED", 5L, false)
    RnEventEmitter.getInstance().emit("SECOND", 2, false)
    assertEquals(emptyList<Any>(), jsEventsNamed("FIRST", "DROPPED", "SECOND"))

    // Setting up the activity creates the React context, which releases the held events.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(listOf("FIRST" to "a", "SECOND" to 2),
        jsEventsNamed("FIRST", "DROPPED", "UNSUPPORTED", "SECOND").map { it.getString("name") to it.get("data") })
  }

  @Test
  fun eachKindOfDataReachesJsAndOthersAreRefused() {
    startApp()
    val emitter = RnEventEmitter.getInstance()
    val data = listOf(null, true, 1.5, 3, "s", Arguments.createArray().apply { pushInt(1) },
        Arguments.createMap().apply { putString("k", "v") })
    for (d in data) emitter.emit("DATA", d, false)
    assertEquals(listOf("null", "true", "1.5", "3", "s", "[1]", """{"k":"v"}"""),
        jsEventsNamed("DATA").map { it.get("data").toString() })
    assertThrows(IllegalArgumentException::class.java) { emitter.emit("DATA", 5L, false) }
  }

  @Test
  fun aJsExceptionInANativeCallReloadsTheContextAtMostThreeTimes() {
    val main = startApp()
    val manager = main.app.reactNativeHost.reactInstanceManager
    // A lambda so that each call reads the current count of context requests.
    val requests = { Shadow.extract<ShadowReactInstanceManager>(manager).contextRequests }
    val before = requests()

    val nativeQueue = main.react.catalystInstance.reactQueueConfiguration.nativeModulesQueueThread
    nativeQueue.runOnQueue { throw JavascriptException("TypeError in a native call") }
    // The exception is thrown on the native modules thread, so that queue's looper is idled first,
    // then the main looper, where the reload request lands.
    shadowOf(ReflectionHelpers.getField<android.os.Looper>(nativeQueue, "mLooper")).idle()
    ShadowLooper.idleMainLooper()
    assertEquals(before + 1, requests())

    val handler = ReflectionHelpers.getField<NativeModuleCallExceptionHandler>(manager, "mNativeModuleCallExceptionHandler")
    // An exception that is not a JavascriptException is rethrown and does not count toward the
    // reloads.
    assertThrows(RuntimeException::class.java) { handler.handleException(IllegalStateException("native bug")) }
    handler.handleException(JavascriptException("second"))
    handler.handleException(JavascriptException("third"))
    // The fourth JavascriptException goes over the limit of three and is thrown instead of
    // reloading.
    assertThrows(RuntimeException::class.java) { handler.handleException(JavascriptException("fourth")) }
    ShadowLooper.idleMainLooper()
    assertEquals(before + 3, requests())
  }
}
