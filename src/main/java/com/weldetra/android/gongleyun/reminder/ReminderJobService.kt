/*
 * Re-arms the stored reminders each time the periodic job fires; the work finishes inside
 * onStartJob, hence false there, and a stopped job is not retried.
 */
package com.weldetra.android.gongleyun.reminder

import android.app.job.JobParameters
import android.app.job.JobService
import timber.log.Timber

class ReminderJobService : JobService() {
  override fun onStopJob(params: JobParameters): Boolean {
    return false
  }

  override fun onStartJob(params: JobParameters): Boolean {
    Timber.d("JobScheduler running...")
    ReminderManager.getInstance(applicationContext).recoverReminders()
    return false
  }


}
