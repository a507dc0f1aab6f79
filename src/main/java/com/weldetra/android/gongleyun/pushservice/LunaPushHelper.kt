/*
 * Starts Xiaomi push registration, skipping devices whose manufacturer string contains HUAWEI and
 * every process other than the main one.
 */
package com.weldetra.android.gongleyun.pushservice

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import com.xiaomi.mipush.sdk.MiPushClient
import timber.log.Timber

object LunaPushHelper {
  /**
   * 初始化推送服务
   */
  @JvmStatic
  fun initPushService(context: Context) {
    if(!isHuaWei() && shouldInit(context)) {
      Timber.d("register push")
      MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")
    }
  }

  /**
   * 判断xmPush服务进程当前进程是否是主进程
   * 主进程需要初始化xmPush服务
   */
  private fun shouldInit(context: Context): Boolean {
    val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processInfos = am.runningAppProcesses
    val mainProcessName = context.packageName
    val myPid = Process.myPid()
    for (info in processInfos) {
      // The main process is the one named exactly after the package, so a secondary process such
      // as name:remote fails this match.
      if (info.pid == myPid && mainProcessName == info.processName) {
        return true
      }
    }
    return false
  }

  @JvmStatic
  fun isHuaWei(): Boolean {
    val rom = Build.MANUFACTURER
    Timber.d("ROM : %s", rom)
    // The match is case-sensitive, so a manufacturer reported as Huawei returns false.
    return !rom.isNullOrEmpty() && rom.contains("HUAWEI")
  }

}
