// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile, not served on Maven Central): called members only.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

/**
 * Reads the entries of a zip file; an entry stored without compression can be opened as a
 * descriptor over its bytes inside the zip.
 */
public class ZipResourceFile {
    private final File file;
    /** Offset and length of each stored entry's bytes. */
    private final Map<String, long[]> stored = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                if (entry.getMethod() == ZipEntry.STORED) {
                    stored.put(entry.getName(), new long[]{entry.getDataOffset(), entry.getCompressedSize()});
                }
            }
        }
    }

    /** A descriptor over a stored entry's bytes; null for a missing or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = stored.get(assetPath);
        if (entry == null) return null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry[0], entry[1]);
        } catch (IOException e) {
            return null;
        }
    }
}
