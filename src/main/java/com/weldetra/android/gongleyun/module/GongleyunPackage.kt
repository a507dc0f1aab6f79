/*
 * Gives React Native the six native modules the app adds, each built on the same
 * ReactApplicationContext, and no view managers. MainApplicationTest checks that JS sees them as
 * Logger, OpkReaderMgr, NtfAndroid, Reminder, SimpleWorker and RNDispatch.
 */
package com.weldetra.android.gongleyun.module

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands React Native the app's native modules.
 */
class GongleyunPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(LoggerModule(reactContext), NativeOpkReaderMgr(reactContext), NtfAndroidModule(reactContext),
          ReminderModule(reactContext), SimpleWorkerModule(reactContext), RNDispatchModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
