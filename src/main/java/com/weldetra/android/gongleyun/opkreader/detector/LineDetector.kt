/*
 * Locates two dark stripes in an 8-bit grayscale image stored one byte per pixel, row-major, and
 * rates the second stripe's darkness against the first. cLineLR finds the columns of a stripe in
 * the middle band of the image, and its start and end fit lineTB's l and r, which finds that
 * stripe's rows. tLineLR then searches a window to the left of the first stripe's Rect, and
 * readValue compares the two stripes to the background; snapValue turns that ratio into a level
 * from 0 to 9. Every locator returns a map whose "rc" is 0 on success, with other codes for each
 * way it gave up.
 */
package com.weldetra.android.gongleyun.opkreader.detector

import android.graphics.Rect
import android.util.Log
import com.weldetra.android.gongleyun.opkreader.math.MathUtils
import kotlin.math.max
import kotlin.math.min

class LineDetector {

    companion object {

        /**
         * Smooths s with a centred rolling mean of `smooth` samples, then collects each maximal
         * run of values above 1e-6 as a half-open range [start, end). A run is kept only if its
         * width passes the bounds check and its mean over the smoothed values is above confLv.
         */
        fun findPosRegion(s: FloatArray, minW: Int, maxW: Int, confLv: Float, smooth: Int): ArrayList<Map<String, Float>> {

            val smoothed: FloatArray = MathUtils.centerWindowRollingMean(s, smooth)

            val res = arrayListOf<Map<String, Float>>()
            // Start of the current positive run, or -1 while scanning zeros.
            var i = -1
            for (j in 0 until smoothed.size) {
                if (smoothed[j] <= 0.000001 && i >= 0) {
                    val w = j - i
                    // Both bounds are exclusive: with minW 8 and maxW 18, only widths 9 to 17
                    // pass.
                    if (w >= minW + 1 && w <= maxW - 1) {
                        val area = MathUtils.rangedMean(smoothed, i, j)
                        if (area > confLv) {
                            res.add(mapOf("start" to i.toFloat(), "end" to j.toFloat(), "width" to w.toFloat(), "area" to area))
                        }
                    }
                    i = -1
                } else if (smoothed[j] > 0.000001 && i < 0) {
                    i = j
                }
            }
            // A run still open at the end of the array is closed at smoothed.size, so a stripe
            // touching the last index is still considered.
            if (i >= 0) {
                val j = smoothed.size
                val w = j - i
                if (w >= minW + 1 && w <= maxW - 1) {
                    val area = MathUtils.rangedMean(smoothed, i, j)
                    if (area > confLv) {
                        res.add(mapOf("start" to i.toFloat(), "end" to j.toFloat(), "width" to w.toFloat(), "area" to area))
                    }
                }
            }

            return res
        }

        /**
         * Looks for exactly one dark stripe in the middle sixth of the image and returns its
         * column range. rc 1 means the band's stdVar is too high, rc 2 means more than one
         * candidate, and rc 3 means none.
         */
        fun cLineLR(pxs: ByteArray, w : Int, h: Int) : Map<String, Int> {
            // For h = 1200 the band runs over rows 500 to 699.
            val yStart = h * 5 / 12
            val yEnd = h * 7 / 12
            val m = FloatArray((yEnd - yStart) * w)
            for (y in yStart until yEnd) {
                for (x in 0 until w) {
                    // The mask reads the byte as unsigned 0 to 255 instead of Kotlin's signed -128
                    // to 127.
                    m[(y - yStart) * w + x] = (pxs[y * w + x].toInt() and 0xff).toFloat()
                }
            }

            val scnb = Scannable(m, w)

            if (scnb.stdVar > 0.4) {
                return mapOf("rc" to 1)
            }

            // Columns whose diff drops below -5 become 1, giving findPosRegion a 0/1 mask of
            // candidate edges.
            val snappedLine = scnb.diff.map {
                if (it < -5) {
                    1F
                } else {
                    0F
                }
            }.toFloatArray()

            val lines = findPosRegion(snappedLine, 8, 18, 0.6F, 5)

            val rl = arrayListOf<Map<String, Int>>()

            for (l in lines) {
                val start = l["start"]!!.toInt()
                 val end = l["end"]!!.toInt()


                // Only stripes starting between 45% and 80% of the width count. Start and end are
                // already full-image columns, because m spans the whole width.
                if (start >= w * 0.45 && start <= w * 0.8 && scnb.rangedStdMean(start, end) < 5) {
                    if (rl.size > 0) {
                        return mapOf("rc" to 2)
                    }
                    rl.add(mapOf("rc" to 0, "start" to start, "end" to end))
                }
            }
            if (rl.size == 0) {
                return mapOf("rc" to 3)
            }

            return rl[0]

        }

        /**
         * Finds the row range of the stripe spanning columns l to r by testing, for every row,
         * whether its statistics match the centre row. Returns rc 0 with start and end rows, or rc
         * 1.
         */
        fun lineTB(pxs: ByteArray, w : Int, h: Int, l: Int, r: Int) : Map<String, Int> {


            val clWidth = r - l
            // The window grows by the stripe's own width on each side: l = 600, r = 620, w = 1000
            // gives columns 580 to 640.
            val expL = max(l - clWidth , 0)
            val expR = min(r + clWidth, w)

            val trspsH = expR - expL
            val trspsW = h
            val trspsPxs = FloatArray(trspsH * trspsW)
            for (xi in 0 until trspsH) {
                for (yi in 0 until trspsW) {
                    // Stored transposed, one row of length h per column, so stdX and meanX with
                    // stride h give values indexed by row 0 to h-1.
                    trspsPxs[xi * trspsW + yi] = (pxs[yi * w + (expL + xi)].toInt() and 0xff).toFloat()
                }
            }

            val stds = MathUtils.stdX(trspsPxs, trspsW)
            val means = MathUtils.meanX(trspsPxs, trspsW)

            val center = trspsW / 2
            val meanCenter = means[center]
            val stdCenter = stds[center]

            // A row counts as stripe when its mean is less than 0.3 centre-std units above the
            // centre row's mean and its std is between 0.5 and 1.5 times the centre's.
            val isLine = (0 until trspsW).map {
                val diff = (means[it] - meanCenter) / stdCenter
                val normStd = stds[it] / stdCenter
                if (diff < 0.3 && normStd > 0.5 && normStd < 1.5) {
                    1F
                } else {
                    0F
                }
            }.toFloatArray()


            // Accepts runs from 21 rows up to h-1 rows long.
            val lines = findPosRegion(isLine, 20, trspsW, 0.6F, 3)
            // Only a run covering the centre row is returned, so the stripe must cross mid-height.
            val hit = lines.find {
                 center <= it["end"]!!  && center >= it["start"]!!
            }
            if (hit != null) {
                return mapOf("rc" to 0, "start" to hit["start"]!!.toInt(), "end" to hit["end"]!!.toInt())
            }
            return mapOf("rc" to 1)

        }


        /**
         * Searches for a single second stripe left of cLine and returns its columns in full-image
         * coordinates. rc 4 is an empty window; rc 2 and 3 mean several or no candidates, as in
         * cLineLR.
         */
        fun tLineLR(pxs: ByteArray, w : Int, h: Int, cLine: Rect) : Map<String, Int> {

            val cT = cLine.top
            val cH = cLine.height()

            // search area left of the control line, around its vertical center
            val searchL = max(cLine.centerX() - (cH * 1.7F) - (cH * 1.4F), 0F).toInt()
            // For centerX 700 and height 100, the window is 1.7 heights left of centre, 1.4
            // heights each way: columns 390 to 670.
            val searchR = min(cLine.centerX() - (cH * 1.7F) + (cH * 1.4F), w.toFloat()).toInt()
            // With top 400, rows 416 to 483, the middle two thirds of the stripe's height.
            val searchT = (cT + cH / 2F - (cH / 3F)).toInt()
            val searchB = (cT + cH / 2F + (cH / 3F)).toInt()

            val searchW = searchR - searchL
            val searchH = searchB - searchT
            if (searchW == 0 || searchH == 0) {
                return mapOf("rc" to 4)
            }

            val m = FloatArray(searchW * searchH)
            for (searchY in 0 until searchH) {
                for (searchX in 0 until searchW) {
                    m[searchY * searchW + searchX] = (pxs[(searchT + searchY) * w + (searchL + searchX)].toInt() and 0xff).toFloat()
                }
            }

            val scnb = Scannable(m, searchW)

            val snappedLine = scnb.diff.map {
                // A lower threshold than cLineLR's -5, allowing a fainter stripe.
                if (it < -1.5F) {
                    1F
                } else {
                    0F
                }
            }.toFloatArray()


            val lines = findPosRegion(snappedLine, 6, 25, 0.6F, 5)

            Log.i("tLineLR", "lines " + lines)
            val rl = arrayListOf<Map<String, Int>>()

            for (l in lines) {
                val start = l["start"]!!.toInt()
                val end = l["end"]!!.toInt()

                val rngStdMean = scnb.rangedStdMean(start, end)
                if (rngStdMean < 5) {
                    if (rl.size > 0) {
                        return mapOf("rc" to 2)
                    }
                    // Offsets within the window are shifted by searchL back into image columns.
                    rl.add(mapOf("rc" to 0, "start" to (searchL + start), "end" to (searchL + end)))
                } else {
                    Log.i("tLineLR", "rngStdMean " + "fail " + rngStdMean + " at " + start + "-" + end)
                }
            }
            if (rl.size == 0) {
                return mapOf("rc" to 3)
            }
            return rl[0]

        }

        /**
         * Returns (background median - test median) / (control median - ... ) as darkness relative
         * to the control stripe: background 200, control 100 and test 150 give 50 / 100 = 0.5. The
         * background is the union box from one test-width left of tLine to one control-width right
         * of cLine.
         */
        fun readValue(pxs: ByteArray, w: Int, h: Int, cLine: Rect, tLine: Rect) : Float {
            val shrk = 0.3F
            val expd = 1.0F
            val l = max(tLine.left - (tLine.width() * expd), 0F).toInt()
            val r = min((cLine.right + (cLine.width() * expd)).toInt(), w)
            val y0 = max(min(tLine.top, cLine.top), 0)
            val b = min(max(tLine.bottom, cLine.bottom), h)

            // Each focus box is the central 30% of its stripe: width 20, height 100, centre (400,
            // 450) gives x 397 to 403, y 435 to 465.
            val tFcs = Rect((tLine.centerX() - (tLine.width() * shrk / 2)).toInt(),
                    (tLine.centerY() - (tLine.height() * shrk / 2)).toInt(),
                    (tLine.centerX() + (tLine.width() * shrk / 2)).toInt(),
                    (tLine.centerY() + (tLine.height() * shrk / 2)).toInt())
            val cFcs = Rect((cLine.centerX() - (cLine.width() * shrk / 2)).toInt(),
                    (cLine.centerY() - (cLine.height() * shrk / 2)).toInt(),
                    (cLine.centerX() + (cLine.width() * shrk / 2)).toInt(),
                    (cLine.centerY() + (cLine.height() * shrk / 2)).toInt())

            val croppedW = r - l
            val croppedH = b - y0

            val croppedPxs = FloatArray(croppedW * croppedH)
            val tFcsPxs = FloatArray(tFcs.width() * tFcs.height())
            val cFcsPxs = FloatArray(cFcs.width() * cFcs.height())

            var idxCroppedPxs = 0
            var idxCLine = 0
            var idxTLine = 0
            // One pass fills all three arrays. Focus pixels are gathered only where they also lie
            // inside the cropped box.
            for (y in y0 until y0 + croppedH) {
                for (x in l until l + croppedW) {
                    val pv = (pxs[y * w + x].toInt() and 0xff).toFloat()

                    croppedPxs[idxCroppedPxs++] = pv

                    if (y >= cFcs.top && y < cFcs.bottom && x >= cFcs.left && x < cFcs.right) {
                        cFcsPxs[idxCLine++] = pv
                    }

                    if (y >= tFcs.top && y < tFcs.bottom && x >= tFcs.left && x < tFcs.right) {
                        tFcsPxs[idxTLine++] = pv
                    }
                }
            }

            val medBg = MathUtils.median(croppedPxs)
            val medCl = MathUtils.median(cFcsPxs)
            val medTl = MathUtils.median(tFcsPxs)

            return (medBg - medTl) / (medBg  - medCl)
        }

        /**
         * Maps the ratio to a level by ascending thresholds: 0.3 gives 5, 0.5 gives 7, and
         * anything from 1.08 up gives 9.
         */
        fun snapValue(value: Float): Int {
            return if (value < 0.02) {
                0
            } else if (value < 0.055) {
                1
            } else if (value < 0.11) {
                2
            } else if (value < 0.19) {
                3
            } else if (value < 0.265) {
                4
            } else if (value < 0.35) {
                5
            } else if (value < 0.5) {
                6
            } else if (value < 0.8) {
                7
            } else if (value < 1.08) {
                8
            } else {
                9
            }
        }
    }
}
