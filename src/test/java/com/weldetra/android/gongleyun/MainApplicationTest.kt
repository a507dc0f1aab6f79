/*
 * Starts the app through startApp and checks what onCreate and the React host leave behind:
 * exactly one pending ReminderJobService job, persisted and repeating every 120 minutes, plus the
 * six module names GongleyunPackage registers. single() fails if zero jobs or several are pending.
 */
package com.weldetra.android.gongleyun

import android.app.job.JobScheduler
import com.weldetra.android.gongleyun.reminder.ReminderJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startSchedulesTheReminderJobAndHandsReactNativeTheModules() {
    val app = startApp().app

    val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
    assertEquals(ReminderJobService::class.java.name, job.service.className)
    assertTrue(job.isPersisted)
    assertEquals(TimeUnit.MINUTES.toMillis(120), job.intervalMillis)

    val context = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    assertEquals(setOf("Logger", "OpkReaderMgr", "NtfAndroid", "Reminder", "SimpleWorker", "RNDispatch"),
        context.catalystInstance.nativeModules.map { it.name }.toSet())
  }
}
