/*
 * Carries a detection's bitmap, value and level, and whether isAuto applies.
 */
package com.weldetra.android.gongleyun.opkreader

import android.graphics.Bitmap

data class DetectResult(val bitmap: Bitmap, val value: Float, val level: Int, val isAuto: Boolean)
