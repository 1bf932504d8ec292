// Stand-in for the Play services utility class of the same name, which no registry here serves:
// only the member the app calls.
package com.google.android.gms.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
    /** Copies the whole of {@code in} to {@code out}, closes both and gives the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        long total = 0;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        } finally {
            in.close();
            out.close();
        }
        return total;
    }
}
