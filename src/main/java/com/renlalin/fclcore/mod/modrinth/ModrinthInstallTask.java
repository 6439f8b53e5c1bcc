/*
 * Works in two phases that the task executor drives. getDependents() runs first: it deletes
 * leftovers of the previous install, then queues a download for each client file that needs one
 * and, after those, one unpack task. execute() runs only once every queued task has succeeded. It
 * writes the version JSON and the configuration whose file list the next install of the same name
 * compares against. That configuration file is the only state carried from one install to the
 * next.
 */
package com.renlalin.fclcore.mod.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalin.fcl.game.FCLGameRepository;
import com.renlalin.fclcore.mod.Modpack;
import com.renlalin.fclcore.mod.ModpackInstallTask;
import com.renlalin.fclcore.task.FileDownloadTask;
import com.renlalin.fclcore.task.Task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Installs a Modrinth pack as a version, or over the version it installed before: the index's and
 * the overrides' files that the previous pack had and this one drops are removed, the files that
 * are missing or changed downloaded and the overrides unpacked, then the version JSON and the
 * modpack configuration are written.
 */
public class ModrinthInstallTask extends Task<Void> {
    /**
     * Unpacked in this order, so a client-overrides file replaces an overrides file at the same
     * path.
     */
    private static final List<String> OVERRIDES = Arrays.asList("overrides", "client-overrides");
    private final FCLGameRepository repository;
    private final File zipFile;
    private final Modpack modpack;
    private final ModrinthManifest manifest;
    private final String name;
    private final File runDirectory;
    /**
     * Built once and cached. Because the getter is synchronized, a second call does not repeat the
     * deletions and hash checks.
     */
    private List<Task<?>> dependents;

    public ModrinthInstallTask(FCLGameRepository repository, File zipFile, Modpack modpack, ModrinthManifest manifest, String name) {
        this.repository = repository;
        this.zipFile = zipFile;
        this.modpack = modpack;
        this.manifest = manifest;
        this.name = name;
        this.runDirectory = repository.getRunDirectory(name);
    }

    @Override
    public synchronized List<Task<?>> getDependents() {
        if (dependents != null) return dependents;
        dependents = new ArrayList<>();
        try {
            // Runs before any download, while the configuration on disk still describes the
            // previous install; execute() overwrites it later.
            removeDroppedFiles();
            for (ModrinthManifest.File file : manifest.getFiles()) {
                if (!file.isClientSupported() || file.getDownloads().isEmpty()) continue;
                File target = new File(runDirectory, file.getPath());
                // A file already in place is kept only when the index gives a SHA-1 and that hash
                // matches, in any case. Without a SHA-1 the file is downloaded again.
                if (target.isFile() && file.getSha1() != null && file.getSha1().equalsIgnoreCase(FileDownloadTask.sha1(target))) continue;
                // Only the first listed URL is used. A malformed URL throws MalformedURLException,
                // which is an IOException.
                dependents.add(new FileDownloadTask(new URL(file.getDownloads().get(0)), target, file.getSha1()));
            }
        } catch (IOException e) {
            // getDependents() cannot declare checked exceptions, so I/O failures are wrapped.
            throw new UncheckedIOException(e);
        }
        // Added last, and dependents run in list order, so the override files are written after
        // the downloads and replace any downloaded file at the same path.
        dependents.add(new ModpackInstallTask<Void>(zipFile, runDirectory, modpack.getEncoding(), OVERRIDES));
        return dependents;
    }

    @Override
    public void execute() throws Exception {
        // Reached only after every dependent has finished, so nothing is recorded when a download
        // or the unpack fails.
        JsonArray list = new JsonArray();
        for (String path : packFiles()) list.add(path);
        Gson gson = new Gson();
        JsonObject version = new JsonObject();
        version.addProperty("id", name);
        // The dependencies map, for example minecraft to 1.21.1 and fabric-loader to 0.16.10, is
        // written as a JSON object.
        version.add("dependencies", gson.toJsonTree(manifest.getDependencies()));
        File json = repository.getVersionJson(name);
        json.getParentFile().mkdirs();
        Files.write(json.toPath(), gson.toJson(version).getBytes(StandardCharsets.UTF_8));
        JsonObject configuration = new JsonObject();
        configuration.addProperty("name", modpack.getName());
        configuration.addProperty("version", modpack.getVersion());
        // removeDroppedFiles() reads this list on the next install of the same name.
        configuration.add("files", list);
        Files.write(repository.getModpackConfiguration(name).toPath(), gson.toJson(configuration).getBytes(StandardCharsets.UTF_8));
    }

    /** The index's paths, then the files that the overrides unpack. */
    private Set<String> packFiles() throws IOException {
        Set<String> paths = new LinkedHashSet<>();
        // Every index path is included, whatever its environment, before the unpacked override
        // paths.
        for (ModrinthManifest.File file : manifest.getFiles()) paths.add(file.getPath());
        try (ZipFile zip = new ZipFile(zipFile, modpack.getEncoding())) {
            paths.addAll(ModpackInstallTask.files(zip, OVERRIDES).keySet());
        }
        return paths;
    }

    /** Removes the files that the previously installed pack had and this one drops. */
    private void removeDroppedFiles() throws IOException {
        File config = repository.getModpackConfiguration(name);
        // No configuration means no previous install, so there is nothing to delete.
        if (!config.isFile()) return;
        Set<String> paths = packFiles();
        JsonObject old = JsonParser.parseString(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (old.has("files"))
            for (JsonElement path : old.getAsJsonArray("files"))
                if (!paths.contains(path.getAsString())) new File(runDirectory, path.getAsString()).delete();
    }
}
