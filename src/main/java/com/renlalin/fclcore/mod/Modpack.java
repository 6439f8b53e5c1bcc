/*
 * Holds what was read from a modpack archive: its name, its version, the charset used to open the
 * archive, and a manifest whose type depends on the pack's format. Every field is set once in the
 * constructor and only read afterwards.
 */
package com.renlalin.fclcore.mod;

import java.nio.charset.Charset;

/** A modpack read from its archive: its name, version, encoding and its format's manifest. */
public class Modpack {
    private final String name;
    private final String version;
    private final Charset encoding;
    private final Object manifest;

    public Modpack(String name, String version, Charset encoding, Object manifest) {
        this.name = name;
        this.version = version;
        this.encoding = encoding;
        this.manifest = manifest;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Charset getEncoding() {
        return encoding;
    }

    public Object getManifest() {
        return manifest;
    }
}
