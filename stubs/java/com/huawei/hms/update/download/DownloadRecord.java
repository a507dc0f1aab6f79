// Stand-in for the Huawei update SDK's download record, which no registry serves: keeps the
// url, the size written so far and the file's path.
package com.huawei.hms.update.download;

public class DownloadRecord {
    private String url;
    private int size;
    private String path;

    public void update(String url, int size, String path) {
        this.url = url;
        this.size = size;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
