/*
 * Writes each event to the debug log, then sends it to Amplitude, with any parameter map copied
 * into a new JSONObject; a null map is passed on as null.
 */
package com.weldetra.android.gongleyun.logging

import com.amplitude.api.Amplitude
import org.json.JSONObject
import timber.log.Timber

object Blaster {

  fun logEvent(eventName: String, params: Map<String, Any?>? = null) {
    Timber.d("eventName: %s, params %s", eventName, params)
    Amplitude.getInstance()
        .logEvent(eventName, params?.let { JSONObject().apply {
          it.forEach { (t, u) -> put(t, u) }
        } })
  }

}
