package com.renlalin.fcl.setting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalin.fcl.game.FCLGameRepository;
import com.renlalin.fclcore.util.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

/** A game folder with its versions; the selected version is kept in profile.json there. */
public class Profile {
    private final File gameDir;
    private final FCLGameRepository repository;
    private final File file;
    private String selectedVersion;

    public Profile(File gameDir) {
        this.gameDir = gameDir;
        this.repository = new FCLGameRepository(gameDir);
        this.file = new File(gameDir, "profile.json");
        try {
            if (file.isFile()) {
                JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("selectedVersion")) selectedVersion = json.get("selectedVersion").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            Logging.LOG.log(Level.WARNING, "Unable to read " + file, e);
        }
    }

    public File getGameDir() {
        return gameDir;
    }

    public FCLGameRepository getRepository() {
        return repository;
    }

    /** What installs into this profile's game folder. */
    public FCLGameRepository getDependency() {
        return repository;
    }

    public String getSelectedVersion() {
        return selectedVersion;
    }

    public void setSelectedVersion(String version) {
        selectedVersion = version;
        JsonObject json = new JsonObject();
        json.addProperty("selectedVersion", version);
        try {
            gameDir.mkdirs();
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logging.LOG.log(Level.WARNING, "Unable to save " + file, e);
        }
    }
}
