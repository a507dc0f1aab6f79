/*
 * Gives the device model from Build.MODEL, read on each access.
 */
package com.weldetra.android.gongleyun.opkreader

import android.os.Build

object DeviceUtils {

    val deviceModel: String
        get() = Build.MODEL
}
