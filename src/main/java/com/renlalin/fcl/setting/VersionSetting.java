package com.renlalin.fcl.setting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renlalin.fclcore.util.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

/** A version's launch settings; each setter writes them to the version's fclversion.cfg. */
public class VersionSetting {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private boolean autoMemory = true;
    private int maxMemory = 2048;
    private String serverIp = "";
    private String renderer = "";
    private String javaArgs = "";
    private transient File file;

    public static VersionSetting load(File file) {
        VersionSetting vs = null;
        if (file.isFile()) {
            try {
                vs = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), VersionSetting.class);
            } catch (IOException | RuntimeException e) {
                Logging.LOG.log(Level.WARNING, "Unable to read " + file, e);
            }
        }
        if (vs == null) vs = new VersionSetting();
        vs.file = file;
        return vs;
    }

    public void save() {
        if (file == null) return;
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logging.LOG.log(Level.WARNING, "Unable to save " + file, e);
        }
    }

    public boolean isAutoMemory() {
        return autoMemory;
    }

    public void setAutoMemory(boolean autoMemory) {
        this.autoMemory = autoMemory;
        save();
    }

    public int getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(int maxMemory) {
        this.maxMemory = maxMemory;
        save();
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
        save();
    }

    public String getRenderer() {
        return renderer;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
        save();
    }

    public String getJavaArgs() {
        return javaArgs;
    }

    public void setJavaArgs(String javaArgs) {
        this.javaArgs = javaArgs;
        save();
    }
}
