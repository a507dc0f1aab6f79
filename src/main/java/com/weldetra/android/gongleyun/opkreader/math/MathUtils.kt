/*
 * Provides statistics over flat arrays. Functions ending in X read the array as rows of width w
 * and compute one value per column, using h = a.size / w rows, so a trailing partial row is
 * ignored. std is the population form, dividing by n.
 */
package com.weldetra.android.gongleyun.opkreader.math

import kotlin.math.pow

class MathUtils {
    companion object {
        fun meanX(a: FloatArray, w: Int): FloatArray {
            val h = a.size / w
            val result = FloatArray(w)
            for (i in 0 until w) {
                result[i] = (0 until h).map { a[it * w + i] }.average().toFloat()
            }
            return result
        }

        fun rangedMean(a: FloatArray, start: Int, end: Int): Float {
            return (start until end).map { a[it] }.average().toFloat()
        }

        /**
         * Even sizes average the two middle values, e.g. [1,3,2,4] sorts to 1,2,3,4 and gives 2.5;
         * an empty array indexes -1 and throws.
         */
        fun median(a: FloatArray): Float {
            return if (a.size % 2 == 1) {
                a.sorted()[a.size / 2]
            } else {
                (a.sorted()[a.size / 2 - 1] + a.sorted()[a.size / 2]) / 2
            }
        }

        fun medianX(a: FloatArray, w: Int): FloatArray {
            val h = a.size / w
            val result = FloatArray(w)
            for (i in 0 until w) {
                val col = (0 until h).map { a[it * w + i] }
                result[i] = median(col.toFloatArray())
            }
            return result
        }

        fun std(a: FloatArray): Float {
            val mean = a.average()
            return Math.sqrt(a.map { (it - mean).pow(2) }.average()).toFloat()
        }

        fun stdX(a: FloatArray, w: Int): FloatArray {
            val h = a.size / w
            val result = FloatArray(w)
            for (i in 0 until w) {
                val column = (0 until h).map { a[it * w + i] }
                result[i] = std(column.toFloatArray())
            }
            return result
        }

        /**
         * For even w the window takes one extra element on the left, e.g. w=4 averages i-2..i+1.
         * Indices without a full window become NaN.
         */
        fun centerWindowRollingMean(a: FloatArray, w: Int): FloatArray {
            val lExt = w / 2
            val rExt = if (w % 2 == 1) w / 2 else w / 2 - 1
            return a.indices.map { i ->
                when {
                    i - lExt < 0 || i + rExt >= a.size -> Float.NaN
                    else -> rangedMean(a, i - lExt, i + rExt + 1)
                }
            }.toFloatArray()
        }
    }
}
