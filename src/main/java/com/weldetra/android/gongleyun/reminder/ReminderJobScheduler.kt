/*
 * Registers a persisted periodic job that runs ReminderJobService every 120 minutes (7,200,000
 * ms), so stored reminders are re-armed even after a reboot.
 */
package com.weldetra.android.gongleyun.reminder

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import timber.log.Timber
import java.util.concurrent.TimeUnit

class ReminderJobScheduler(context: Context) {
  private val scheduler: JobScheduler =
      context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
  private val componentName: ComponentName = ComponentName(context, ReminderJobService::class.java)

  private fun buildJobInfo(jobId: Int): JobInfo {
    val builder = JobInfo.Builder(jobId, componentName)
    builder.setPersisted(true)
        .setPeriodic(TimeUnit.MINUTES.toMillis(120))
    return builder.build()
  }

  fun schedule(jobId: Int) {
    Timber.d("JobScheduler scheduled %s", jobId)
    // Scheduling again with the same jobId replaces the earlier job rather than adding a second
    // one.
    scheduler.schedule(buildJobInfo(jobId))
  }

}
