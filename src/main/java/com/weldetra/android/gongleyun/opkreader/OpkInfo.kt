/*
 * Pairs a bitmap with a rectangle named area.
 */
package com.weldetra.android.gongleyun.opkreader

import android.graphics.Bitmap
import android.graphics.Rect

data class OpkInfo(val bitmap: Bitmap, val area: Rect)
