/*
 * Copies the files found under a list of top-level folders of a zip archive into a destination
 * folder, with each folder prefix stripped. files() builds the map from target path to zip entry.
 * execute() opens the archive with the given charset, records the total and then writes and counts
 * each file, so other threads can read getFilesDone() and getFilesTotal() as progress.
 */
package com.renlalin.fclcore.mod;

import com.renlalin.fclcore.task.Task;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unpacks the modpack's override folders into the game directory, counting the files. */
public class ModpackInstallTask<T> extends Task<T> {
    private final File modpackFile;
    private final File dest;
    private final Charset charset;
    private final List<String> subDirectories;
    /**
     * Volatile so that progress readers on other threads see the latest counts; in this class only
     * execute() writes them.
     */
    private volatile long filesDone;
    private volatile long filesTotal;

    public ModpackInstallTask(File modpackFile, File dest, Charset charset, List<String> subDirectories) {
        this.modpackFile = modpackFile;
        this.dest = dest;
        this.charset = charset;
        this.subDirectories = subDirectories;
    }

    public long getFilesDone() {
        return filesDone;
    }

    public long getFilesTotal() {
        return filesTotal;
    }

    /** The files that the folders unpack, by their path in the game directory; a later folder's file wins. */
    public static Map<String, ZipEntry> files(ZipFile zip, List<String> subDirectories) {
        Map<String, ZipEntry> files = new LinkedHashMap<>();
        // The entries are walked once per folder, in folder order. A path found again in a later
        // folder replaces the earlier entry, but LinkedHashMap keeps that path at its first
        // position. Example: with overrides and client-overrides, overrides/mods/extra-1.0.0.jar
        // maps to mods/extra-1.0.0.jar, and client-overrides/options.txt would replace
        // overrides/options.txt under options.txt.
        for (String dir : subDirectories)
            for (ZipEntry entry : Collections.list(zip.entries()))
                if (!entry.isDirectory() && entry.getName().startsWith(dir + "/"))
                    files.put(entry.getName().substring(dir.length() + 1), entry);
        return files;
    }

    @Override
    public void execute() throws Exception {
        try (ZipFile zip = new ZipFile(modpackFile, charset)) {
            Map<String, ZipEntry> files = files(zip, subDirectories);
            filesTotal = files.size();
            for (Map.Entry<String, ZipEntry> file : files.entrySet()) {
                // Thread.interrupted() clears the flag as it checks it, so a cancel that arrives
                // between two files ends the loop with InterruptedException.
                if (Thread.interrupted()) throw new InterruptedException();
                messageProperty().set(file.getKey());
                File target = new File(dest, file.getKey());
                // Nested paths such as mods/extra-1.0.0.jar need their folders created before the
                // copy.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(file.getValue())) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                filesDone++;
            }
        }
    }
}
