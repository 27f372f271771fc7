/*
 * Reports whether an APK archive holds every native library in REQUIRED as a non-empty file under
 * lib/<abi>/, for at least one of the given ABIs.
 */
package org.zaldeno.narration;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ApkAbi {
    private static final String[] REQUIRED = {"libmain.so", "libunity.so", "libil2cpp.so", "libjime_native.so"};

    /**
     * Returns false for a null list without opening the file. The finally block closes the archive
     * even when a lookup throws, while an IOException from opening propagates.
     */
    static boolean compatible(final File file, final String[] supportedAbis) throws IOException {
        if (supportedAbis == null) return false;
        final ZipFile apk = new ZipFile(file);
        try {
            for (final String abi: supportedAbis) {
                // Null entries and names with characters other than letters, digits, underscore or
                // hyphen are skipped, so an ABI string cannot put path separators into the entry
                // name.
                if (abi == null || !abi.matches("[a-zA-Z0-9_-]+")) continue;
                boolean complete = true;
                for (final String name: REQUIRED) {
                    final ZipEntry entry = apk.getEntry("lib/" + abi + "/" + name);
                    // ZipEntry.getSize returns -1 when the size is unknown, and that case fails as
                    // well.
                    if (entry == null || entry.isDirectory() || entry.getSize() <= 0) {
                        complete = false;
                        break;
                    }
                }
                if (complete) return true;
            }
            return false;
        } finally {
            apk.close();
        }
    }
}
