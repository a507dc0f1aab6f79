// Stand-in for the Huawei update SDK's download task, which no registry serves: reads its url and
// writes it through ProgressFileWriter, resuming from the record's saved size, and hands each
// status it is told of on to its listener.
package com.huawei.hms.update.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;

public class DownloadTask {
    public interface StatusListener {
        void onStatus(int status, int written, int total);
    }

    final DownloadRecord downloadRecord;
    private final String url;
    private final StatusListener listener;

    public DownloadTask(String url, DownloadRecord record, StatusListener listener) {
        this.url = url;
        this.downloadRecord = record;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public void notifyStatus(int status, int written, int total) {
        listener.onStatus(status, written, total);
    }

    public void download(File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        int total = connection.getContentLength();
        int current = downloadRecord.getSize();
        try (InputStream in = connection.getInputStream();
             ProgressFileWriter out = new ProgressFileWriter(this, file, current, total, file.getPath())) {
            in.skip(current);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
