/*
 * Runs the whole app on the JVM under Robolectric and drives each native module once, the way JS
 * would, printing what comes back. Building MainActivity starts MainApplication, whose React host
 * provides the context used to look up every module. Promises are JsSide.JsPromise objects awaited
 * inline. Calls that post to the main looper show their effect only after
 * ShadowLooper.idleMainLooper. The last part draws a strip for CameraStandIn, opens the OPK reader
 * through NativeOpkReaderMgr, steps the main and image threads in 100 ms slices, presses capture,
 * and prints every call recorded in JsSide.jsCalls.
 */
package com.weldetra.android.gongleyun.example

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.HandlerThread
import android.view.View
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.MainApplication
import com.weldetra.android.gongleyun.R
import com.weldetra.android.gongleyun.host.CameraStandIn
import com.weldetra.android.gongleyun.host.JsSide
import com.weldetra.android.gongleyun.host.ShadowArguments.fromJson
import com.weldetra.android.gongleyun.module.LoggerModule
import com.weldetra.android.gongleyun.module.NativeOpkReaderMgr
import com.weldetra.android.gongleyun.module.NtfAndroidModule
import com.weldetra.android.gongleyun.module.RNDispatchModule
import com.weldetra.android.gongleyun.module.ReminderModule
import com.weldetra.android.gongleyun.module.SimpleWorkerModule
import com.weldetra.android.gongleyun.opkreader.OpkReaderActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The start: the app under Robolectric, Android's host here. Android creates MainApplication from
 * the manifest and launches MainActivity; this example then plays the JS side, the one part of the
 * host that can't run on the JVM: it takes the native modules React Native got from the app's
 * package, calls each once as JS would, and prints what comes back and each event that reaches JS.
 * The OPK reader it opens reads a strip from the camera stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
  @Test
  fun run() {
    // setup() takes the activity through create, start and resume, so React's lifecycle hooks have
    // run before the context is read below.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = main.application as MainApplication
    Amplitude.getInstance().setOffline(true) // no analytics server is reachable here
    // Runs what startup posted to the main looper; the !! below throws if no React context exists
    // by then.
    ShadowLooper.idleMainLooper()
    println("started ${app.javaClass.simpleName}; launcher ${main.javaClass.simpleName}")
    val react = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    println("native modules: ${react.catalystInstance.nativeModules.map { it.name }}")

    val logger = react.getNativeModule(LoggerModule::class.java)
    // fromJson builds the ReadableMap a JS object literal would arrive as over the bridge.
    logger.logEvent("EXAMPLE_OPENED", fromJson("""{"screen": "example"}""") as ReadableMap)
    logger.setUserId("user-1")
    logger.setUserProps(fromJson("""{"plan": "free"}""") as ReadableMap)
    println("Logger: logged EXAMPLE_OPENED, set user-1 and its props; constants ${logger.constants}")

    val ntf = react.getNativeModule(NtfAndroidModule::class.java)
    val enabled = JsSide.JsPromise().also { ntf.isNtfEnabled(it) }
    println("NtfAndroid.isNtfEnabled -> ${enabled.await()}; constants ${ntf.constants}")

    val worker = react.getNativeModule(SimpleWorkerModule::class.java)
    // Robolectric records started activities instead of launching them; nextStartedActivity pops
    // the settings intent this job starts.
    worker.doJob("_android_setting_this_app", fromJson("[]") as ReadableArray)
    println("SimpleWorker.doJob -> started ${shadowOf(app).nextStartedActivity}")
    // 16 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE; the change is applied on the main
    // looper, hence the idle before reading the window.
    worker.setSoftInputMode(16)
    ShadowLooper.idleMainLooper()
    println("SimpleWorker.setSoftInputMode(16) -> window mode ${main.window.attributes.softInputMode}")

    val dispatch = react.getNativeModule(RNDispatchModule::class.java)
    // Resolves with the script's result as JSON text, {"a":[1,2]} here.
    val json = JsSide.JsPromise().also { dispatch.dispatchJSCode("({a: [1, 2]})", it) }
    println("RNDispatch.dispatchJSCode -> ${json.await()}")
    // A script that throws rejects the promise; await still returns, leaving the exception in
    // error.
    val failed = JsSide.JsPromise().also { dispatch.dispatchJSCode("undefinedFunction()", it) }
    failed.await()
    println("RNDispatch.dispatchJSCode(bad) -> rejected: ${failed.error}")

    // Tomorrow keeps the alarm in the future; Calendar.MONTH counts from zero, so a March date has
    // MONTH 2 and is sent as 3.
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
    val reminders = """[{"requestCode": 7, "title": "Test today", "body": "Time for an OPK test",
        "imgId": "opk", "fireDate": [${tomorrow.get(Calendar.YEAR)}, ${tomorrow.get(Calendar.MONTH) + 1},
        ${tomorrow.get(Calendar.DAY_OF_MONTH)}], "fireTime": [9, 0]}]"""
    // The last array holds 7, the same number as the reminder's requestCode.
    react.getNativeModule(ReminderModule::class.java).scheduleReminders(
        fromJson(reminders) as ReadableArray, "LnCycleReminder", "user-1", fromJson("[7]") as ReadableArray)
    val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    println("Reminder.scheduleReminders -> alarms at ${alarms.map { java.util.Date(it.triggerAtTime) }}")

    // The phone's camera, pointed at a strip with a control line and a fainter test line.
    CameraStandIn.install(app)
    // 720x960 portrait frame on grey 200; the band at x 380 (grey 80) is the darker control line,
    // the one at x 340 (grey 150) the fainter test line. OpkReaderTest reads this strip as level 6
    // with value near 50/120, the depths below the background.
    CameraStandIn.pointAt(Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888).apply {
      Canvas(this).run {
        drawColor(Color.rgb(200, 200, 200))
        drawRect(Rect(380, 456, 390, 504), Paint().apply { color = Color.rgb(80, 80, 80) })
        drawRect(Rect(340, 456, 350, 504), Paint().apply { color = Color.rgb(150, 150, 150) })
      }
    })
    // Granted before present; without it the reader asks for CAMERA and opens no camera.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // With the choreographer paused, frames arrive only when looper time is advanced below.
    ShadowChoreographer.setPaused(true)
    react.getNativeModule(NativeOpkReaderMgr::class.java).present()
    // present() starts the reader from main; the recorded intent is built into a real activity on
    // the next line.
    val opened = shadowOf(main).nextStartedActivity
    println("OpkReaderMgr.present -> started $opened")
    val reader = Robolectric.buildActivity(OpkReaderActivity::class.java, opened).setup().get()
    CameraStandIn.showPreview(reader.findViewById(R.id.textureView))
    // Read on each call because the field is nullable; with no image thread only the main looper
    // runs.
    val imageThread = { ReflectionHelpers.getField<HandlerThread?>(reader, "imageHandlerThread") }
    // Ten 100 ms steps, one second of looper time: a frame arrives, the image thread processes it,
    // then main runs what was posted back.
    repeat(10) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
      imageThread()?.let { shadowOf(it.looper).idle() }
      ShadowLooper.idleMainLooper()
    }
    println("reader shows: ${reader.findViewById<TextView>(R.id.scan).text}; the user confirms")
    // Capture confirms the reading; the idles that follow let the result event reach JS and the
    // reader finish.
    reader.findViewById<View>(R.id.captureBtn).performClick()
    imageThread()?.let { shadowOf(it.looper).idle() }
    ShadowLooper.idleMainLooper()

    // Each call is a list, such as emit, newEvent and the event map.
    for (call in JsSide.jsCalls) println("reached JS: ${call.toList()}")
  }
}
