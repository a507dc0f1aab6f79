// Stand-in for the Huawei update SDK's file stream, which no registry serves: writes the file
// from byte currentSize on, keeping what a resumed download already holds before it.
package com.huawei.hms.update.download;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class AppendFileOutputStream extends OutputStream {
    private final RandomAccessFile file;

    AppendFileOutputStream(File f, int currentSize) throws IOException {
        file = new RandomAccessFile(f, "rw");
        file.setLength(currentSize);
        file.seek(currentSize);
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
