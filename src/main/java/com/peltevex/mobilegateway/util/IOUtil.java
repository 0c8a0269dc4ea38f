/*
 * Copies bytes between streams through a 2048-byte buffer, optionally up to a byte cap; neither
 * stream is closed or flushed.
 */
package com.peltevex.mobilegateway.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
    public static int copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, Integer.MAX_VALUE);
    }

    public static int copy(InputStream in, OutputStream out, int byteCount) throws IOException {
        byte[] buffer = new byte[2048];
        int numRead;
        int totalBytes = 0;
        int bytesToRead = Math.min(byteCount, buffer.length);

        // A zero-length read returns 0, which ends the loop once the cap is reached; e.g. a cap of
        // 5000 reads at most 2048, 2048, then 904.
        while ((numRead = in.read(buffer, 0, bytesToRead)) > 0) {
            out.write(buffer, 0, numRead);
            totalBytes += numRead;
            // adjust bytesToRead depending on the remaining bytes we want to read
            bytesToRead = Math.min(byteCount - totalBytes, buffer.length);
        }

        return totalBytes;
    }
}
