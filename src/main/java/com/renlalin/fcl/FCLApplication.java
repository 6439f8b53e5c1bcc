package com.renlalin.fcl;

import android.app.Application;

import com.renlalin.fclauncher.utils.FCLPath;

public class FCLApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FCLPath.loadPaths(this);
    }
}
