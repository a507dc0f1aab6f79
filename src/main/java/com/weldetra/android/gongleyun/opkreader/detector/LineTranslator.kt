/*
 * Measures two narrow dark bands in one grayscale image whose bytes are stored row by row, w
 * pixels wide. It reads the central half of the middle row and splits it into a left half and a
 * right half. In each half, stepScore rates every pixel as a brightness step, findEdge keeps the
 * local peaks, and findLines pairs a falling peak with a rising peak. lineValue then measures the
 * contrast around each pair. The result holds the band edges in full-row x coordinates, the
 * left-to-right contrast ratio, and that ratio snapped to a level by LineDetector.
 */
package com.weldetra.android.gongleyun.opkreader.detector

import com.weldetra.android.gongleyun.opkreader.math.MathUtils

private const val LINE_PAD = 5
private const val LINE_MIN = 5
private const val LINE_MAX = 15
class LineTranslator {
    companion object {
        fun searchPossibleLines(pxs: ByteArray, w: Int): Map<String, Float> {
            // Row count (size / w) halved gives the middle row, e.g. a 100x40 image uses row 20.
            val y = pxs.size / w / 2
            // The range is inclusive and bytes are masked with 0xFF to read 0..255, so w=100
            // yields pixels 25..75, 51 values.
            val middleRow =
                    pxs.slice(y * w + w / 4..y * w + w * 3 / 4).map { it.toInt().and(0xFF).toFloat() }
            val mrw = middleRow.size
            // With 51 values the left half gets indices 0..24 and the right half 25..50.
            val leftPxs: FloatArray = (0 until mrw / 2).map { middleRow[it] }.toFloatArray()
            val rightPxs = (mrw / 2 until mrw).map { middleRow[it] }.toFloatArray()
            val cLine: IntArray = findLines(rightPxs)
            val tLine: IntArray = findLines(leftPxs)
            // The ratio stays 0 unless a band was found in both halves.
            val readValue: Float = if (cLine[0] <= 0 || tLine[0] <= 0) {
                0f
            } else {
                val cLineVal = lineValue(rightPxs, cLine[0], cLine[1])
                val tLineVal = lineValue(leftPxs, tLine[0], tLine[1])
                // A non-positive right-half contrast is replaced by 1 so the division cannot go by
                // zero.
                tLineVal / (if (cLineVal <= 0) 1f else cLineVal)
            }
            val readLevel = LineDetector.snapValue(readValue)
            // Indices are shifted back by the slice offset w/4, plus mrw/2 for the right half;
            // e.g. cLine[0]=10 with w=100 gives 10+25+25=60. A missing band reports -1.
            return mapOf(
                    "cLineL" to if (cLine[0] > 0) (cLine[0] + w / 4 + mrw / 2).toFloat() else -1f,
                    "cLineR" to if (cLine[0] > 0) (cLine[1] + w / 4 + mrw / 2).toFloat() else -1f,
                    "tLineL" to if (tLine[0] > 0) (tLine[0] + w / 4).toFloat() else -1f,
                    "tLineR" to if (tLine[0] > 0) (tLine[1] + w / 4).toFloat() else -1f,
                    "value" to readValue,
                    "level" to readLevel.toFloat(),
            )
        }

        /**
         * Each index gets dir*(mean of the w pixels before it minus mean of the w after it) minus
         * both windows' std, rounded; a flat 200 run followed by a flat 100 run scores 100 with
         * dir=1. The w border indices on each end stay 0.
         */
        private fun stepScore(a: FloatArray, w: Int, dir: Int): IntArray {
            val result = IntArray(a.size)
            for (i in 0 until w) {
                result[i] = 0
                result[a.size - i - 1] = 0
            }
            // Both windows exclude pixel i itself.
            for (i in w until (a.size - w)) {
                var r = 0f
                val leftScanned = (i - w until i).map { a[it] }.toFloatArray()
                val rightScanned = (i + 1 until i + 1 + w).map { a[it] }.toFloatArray()
                r -= MathUtils.std(leftScanned)
                r -= MathUtils.std(rightScanned)
                r += dir * (leftScanned.average() - rightScanned.average()).toFloat()
                result[i] = Math.rint(r.toDouble()).toInt()
            }
            return result
        }

        /**
         * Keeps indices with a positive score that no neighbor within w exceeds; with w=2, more
         * than 2 equal neighbors, as in the middle of a long plateau, rejects the index.
         */
        private fun findEdge(a: IntArray, w: Int): IntArray {
            val idxResult = ArrayList<Int>()
            for (i in w until (a.size - w)) {
                var r = a[i]
                var equalCount = 0
                for (j in (i - w) until (i + 1 + w)) {
                    if (j == i) continue
                    if (a[j] > a[i]) {
                        r = 0
                        break
                    }
                    if (a[j] == a[i]) {
                        equalCount++
                    }
                    if (equalCount > w) {
                        r = 0
                        break
                    }
                }
                if (r > 0) {
                    idxResult.add(i)
                }
            }
            return idxResult.toIntArray()
        }

        // A line is a falling step followed by a rising step a few pixels later.
        private fun findLines(a: FloatArray): IntArray {
            // Steps are scored over 7-pixel windows and peaks are checked 2 pixels each way.
            var stepVals: IntArray = stepScore(a, 7, 1)
            val leftStepCandidates: IntArray = findEdge(stepVals, 2)
            stepVals = stepScore(a, 7, -1)
            val rightStepCandidates: IntArray = findEdge(stepVals, 2)
            // Left candidates ascend, so the first left peak with any rising peak 5..15 pixels
            // later wins; otherwise [-1,-1] is returned.
            for (l in leftStepCandidates) {
                for (r in rightStepCandidates) {
                    val i = r - l
                    if (LINE_MIN <= i && LINE_MAX >= i) {
                        return intArrayOf(l, r)
                    }
                }
            }
            return intArrayOf(-1, -1)
        }

        private fun lineValue(a: FloatArray, lineL: Int, lineR: Int): Float {
            // The window widens by LINE_PAD on both sides and is clamped to the array; r is
            // exclusive, so a.size is a valid bound.
            val l = if (lineL - LINE_PAD < 0) 0 else lineL - LINE_PAD
            val r =
                    if (lineR + LINE_PAD >= a.size) {
                        a.size
                    } else {
                        lineR + LINE_PAD
                    }
            val lineArea: FloatArray = (l until r).map { a[it] }.toFloatArray()
            val mean = lineArea.average()
            // Splitting at the mean separates background from band, e.g. [200,200,100,100,200] has
            // mean 160, giving 200 - 100 = 100.
            val bgVal = lineArea.filter { it >= mean }.average()
            val lineVal = lineArea.filter { it < mean }.average()

            return (bgVal - lineVal).toFloat()
        }
    }
}
