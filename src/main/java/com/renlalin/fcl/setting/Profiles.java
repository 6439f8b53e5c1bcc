package com.renlalin.fcl.setting;

import com.renlalin.fclauncher.utils.FCLPath;

import java.io.File;

public final class Profiles {
    private static Profile selected;

    private Profiles() {
    }

    /** The app's one profile: the game folder .minecraft in the app's files. */
    public static synchronized Profile getSelectedProfile() {
        File gameDir = new File(FCLPath.FILES_DIR, ".minecraft");
        if (selected == null || !selected.getGameDir().equals(gameDir)) selected = new Profile(gameDir);
        return selected;
    }
}
