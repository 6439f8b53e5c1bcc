package com.renlalin.fcl.game;

import com.renlalin.fcl.setting.VersionSetting;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The versions under a game folder: versions/&lt;id&gt;/&lt;id&gt;.json. Each version runs in its own
 * folder and keeps its settings there.
 */
public class FCLGameRepository {
    private final File baseDirectory;
    private final Set<String> versions = new HashSet<>();
    private final Map<String, VersionSetting> settings = new HashMap<>();
    private volatile boolean loaded;

    public FCLGameRepository(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public File getBaseDirectory() {
        return baseDirectory;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized void refreshVersions() {
        versions.clear();
        File[] dirs = new File(baseDirectory, "versions").listFiles(File::isDirectory);
        if (dirs != null)
            for (File dir : dirs)
                if (getVersionJson(dir.getName()).isFile()) versions.add(dir.getName());
        settings.keySet().retainAll(versions);
        loaded = true;
    }

    public synchronized boolean hasVersion(String id) {
        return versions.contains(id);
    }

    public File getRunDirectory(String id) {
        return new File(baseDirectory, "versions/" + id);
    }

    public File getVersionJson(String id) {
        return new File(getRunDirectory(id), id + ".json");
    }

    public File getModpackConfiguration(String id) {
        return new File(getRunDirectory(id), "modpack.json");
    }

    /** The version's settings, or null when there is no such version. */
    public synchronized VersionSetting getVersionSetting(String id) {
        if (!hasVersion(id)) return null;
        return settings.computeIfAbsent(id, k -> VersionSetting.load(new File(getRunDirectory(k), "fclversion.cfg")));
    }

    /** Gives the version settings of its own, stored in its folder. */
    public VersionSetting specializeVersionSetting(String id) {
        VersionSetting vs = getVersionSetting(id);
        if (vs != null) vs.save();
        return vs;
    }
}
