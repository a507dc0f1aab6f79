/*
 * Turns alarm broadcasts from ReminderManager into notifications and re-arms reminders after a
 * reboot. A boot broadcast triggers recoverReminders. Any other intent must carry the REMINDER_KEY
 * bundle, whose fields feed showReminders. The notification opens MainActivity in a fresh task
 * with the requestCode as reminder_ntf_type, and it is logged to Amplitude when notifications are
 * enabled.
 */
package com.weldetra.android.gongleyun.reminder

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.TaskStackBuilder
import com.amplitude.api.Amplitude
import com.weldetra.android.gongleyun.MainActivity
import com.weldetra.android.gongleyun.R
import org.json.JSONObject
import timber.log.Timber

class ReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      Timber.d("reminder reboot recover")
      ReminderManager.getInstance(context).recoverReminders()
    } else {
      Timber.d("reminder %s", intent.getBundleExtra(ReminderManager.REMINDER_KEY).get("title"))
      val reminderInfo = intent.getBundleExtra(ReminderManager.REMINDER_KEY)
      val title = reminderInfo.getString("title")
      val body = reminderInfo.getString("body")
      val requestCode = reminderInfo.getInt("requestCode")
      val largeIconName = reminderInfo.getString("imgId")
      showReminders(context, title, body, requestCode, largeIconName)
    }
  }

  private fun showReminders(context: Context, title: String, body: String, requestCode: Int, imgId: String) {
    val notiMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notiBuilder = NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_notification)
        .setLargeIcon(BitmapFactory.decodeResource(context.resources, getLargeIconId(imgId)))
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentText(body)
        .setDefaults(Notification.DEFAULT_ALL)
        .setPriority(Notification.PRIORITY_HIGH)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))

    val home = Intent(context, MainActivity::class.java)
    // NEW_TASK together with CLEAR_TASK drops any existing task of the app before MainActivity
    // starts.
    home.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    home.putExtra("reminder_ntf_type", requestCode)
    val stackBuilder = TaskStackBuilder.create(context)
    stackBuilder.addNextIntent(home)
    // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent, so its
    // reminder_ntf_type extra holds the requestCode of the reminder shown most recently.
    val pi = stackBuilder.getPendingIntent(0,
        PendingIntent.FLAG_UPDATE_CURRENT)
    notiBuilder.setContentIntent(pi)
    // The requestCode is also the notification id, so a later reminder with the same code replaces
    // the one already on screen.
    notiMgr.notify(requestCode, notiBuilder.build())

    // The event is sent only when the user has not disabled the app's notifications.
    val isNotifyEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    if (isNotifyEnabled) {
      val eventProps = JSONObject()
      eventProps.put("ntf_type", requestCode)
      Amplitude.getInstance().logEvent("PI_REMINDER", eventProps)
    }
  }

  /**
   * Maps the imgId names carried by reminders to drawables; any name not listed falls back to the
   * launcher icon.
   */
  private fun getLargeIconId(imgId: String): Int {
    return when (imgId) {
      "couple" -> R.drawable.ic_ln_couple_black
      "record" -> R.drawable.ic_ln_record_black
      "calendar" -> R.drawable.ic_ln_calendar_black
      "opk" -> R.drawable.ic_ln_reminder_opk_black
      "pen" -> R.drawable.ic_ln_reminder_pen_black
      "bell" -> R.drawable.ic_ln_icon_bell_black
      "plus" -> R.drawable.ic_ln_reminder_plus_black
      "belly" -> R.drawable.ic_ln_belly_black
      "sperm" -> R.drawable.ic_ln_sperm_black
      "20_weeks_pregnant.png" -> R.drawable.ic_ln_20_weeks_pregnant
      "belly_hands" -> R.drawable.ic_ln_belly_hands_black
      "calendar_icon" -> R.drawable.ic_ln_calendar_icon_black
      else -> R.mipmap.ic_launcher
    }
  }
}
