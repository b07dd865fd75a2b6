// Stand-in for the application server's file utilities.
package org.ow2.util.file;

import java.io.Closeable;
import java.io.IOException;

/**
 * File helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Closes the given stream, if any, and ignores a failure to close it.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more can be done with a stream that is no longer read.
        }
    }
}
