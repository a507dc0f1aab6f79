/*
 * Reduces an image, stored row by row with width w, to per-column statistics. Each column's median
 * offset from the global median and its std are both divided by the median column std, and stdVar
 * compares the average column std with the whole image's std.
 */
package com.weldetra.android.gongleyun.opkreader.detector

import com.weldetra.android.gongleyun.opkreader.math.MathUtils

class Scannable(pxs: FloatArray, private val w: Int) {
    var stdVar: Float
        private set
    var diff = floatArrayOf()
        private set
    private var std = floatArrayOf()
    private var stdMedian: Float = 0f

    init {
        val stdX = MathUtils.stdX(pxs, w)
        stdMedian = MathUtils.median(stdX)
        val medianX = MathUtils.medianX(pxs, w)
        val globalMedian = MathUtils.median(pxs)

        diff = FloatArray(w)
        std = FloatArray(w)
        for (i in 0 until w) {
            // When the median column std is below 1e-6, a fixed 5 is used as the divisor instead.
            diff[i] =
                    (medianX[i] - globalMedian) / (if (stdMedian < 1e-6) 5f else stdMedian)
            std[i] =
                    stdX[i] / (if (stdMedian < 1e-6) 5f else stdMedian)
        }

        stdVar = (stdX.average() / MathUtils.std(pxs)).toFloat()
    }

    /**
     * end is exclusive; an empty range averages to NaN.
     */
    fun rangedStdMean(start: Int, end: Int): Float {
        return MathUtils.rangedMean(std, start, end)
    }
}
