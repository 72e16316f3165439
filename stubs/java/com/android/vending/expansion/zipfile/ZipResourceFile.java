// Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile, not served on Maven Central): called members only.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the central directory of a zip file; an entry stored without compression can be opened
 * as a descriptor over its bytes inside the zip.
 */
public class ZipResourceFile {
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;

    private final Map<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        File file;
        long offset;
        long length;
        boolean stored;
    }

    public ZipResourceFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int tailSize = (int) Math.min(raf.length(), 65535 + 22);
            byte[] tail = new byte[tailSize];
            raf.seek(raf.length() - tailSize);
            raf.readFully(tail);
            ByteBuffer end = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = tailSize - 22; i >= 0; i--) {
                if (end.getInt(i) == END_OF_CENTRAL_DIRECTORY) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) throw new IOException("Not a zip file: " + zipFileName);
            int count = end.getShort(eocd + 10) & 0xffff;
            int directorySize = end.getInt(eocd + 12);
            long directoryOffset = end.getInt(eocd + 16) & 0xffffffffL;

            byte[] directory = new byte[directorySize];
            raf.seek(directoryOffset);
            raf.readFully(directory);
            ByteBuffer cd = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (cd.getInt(pos) != CENTRAL_DIRECTORY_ENTRY) throw new IOException("Bad central directory in " + zipFileName);
                int method = cd.getShort(pos + 10) & 0xffff;
                long compressedSize = cd.getInt(pos + 20) & 0xffffffffL;
                int nameLength = cd.getShort(pos + 28) & 0xffff;
                int extraLength = cd.getShort(pos + 30) & 0xffff;
                int commentLength = cd.getShort(pos + 32) & 0xffff;
                long localHeader = cd.getInt(pos + 42) & 0xffffffffL;
                String name = new String(directory, pos + 46, nameLength, "UTF-8");

                byte[] local = new byte[LOCAL_HEADER_SIZE];
                raf.seek(localHeader);
                raf.readFully(local);
                ByteBuffer lh = ByteBuffer.wrap(local).order(ByteOrder.LITTLE_ENDIAN);
                Entry entry = new Entry();
                entry.file = file;
                entry.offset = localHeader + LOCAL_HEADER_SIZE + (lh.getShort(26) & 0xffff) + (lh.getShort(28) & 0xffff);
                entry.length = compressedSize;
                entry.stored = method == 0;
                entries.put(name, entry);
                pos += 46 + nameLength + extraLength + commentLength;
            }
        }
    }

    /** A descriptor over a stored entry's bytes; null for a missing or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = entries.get(assetPath);
        if (entry == null || !entry.stored) return null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.offset, entry.length);
        } catch (IOException e) {
            return null;
        }
    }
}
