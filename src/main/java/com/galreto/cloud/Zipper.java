package com.galreto.cloud;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs save files into one zip archive for a snapshot and unpacks a downloaded archive.
 */
public class Zipper {

    private static final Zipper INSTANCE = new Zipper();

    public static Zipper getInstance() {
        return INSTANCE;
    }

    /**
     * Zips each of files, named relative to path, into archivePath; the task's result is the
     * archive's bytes.
     */
    public Task<byte[]> zip(String[] files, String archivePath, String path) {
        try {
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archivePath))) {
                for (String file : files) {
                    zos.putNextEntry(new ZipEntry(file));
                    try (InputStream in = new FileInputStream(new File(path, file))) {
                        ByteStreams.copy(in, zos);
                    }
                    zos.closeEntry();
                }
            }
            return Tasks.forResult(Files.readAllBytes(new File(archivePath).toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Writes every entry of the archive under destFolder; the task's result is the names written.
     */
    public Task<Set<String>> unpackZip(String destFolder, String archivePath) {
        Set<String> names = new LinkedHashSet<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archivePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    ByteStreams.copy(zis, os);
                }
                names.add(entry.getName());
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(names);
    }
}
