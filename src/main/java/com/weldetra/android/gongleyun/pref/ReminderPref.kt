/*
 * Keeps one JSON string of reminders per category in private SharedPreferences;
 * ReminderManager.recoverReminders reads it back, and a category never set yields an empty string.
 */
package com.weldetra.android.gongleyun.pref

import android.content.Context
import android.content.SharedPreferences

/**
 * 暂存给RN创建的 local notifications
 */
class ReminderPref(private val context: Context) {

  private val sharePref: SharedPreferences =
      context.getSharedPreferences("LnReminderPref", Context.MODE_PRIVATE)

  fun setReminder(category: String, reminderJsonString: String) {
    val editor = sharePref.edit()
    editor.putString(category, reminderJsonString)
    editor.apply()
  }

  fun getReminder(category: String): String {
    return sharePref.getString(category, "")!!
  }

}
