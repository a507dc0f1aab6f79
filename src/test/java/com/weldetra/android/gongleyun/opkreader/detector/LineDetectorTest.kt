/*
 * Tests LineDetector's steps on 250x100 grey byte grids: the control line's columns, then its
 * rows, then the test line's columns relative to the control line, and finally the value and the
 * snapped level. strip fills the grid row by row (index = y * 250 + x) with 200 and paints each
 * Triple(startX, endX exclusive, grey) over rows top until bottom.
 */
package com.weldetra.android.gongleyun.opkreader.detector

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Strips on the 250x100 detector grid: background 200, lines as darker column bands. */
@RunWith(RobolectricTestRunner::class)
class LineDetectorTest {
  private fun strip(vararg lines: Triple<Int, Int, Int>, top: Int = 20, bottom: Int = 80) =
      ByteArray(250 * 100) { i ->
        val x = i % 250
        val y = i / 250
        val line = lines.find { x >= it.first && x < it.second && y in top until bottom }
        (line?.third ?: 200).toByte()
      }

  @Test
  fun readsControlAndTestLine() {
    val pxs = strip(Triple(150, 162, 80), Triple(100, 112, 150))
    val c = LineDetector.cLineLR(pxs, 250, 100)
    // The band 150 to 162 comes back as 148 to 164, two columns wider on each side.
    assertEquals(mapOf("rc" to 0, "start" to 148, "end" to 164), c)
    val cTB = LineDetector.lineTB(pxs, 250, 100, c["start"]!!, c["end"]!!)
    // Rows 20 to 80 come back as 19 to 81.
    assertEquals(mapOf("rc" to 0, "start" to 19, "end" to 81), cTB)
    val cLine = Rect(148, 19, 164, 81)
    val t = LineDetector.tLineLR(pxs, 250, 100, cLine)
    assertEquals(mapOf("rc" to 0, "start" to 98, "end" to 114), t)
    val tTB = LineDetector.lineTB(pxs, 250, 100, t["start"]!!, t["end"]!!)
    val value = LineDetector.readValue(pxs, 250, 100, cLine, Rect(98, tTB["start"]!!, 114, tTB["end"]!!))
    // (200 - 150) / (200 - 80) = 50 / 120, about 0.417, which snaps to level 6.
    assertEquals(50f / 120f, value, 1e-4f)
    assertEquals(6, LineDetector.snapValue(value))
  }

  @Test
  fun findsNoControlLineWithoutExactlyOneClearLine() {
    // A blank strip gives rc 3, two equal lines give 2, and noise gives 1; the seed 7 makes the
    // noise the same on every run.
    assertEquals(3, LineDetector.cLineLR(strip(), 250, 100)["rc"])
    assertEquals(2, LineDetector.cLineLR(strip(Triple(130, 142, 80), Triple(170, 182, 80)), 250, 100)["rc"])
    val random = java.util.Random(7)
    val noisy = ByteArray(250 * 100) { (100 + random.nextInt(100)).toByte() }
    assertEquals(1, LineDetector.cLineLR(noisy, 250, 100)["rc"])
  }
}
