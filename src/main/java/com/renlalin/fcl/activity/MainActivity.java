package com.renlalin.fcl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.renlalin.fcl.sc.ScArranque;
import com.renlalin.fcl.sc.ScMemoria;
import com.renlalin.fcl.sc.ScPack;
import com.renlalin.fcl.sc.ScUi;
import com.renlalin.fcl.setting.Profile;
import com.renlalin.fcl.setting.Profiles;
import com.renlalin.fcl.setting.VersionSetting;

import java.util.ArrayList;

/** The home screen: ScUi's page; JUGAR prepares the pack through ScPack, which then calls scLaunch. */
public class MainActivity extends Activity {
    private static MainActivity instance;
    private long jugarDesde;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ScUi.mostrar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScPack.prepararEnFondo(this);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        ScUi.quitar(this);
        super.onDestroy();
    }

    /** JUGAR, or Reparar archivos with {@code reparar}. */
    public void jugar(boolean reparar) {
        jugarDesde = SystemClock.elapsedRealtime();
        ScPack.playWhenReady(this, reparar);
    }

    /** Launches the selected version with its settings. */
    public void scLaunch() {
        Profile profile = Profiles.getSelectedProfile();
        String version = profile.getSelectedVersion();
        VersionSetting vs = profile.getRepository().getVersionSetting(version);
        int heap = ScMemoria.heapMb(this, version, vs);
        if (heap == -1) heap = vs.getMaxMemory();
        ArrayList<String> args = new ArrayList<>();
        args.add("-Xmx" + heap + "M");
        for (String arg : vs.getJavaArgs().trim().split("\\s+"))
            if (!arg.isEmpty()) args.add(arg);
        if (!vs.getServerIp().isEmpty()) {
            args.add("--quickPlayMultiplayer");
            args.add(vs.getServerIp());
        }
        ScArranque.setSegundosPreparacion((SystemClock.elapsedRealtime() - jugarDesde) / 1000);
        startActivity(new Intent(this, JVMActivity.class)
                .putExtra(JVMActivity.EXTRA_VERSION, version)
                .putExtra(JVMActivity.EXTRA_RENDERER, vs.getRenderer())
                .putStringArrayListExtra(JVMActivity.EXTRA_ARGS, args));
    }
}
