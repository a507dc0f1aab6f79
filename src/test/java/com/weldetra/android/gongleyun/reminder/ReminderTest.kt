/*
 * Robolectric tests of the reminder flow. A JSON list passed to ReminderModule.scheduleReminders
 * is expected to be saved in ReminderPref under its list name and to set one RTC_WAKEUP alarm for
 * each future reminder. A fired alarm is expected to post a notification and log a PI_REMINDER
 * event, and tapping the notification opens MainActivity. The saved lists are expected to come
 * back both on a boot broadcast and when the pending JobScheduler job runs. The helpers build
 * reminder JSON relative to today and find alarms by their PendingIntent request code.
 */
package com.weldetra.android.gongleyun.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.Color
import com.amplitude.api.recorded
import com.facebook.react.bridge.ReadableArray
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.R
import com.weldetra.android.gongleyun.host.ShadowArguments.fromJson
import com.weldetra.android.gongleyun.module.ReminderModule
import com.weldetra.android.gongleyun.pref.ReminderPref
import com.weldetra.android.gongleyun.react
import com.weldetra.android.gongleyun.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReminderTest {
  /**
   * Both are getters, so every use reads the current application and its alarm list afresh rather
   * than a snapshot.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

  /** A reminder's JSON as JS sends it, `days` from today at 09:00. */
  private fun reminder(code: Int, days: Int, imgId: String = "opk"): String {
    // Calendar months count from 0, so the JSON month gets +1; for example, a day in March gives
    // [year, 3, day].
    val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
    return """{"requestCode": $code, "title": "Title $code", "body": "Body $code", "imgId": "$imgId",
      "fireDate": [${day.get(Calendar.YEAR)}, ${day.get(Calendar.MONTH) + 1}, ${day.get(Calendar.DAY_OF_MONTH)}],
      "fireTime": [9, 0]}"""
  }

  /**
   * single() fails the test if no alarm, or more than one, carries this request code.
   */
  private fun alarmAt(code: Int) = alarms.single { shadowOf(it.operation).requestCode == code }

  private fun nineOClock(days: Int) = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
  }.timeInMillis / 60000

  @Test
  fun scheduleFromJsSavesTheListAndSetsAnAlarmPerFutureReminder() {
    val react = startApp().react
    // An alarm already set with request code 5 and a far-future time; passing [5] as the last
    // argument below is expected to cancel it, since only codes 2 and 3 remain.
    val stale = PendingIntent.getBroadcast(app, 5, Intent(app, ReminderReceiver::class.java), 0)
    app.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC_WAKEUP, 1L shl 42, stale)
    // Reminder 1 is dated yesterday and so gets no alarm; reminder 3 carries a different imgId,
    // which is checked through the intent extras.
    val json = "[${reminder(1, -1)}, ${reminder(2, 1)}, ${reminder(3, 2, "bell")}]"

    react.getNativeModule(ReminderModule::class.java).scheduleReminders(
        fromJson(json) as ReadableArray, "LnCycleReminder", "user-1", fromJson("[5]") as ReadableArray)

    // Sorted because the order of scheduled alarms is not part of what is checked.
    assertEquals(listOf(2, 3), alarms.map { shadowOf(it.operation).requestCode }.sorted())
    assertEquals(AlarmManager.RTC_WAKEUP, alarmAt(2).type)
    assertEquals(nineOClock(1), alarmAt(2).triggerAtTime / 60000)
    val info = shadowOf(alarmAt(3).operation).savedIntent.getBundleExtra(ReminderManager.REMINDER_KEY)!!
    assertEquals(listOf("Title 3", "Body 3", "bell", 3),
        listOf(info.getString("title"), info.getString("body"), info.getString("imgId"), info.getInt("requestCode")))
    // The saved list keeps all three reminders, the past one included, even though only two alarms
    // were set.
    assertEquals(3, org.json.JSONArray(ReminderPref(app).getReminder("LnCycleReminder")).length())
  }

  @Test
  fun aFiredAlarmShowsTheReminderAndTappingItOpensMainActivity() {
    val react = startApp().react
    react.getNativeModule(ReminderModule::class.java).scheduleReminders(
        fromJson("[${reminder(41, 1)}, ${reminder(42, 1, "unknown")}]") as ReadableArray,
        "LnRoutineReminder", "user-1", fromJson("[]") as ReadableArray)
    // Sending the PendingIntent delivers the broadcast; idling the main looper runs the work it
    // posts before the assertions.
    alarmAt(41).operation.send()
    ShadowLooper.idleMainLooper()

    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
    assertEquals("Title 41", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Body 41", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
    // The large icon for imgId "opk" is checked by sampling the colour of one pixel.
    assertEquals(Color.rgb(139, 195, 74), notification.getLargeIcon().bitmap.getPixel(24, 24))
    // ntf_type in the analytics event carries the reminder's request code.
    assertEquals(41, recorded("PI_REMINDER").last().getJSONObject("event_properties").getInt("ntf_type"))

    notification.contentIntent.send()
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    assertEquals(41, opened.getIntExtra("reminder_ntf_type", 0))
    val newClearedTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Only the two task flags are masked out, so other flags on the intent do not fail the check.
    assertEquals(newClearedTask, opened.flags and newClearedTask)

    // With notifications disabled, reminder 42 is still posted with the fallback icon for its
    // unknown imgId, but no new PI_REMINDER event is logged, so the last one still says 41.
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    alarmAt(42).operation.send()
    ShadowLooper.idleMainLooper()
    val fallback = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
    assertEquals(Color.rgb(233, 30, 99), fallback.getLargeIcon().bitmap.getPixel(24, 24))
    assertEquals(41, recorded("PI_REMINDER").last().getJSONObject("event_properties").getInt("ntf_type"))
  }

  @Test
  fun savedRemindersComeBackAfterABootAndOnThePeriodicJob() {
    startApp()
    // 51 lies in the past and gets no alarm, while 52 is tomorrow.
    ReminderPref(app).setReminder("LnCycleReminder", "[${reminder(51, -3)}, ${reminder(52, 1)}]")
    // Entry 54 has only a requestCode, and 55 after it gets no alarm, so the test expects a broken
    // entry to end that list's rescheduling without affecting the other lists.
    ReminderPref(app).setReminder("LnLogReminder", """[${reminder(53, 1)}, {"requestCode": 54}, ${reminder(55, 1)}]""")

    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    ShadowLooper.idleMainLooper()
    assertEquals(listOf(52, 53), alarms.map { shadowOf(it.operation).requestCode }.sorted())

    ReminderPref(app).setReminder("LnRoutineReminder", "[${reminder(56, 2)}]")
    // The job's service class is read from the pending JobInfo, so the test does not name it.
    val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
    val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
    // JobParameters has no public constructor, so Robolectric builds an instance without calling
    // one.
    service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
    // 56 was saved only after the boot, so its alarm shows that the job reloads the saved lists.
    assertEquals(listOf(52, 53, 56), alarms.map { shadowOf(it.operation).requestCode }.sorted())
  }
}
