/*
 * Reports to JavaScript whether this app's notifications are enabled, both as a promise answered
 * on each call and as the constant ntfEnabled.
 */
package com.weldetra.android.gongleyun.module

import android.support.v4.app.NotificationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NtfAndroidModule(val context: ReactApplicationContext)
  : ReactContextBaseJavaModule(context) {

  override fun getName() = "NtfAndroid"

  @ReactMethod
  fun isNtfEnabled(promise: Promise) {
    promise.resolve(NotificationManagerCompat.from(context).areNotificationsEnabled())
  }

  override fun getConstants(): Map<String, Any> {
    // This value is read when React Native collects the module's constants, so later changes to
    // the setting show only through isNtfEnabled.
    return mutableMapOf<String, Any>("ntfEnabled" to
        NotificationManagerCompat.from(context).areNotificationsEnabled())
  }
}
