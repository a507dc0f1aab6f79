package com.weldetra.android.gongleyun.rn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.crashlytics.android.Crashlytics
import com.facebook.react.bridge.NativeModuleCallExceptionHandler
import com.facebook.react.common.JavascriptException
import com.weldetra.android.gongleyun.MainApplication

/**
 * Handles exceptions thrown in native modules.
 *
 * A [JavascriptException] is logged and the React context is recreated, up to
 * [MAX_RELOAD_TIMES] reloads within [MAX_RELOAD_PERIOD_MS] milliseconds of the last one.
 * Any other exception, or one past that limit, is rethrown wrapped in a [RuntimeException].
 */
class RNExceptionHandler(private val context: Context) : NativeModuleCallExceptionHandler {
  private var reloadTimestamp: Long = 0
  private var reloadTimes = 0

  override fun handleException(e: Exception) {
    val now = System.currentTimeMillis()
    // The window restarts at each reload, so reloads at 0, 2000 and 4000 ms all count and a fourth
    // exception at 6000 ms throws.
    if (MAX_RELOAD_PERIOD_MS < now - reloadTimestamp) {
      reloadTimes = 0
    }

    if (e !is JavascriptException || MAX_RELOAD_TIMES <= reloadTimes) {
      throw RuntimeException(e)
    } else {
      reloadTimestamp = now
      // Counted before posting, so exceptions that arrive before the reload runs still use up the
      // limit.
      reloadTimes += 1
      Handler(Looper.getMainLooper()).post {
        Crashlytics.logException(e)
        // The context must be the MainApplication, or this cast throws on the main thread.
        val reactNativeHost = (context as MainApplication).reactNativeHost
        val reactInstanceManager = reactNativeHost.reactInstanceManager
        reactInstanceManager.recreateReactContextInBackground()
      }
    }
  }

  companion object {
    private const val MAX_RELOAD_TIMES = 3
    private const val MAX_RELOAD_PERIOD_MS = 3000
  }
}
