package com.weldetra.android.gongleyun

import com.amplitude.api.Amplitude
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.weldetra.android.gongleyun.host.JsSide
import com.weldetra.android.gongleyun.reminder.ReminderManager
import com.weldetra.android.gongleyun.rn.RnEventEmitter
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

/** Starts the app as Android does; the app's singletons start afresh, as in a new process. */
fun startApp(): MainActivity {
  JsSide.jsCalls.clear()
  ReflectionHelpers.setStaticField(RnEventEmitter::class.java, "instance", null)
  ReflectionHelpers.setStaticField(ReminderManager::class.java, "instance", null)
  val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  Amplitude.getInstance().setOffline(true)
  return main
}

val MainActivity.app get() = application as MainApplication

val MainActivity.react: ReactContext get() = app.reactNativeHost.reactInstanceManager.currentReactContext!!

/** The events that reached JS through RnEventEmitter, each as {name, data}. */
fun jsEvents() = JsSide.jsCalls.filter { it[0] == "emit" && it[1] == "newEvent" }.map { it[2] as ReadableMap }
