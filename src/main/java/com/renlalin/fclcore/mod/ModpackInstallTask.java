package com.renlalin.fclcore.mod;

import com.renlalin.fclcore.task.Task;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Unpacks the modpack's override folders into the game directory, counting the files. */
public class ModpackInstallTask<T> extends Task<T> {
    private final File modpackFile;
    private final File dest;
    private final Charset charset;
    private final List<String> subDirectories;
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

    @Override
    public void execute() throws Exception {
        try (ZipFile zip = new ZipFile(modpackFile, charset)) {
            // Folders in their order, so a later one (client-overrides) wins over an earlier one.
            List<ZipEntry> entries = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (String dir : subDirectories)
                for (ZipEntry entry : Collections.list(zip.entries()))
                    if (!entry.isDirectory() && entry.getName().startsWith(dir + "/")) {
                        entries.add(entry);
                        names.add(entry.getName().substring(dir.length() + 1));
                    }
            filesTotal = entries.size();
            for (int i = 0; i < entries.size(); i++) {
                if (Thread.interrupted()) throw new InterruptedException();
                ZipEntry entry = entries.get(i);
                String rel = names.get(i);
                messageProperty().set(rel);
                File target = new File(dest, rel);
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                filesDone++;
            }
        }
    }
}
