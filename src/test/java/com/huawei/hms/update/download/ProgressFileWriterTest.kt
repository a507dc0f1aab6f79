/*
 * Tests the download writer. DownloadTask resumes a partly written file from the size saved in
 * DownloadRecord, and ProgressFileWriter limits how often progress is reported. Each callback is
 * stored in statuses as [status, written, total]; the record is shared by both tests.
 */
package com.huawei.hms.update.download

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProgressFileWriterTest {
  @get:Rule val folder = TemporaryFolder()
  private val statuses = mutableListOf<List<Int>>()
  private val record = DownloadRecord()
  /**
   * Used only by the second test, as the task ProgressFileWriter reports to.
   */
  private val task = DownloadTask("file:/update.apk", record) { status, written, total -> statuses += listOf(status, written, total) }

  @Test
  fun aResumedDownloadAppendsFromWhereItStoppedAndReportsCompletion() {
    val source = folder.newFile("source.apk").apply { writeBytes(ByteArray(30) { it.toByte() }) }
    // Bytes 0 to 9 followed by 5 stale zeros; with 10 recorded as done, the resumed download must
    // overwrite the zeros, leaving exactly 0 to 29, 30 bytes rather than 35.
    val target = folder.newFile("update.apk").apply { writeBytes(ByteArray(10) { it.toByte() } + ByteArray(5)) }
    record.update(source.toURI().toString(), 10, target.path)
    DownloadTask(source.toURI().toString(), record) { status, written, total -> statuses += listOf(status, written, total) }
        .download(target)

    assertEquals(ByteArray(30) { it.toByte() }.toList(), target.readBytes().toList())
    // The same triple arrives twice, both at 30 of 30.
    assertEquals(listOf(listOf(2100, 30, 30), listOf(2100, 30, 30)), statuses)
    assertEquals(listOf(source.toURI().toString(), 30, target.path), listOf(record.url, record.size, record.path))
  }

  @Test
  fun progressIsReportedAtMostOnceASecondAndOnlyUpTo200Mb() {
    val file = folder.newFile()
    // Offset 0, total 100: the first write reports 10, the next two fall within the same second
    // and stay silent, and after 1.1 s the fourth reports 40.
    ProgressFileWriter(task, file, 0, 100, file.path).use { writer ->
      repeat(3) { writer.write(ByteArray(10), 0, 10) }
      Thread.sleep(1100)
      writer.write(ByteArray(10), 0, 10)
    }
    assertEquals(listOf(listOf(2100, 10, 100), listOf(2100, 40, 100)), statuses)

    statuses.clear()
    // 209715200 is 200 x 1024 x 1024; with a total past that, a 10-byte write reports nothing.
    record.update("file:/update.apk", 209715200 - 5, file.path)
    ProgressFileWriter(task, file, 0, 209715205, file.path).use { it.write(ByteArray(10), 0, 10) }
    assertEquals(emptyList<List<Int>>(), statuses)
  }
}
