package com.renlalin.fcl.game;

import com.google.gson.Gson;
import com.renlalin.fcl.setting.Profile;
import com.renlalin.fclcore.mod.Modpack;
import com.renlalin.fclcore.mod.modrinth.ModrinthInstallTask;
import com.renlalin.fclcore.mod.modrinth.ModrinthManifest;
import com.renlalin.fclcore.task.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ModpackHelper {
    private ModpackHelper() {
    }

    /** Reads a .mrpack's modrinth.index.json. */
    public static Modpack readModpackManifest(Path file, Charset charset) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile(), charset)) {
            ZipEntry entry = zip.getEntry("modrinth.index.json");
            if (entry == null) throw new IOException("Not a Modrinth modpack: " + file);
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                ModrinthManifest manifest = new Gson().fromJson(reader, ModrinthManifest.class);
                if (manifest == null) throw new IOException("Empty modrinth.index.json in " + file);
                return new Modpack(manifest.getName(), manifest.getVersionId(), charset, manifest);
            }
        }
    }

    /** The task that installs the modpack as a new version, or null for a format it cannot install. */
    public static Task<?> getInstallTask(Profile profile, File file, String name, Modpack modpack) {
        if (modpack.getManifest() instanceof ModrinthManifest)
            return new ModrinthInstallTask(profile.getDependency(), file, modpack, (ModrinthManifest) modpack.getManifest(), name);
        return null;
    }
}
