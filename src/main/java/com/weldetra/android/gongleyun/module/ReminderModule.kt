/*
 * Receives reminder schedules from JavaScript, stores the array's string form in ReminderPref
 * under the given category, and then passes the reminders with their request codes to
 * ReminderManager.
 */
package com.weldetra.android.gongleyun.module

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.weldetra.android.gongleyun.pref.ReminderPref
import com.weldetra.android.gongleyun.reminder.ReminderManager
import timber.log.Timber

class ReminderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val reminderPref: ReminderPref = ReminderPref(reactContext)
    override fun getName(): String {
        return "Reminder"
    }

    @ReactMethod
    fun scheduleReminders(reminders: ReadableArray, category: String, userId: String,
                          requestCodes: ReadableArray) {
        Timber.d("reminder %s", reminders.toString())
        // The reminders are saved before they are scheduled, so the stored text matches what
        // ReminderManager is given.
        reminderPref.setReminder(category, reminders.toString())
        // Both bridged arrays are handed over unchanged to the instance obtained with the React
        // context.
        ReminderManager.getInstance(reactContext).setReminders(reminders, requestCodes)
    }

}
