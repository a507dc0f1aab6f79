package com.weldetra.android.gongleyun.example

import android.app.AlarmManager
import android.content.Context
import com.amplitude.api.Amplitude
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.MainApplication
import com.weldetra.android.gongleyun.host.JsSide
import com.weldetra.android.gongleyun.host.ShadowArguments.fromJson
import com.weldetra.android.gongleyun.module.LoggerModule
import com.weldetra.android.gongleyun.module.NativeOpkReaderMgr
import com.weldetra.android.gongleyun.module.NtfAndroidModule
import com.weldetra.android.gongleyun.module.RNDispatchModule
import com.weldetra.android.gongleyun.module.ReminderModule
import com.weldetra.android.gongleyun.module.SimpleWorkerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/**
 * The start: the app under Robolectric, Android's host here. Android creates MainApplication from
 * the manifest and launches MainActivity; this example then plays the JS side, the one part of the
 * host that can't run on the JVM: it takes the native modules React Native got from the app's
 * package, calls each once as JS would, and prints what comes back and each event that reaches JS.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun run() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = main.application as MainApplication
    Amplitude.getInstance().setOffline(true) // no analytics server is reachable here
    ShadowLooper.idleMainLooper()
    println("started ${app.javaClass.simpleName}; launcher ${main.javaClass.simpleName}")
    val react = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    println("native modules: ${react.catalystInstance.nativeModules.map { it.name }}")

    val logger = react.getNativeModule(LoggerModule::class.java)
    logger.logEvent("EXAMPLE_OPENED", fromJson("""{"screen": "example"}""") as ReadableMap)
    logger.setUserId("user-1")
    logger.setUserProps(fromJson("""{"plan": "free"}""") as ReadableMap)
    println("Logger: logged EXAMPLE_OPENED, set user-1 and its props; constants ${logger.constants}")

    val ntf = react.getNativeModule(NtfAndroidModule::class.java)
    val enabled = JsSide.JsPromise().also { ntf.isNtfEnabled(it) }
    println("NtfAndroid.isNtfEnabled -> ${enabled.await()}; constants ${ntf.constants}")

    val worker = react.getNativeModule(SimpleWorkerModule::class.java)
    worker.doJob("_android_setting_this_app", fromJson("[]") as ReadableArray)
    println("SimpleWorker.doJob -> started ${shadowOf(app).nextStartedActivity}")
    worker.setSoftInputMode(16)
    ShadowLooper.idleMainLooper()
    println("SimpleWorker.setSoftInputMode(16) -> window mode ${main.window.attributes.softInputMode}")

    val dispatch = react.getNativeModule(RNDispatchModule::class.java)
    val json = JsSide.JsPromise().also { dispatch.dispatchJSCode("({a: [1, 2]})", it) }
    println("RNDispatch.dispatchJSCode -> ${json.await()}")
    val failed = JsSide.JsPromise().also { dispatch.dispatchJSCode("undefinedFunction()", it) }
    failed.await()
    println("RNDispatch.dispatchJSCode(bad) -> rejected: ${failed.error}")

    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
    val reminders = """[{"requestCode": 7, "title": "Test today", "body": "Time for an OPK test",
        "imgId": "opk", "fireDate": [${tomorrow.get(Calendar.YEAR)}, ${tomorrow.get(Calendar.MONTH) + 1},
        ${tomorrow.get(Calendar.DAY_OF_MONTH)}], "fireTime": [9, 0]}]"""
    react.getNativeModule(ReminderModule::class.java).scheduleReminders(
        fromJson(reminders) as ReadableArray, "LnCycleReminder", "user-1", fromJson("[7]") as ReadableArray)
    val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    println("Reminder.scheduleReminders -> alarms at ${alarms.map { java.util.Date(it.triggerAtTime) }}")

    react.getNativeModule(NativeOpkReaderMgr::class.java).present()
    println("OpkReaderMgr.present -> started ${shadowOf(main).nextStartedActivity}")

    for (call in JsSide.jsCalls) println("reached JS: ${call.toList()}")
  }
}
