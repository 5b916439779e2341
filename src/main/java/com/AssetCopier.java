/*
 * Copies every byte of one input stream to a file path, then closes both streams. The stream is
 * used up after copy(), so each instance serves a single copy.
 */
package com;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a stream, such as an asset, to a file path.
 */
public class AssetCopier {
    private final InputStream input;
    private final String path;

    public AssetCopier(InputStream input, String path) {
        this.input = input;
        this.path = path;
    }

    public void copy() throws IOException {
        OutputStream output = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, and each pass writes only the count bytes
            // just read, because a short last read leaves old bytes in the rest of the buffer.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
            input.close();
        }
    }
}
