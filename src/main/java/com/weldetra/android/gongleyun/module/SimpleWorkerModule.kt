/*
 * Runs small native jobs from JavaScript that are named by a string, and sets the soft input mode
 * of the current activity. Only one job name is handled: it opens the system settings page for
 * this app. Any other name is ignored.
 */
package com.weldetra.android.gongleyun.module

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class SimpleWorkerModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(
    context) {
  override fun getName() = "SimpleWorker"

  @ReactMethod
  fun doJob(job: String, args: ReadableArray) {
    when (job) {
      "_android_setting_this_app" ->
        with(Intent().apply {
          val uri = Uri.fromParts("package", context.packageName, null)
          action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
          // NEW_TASK is needed because the intent is started from the React application context,
          // not from an activity.
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
          data = uri
        }) { context.startActivity(this) }
    }
  }

  @ReactMethod
  fun setSoftInputMode(mode: Int) {
    currentActivity?.run {
      // Window changes must run on the UI thread, so the call is posted to React's UI queue.
      context.runOnUiQueueThread { window.setSoftInputMode(mode) }
    }
  }
}
