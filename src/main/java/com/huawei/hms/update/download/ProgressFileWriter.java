/*
 * Appends downloaded bytes to a file and reports progress through the owning task. The byte count
 * starts from the size already held in the task's download record. Each report updates that record
 * and sends status 2100. A report goes out at most about once per second, and again when the count
 * reaches totalSize, but only while the count stays at or below 209715200 bytes.
 */
package com.huawei.hms.update.download;

import java.io.File;
import java.io.IOException;

class ProgressFileWriter extends AppendFileOutputStream {
    final DownloadTask task;
    final int totalSize;
    final String filePath;
    private int writtenSize;
    /**
     * Zero makes the first write report at once.
     */
    private long lastReportTime = 0;

    ProgressFileWriter(DownloadTask dt, File f, int currentSize, int totalSize, String filePath) throws IOException {
        super(f, currentSize);
        // The count is seeded from the record, not from currentSize.
        this.writtenSize = dt.downloadRecord.getSize();
        this.task = dt;
        this.totalSize = totalSize;
        this.filePath = filePath;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        this.writtenSize += len;
        // Progress is only reported up to 200 MB
        if (this.writtenSize <= 209715200) {
            long currentTime = System.currentTimeMillis();
            // Report at most once per second
            if (Math.abs(currentTime - this.lastReportTime) > 1000) {
                this.lastReportTime = currentTime;
                this.reportProgress(this.writtenSize);
            }
            // This check runs even if the timed report just fired, so the final count can be
            // reported twice.
            if (this.writtenSize == totalSize) {
                this.reportProgress(writtenSize);
            }
        }
    }

    private void reportProgress(int bytesWritten) {
        this.task.downloadRecord.update(this.task.getUrl(), bytesWritten, this.filePath);
        this.task.notifyStatus(2100, bytesWritten, totalSize);
    }
}
