package com.amplitude.api

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** What Amplitude stored (events, then identifys), once its log thread has run what it was handed. */
fun recorded(): List<JSONObject> {
  val client = Amplitude.getInstance()
  shadowOf(client.logThread.looper).idle()
  return client.dbHelper.getEvents(-1, -1) + client.dbHelper.getIdentifys(-1, -1)
}

fun recorded(eventType: String) = recorded().filter { it.getString("event_type") == eventType }
