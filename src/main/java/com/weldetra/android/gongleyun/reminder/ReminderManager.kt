/*
 * Arms exact wake-up alarms that deliver reminder data to ReminderReceiver. setReminders takes
 * React Native arrays and first cancels the given request codes. It then builds one broadcast
 * PendingIntent per entry, keyed by its requestCode. recoverReminders rebuilds those arrays from
 * the JSON that ReminderPref holds for three fixed categories and feeds them back through
 * setReminders. One shared Calendar is reused for every computed fire time.
 */
package com.weldetra.android.gongleyun.reminder

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.weldetra.android.gongleyun.pref.ReminderPref
import org.json.JSONArray
import org.json.JSONException
import timber.log.Timber
import java.util.Calendar

class ReminderManager(private val context: Context) {
  private val alarmManager: AlarmManager
  private val calendar: Calendar
  private val reminderPref: ReminderPref

  init {
    alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    calendar = Calendar.getInstance()
    reminderPref = ReminderPref(context)
  }

  companion object {

    /**
     * Holds the context from the first getInstance call; later calls return that instance and
     * ignore their argument.
     */
    @SuppressLint("StaticFieldLeak")
    private var instance: ReminderManager? = null

    /**
     * Intent extra key for the Bundle that ReminderReceiver reads.
     */
    val REMINDER_KEY = "reminder_info"

    fun getInstance(context: Context): ReminderManager {
      if (instance == null) {
        instance = ReminderManager(context)
      }

      return instance!!
    }
  }

  fun setReminders(reminders: ReadableArray, requestCodes: ReadableArray) {
    cancelReminders(requestCodes)
    val size = reminders.size()
    for (i in 0 until size) {
      val intent = Intent(context, ReminderReceiver::class.java)
      val reminderInfo = Bundle()
      // Each entry needs requestCode, title, body, imgId, a three-number fireDate (year, month
      // counted from 1, day) and a two-number fireTime (hour, minute).
      val reminderMap = reminders.getMap(i)
      val reqCode = reminderMap.getInt("requestCode")
      val title = reminderMap.getString("title")
      val fireDate = reminderMap.getArray("fireDate")
      val body = reminderMap.getString("body")
      val fireTime = reminderMap.getArray("fireTime")
      val imgId = reminderMap.getString("imgId")

      reminderInfo.putString("imgId", imgId)
      reminderInfo.putString("title", title)
      reminderInfo.putString("body", body)
      reminderInfo.putInt("requestCode", reqCode)
      intent.putExtra(REMINDER_KEY, reminderInfo)

      // Calendar months start at 0, so fireDate month 3 becomes index 2; seconds and milliseconds
      // are not set and keep whatever the shared Calendar last held.
      calendar.set(fireDate.getInt(0), fireDate.getInt(1) - 1,
          fireDate.getInt(2), fireTime.getInt(0), fireTime.getInt(1))

      // An entry whose time has already passed is skipped; the entries after it are still
      // scheduled.
      if (calendar.timeInMillis <= System.currentTimeMillis()) {
        continue
      }
      // PendingIntents match on target and request code, not extras, so reusing a requestCode
      // updates the extras and setExact replaces the alarm already armed for it.
      val pi = PendingIntent.getBroadcast(context, reqCode, intent,
          PendingIntent.FLAG_UPDATE_CURRENT)
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pi)
      Timber.d("reminder setup: %s" , reqCode)
    }
  }

  private fun cancelReminders(requestCodes: ReadableArray) {
    for (i in 0 until requestCodes.size()) {
      cancelReminder(requestCodes.getInt(i))
    }
  }

  fun recoverReminders() {
    val categories = arrayOf("LnCycleReminder", "LnRoutineReminder", "LnLogReminder")

    for (category in categories) {

      val reminderJsonString = reminderPref.getReminder(category)
      Timber.d("reminder----------%s:%s", category, reminderJsonString)
      val reminders = Arguments.createArray()
      // Left empty, so nothing is cancelled here; entries with the same requestCode are replaced
      // when they are armed again.
      val requestCodes = Arguments.createArray()
      // A category that was never stored comes back as an empty string and yields no reminders.
      if (reminderJsonString != "") {
        try {
          val jsonArray = JSONArray(reminderJsonString)
          for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val reminder = Arguments.createMap()
            reminder.putInt("requestCode", jsonObject.getInt("requestCode"))
            reminder.putString("title", jsonObject.getString("title"))
            reminder.putString("imgId", jsonObject.getString("imgId"))
            val fireDateJsonArray = jsonObject.getJSONArray("fireDate")
            val fireDate = Arguments.createArray()
            fireDate.pushInt(fireDateJsonArray.getInt(0))
            fireDate.pushInt(fireDateJsonArray.getInt(1))
            fireDate.pushInt(fireDateJsonArray.getInt(2))
            reminder.putArray("fireDate", fireDate)
            reminder.putString("body", jsonObject.getString("body"))
            val fireTimeJsonArray = jsonObject.getJSONArray("fireTime")
            val fireTime = Arguments.createArray()
            fireTime.pushInt(fireTimeJsonArray.getInt(0))
            fireTime.pushInt(fireTimeJsonArray.getInt(1))
            reminder.putArray("fireTime", fireTime)
            reminders.pushMap(reminder)
          }

        } catch (e: JSONException) {
          // A parse error drops the rest of the category but keeps the entries converted before
          // it, and setReminders still runs on them.
          Timber.e("Reminder Json error",e)
        }

      }
      setReminders(reminders, requestCodes)
    }
  }

  private fun cancelReminder(requestCode: Int) {
    // The intent carries no extras, yet it still matches the armed PendingIntent with the same
    // request code, so that alarm is cancelled.
    val intent = Intent(context, ReminderReceiver::class.java)
    val pi = PendingIntent.getBroadcast(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT)
    alarmManager.cancel(pi)
  }
}
