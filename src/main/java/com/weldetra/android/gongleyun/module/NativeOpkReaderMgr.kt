/*
 * Lets JavaScript open the reader activity on top of the current React activity, and later close
 * it through OpkReaderActivity.opened.
 */
package com.weldetra.android.gongleyun.module

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.weldetra.android.gongleyun.opkreader.OpkReaderActivity

class NativeOpkReaderMgr(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName() = "OpkReaderMgr"

  @ReactMethod
  fun present() {
    // When no activity is current, present does nothing.
    currentActivity?.let { activity ->
      val intent = Intent(activity, OpkReaderActivity::class.java)
      activity.startActivity(intent)
    }
  }

  @ReactMethod
  fun dissmiss() {
    // Closes the reader that present() opened; React's current activity stays open.
    OpkReaderActivity.opened?.get()?.finish()
  }
}
