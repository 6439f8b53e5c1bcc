/*
 * Mirrors a Modrinth pack index: the name, the version id, the dependency map, and the file list
 * with each file's path, hashes, environment and download URLs. The fields have no setters here.
 * The getters turn missing lists and maps into empty ones, so callers can iterate without null
 * checks.
 */
package com.renlalin.fclcore.mod.modrinth;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** modrinth.index.json of a .mrpack. */
public class ModrinthManifest {
    private String name;
    private String versionId;
    private List<File> files;
    private Map<String, String> dependencies;

    public String getName() {
        return name;
    }

    public String getVersionId() {
        return versionId;
    }

    public List<File> getFiles() {
        return files == null ? Collections.emptyList() : files;
    }

    public Map<String, String> getDependencies() {
        return dependencies == null ? Collections.emptyMap() : dependencies;
    }

    public static class File {
        private String path;
        private Map<String, String> hashes;
        private Map<String, String> env;
        private List<String> downloads;

        public String getPath() {
            return path;
        }

        public String getSha1() {
            // Null when there are no hashes or no sha1 key, and then the installer always
            // downloads the file.
            return hashes == null ? null : hashes.get("sha1");
        }

        public boolean isClientSupported() {
            // Only an explicit client value of unsupported excludes a file; a missing env, a
            // missing client key, required and optional all count as supported.
            return env == null || !"unsupported".equals(env.get("client"));
        }

        public List<String> getDownloads() {
            return downloads == null ? Collections.emptyList() : downloads;
        }
    }
}
