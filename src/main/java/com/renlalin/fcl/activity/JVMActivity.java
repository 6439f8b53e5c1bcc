package com.renlalin.fcl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.renlalin.fcl.control.GameMenu;
import com.renlalin.fcl.sc.ScArranque;
import com.renlalin.fcl.sc.ScAuto;
import com.renlalin.fcl.sc.ScCierre;
import com.renlalin.fcl.sc.ScReabrir;
import com.renlalin.fcl.setting.Profiles;
import com.renlalin.fclauncher.bridge.FCLBridge;
import com.renlalin.fclcore.util.Logging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/** Runs the game through FCLBridge, with the loading overlay, the performance watch and the menu. */
public class JVMActivity extends Activity implements FCLBridge.Callback {
    static final String EXTRA_VERSION = "version";
    static final String EXTRA_RENDERER = "renderer";
    static final String EXTRA_ARGS = "args";

    private File log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameMenu menu = new GameMenu(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        Button menuButton = new Button(this);
        menuButton.setText("Menú");
        menuButton.setOnClickListener(v -> menu.open());
        root.addView(menuButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        if (ScArranque.ACTIVO) ScArranque.mostrar(this);
        ScAuto.vigilarRendimiento(this);
        String version = getIntent().getStringExtra(EXTRA_VERSION);
        log = new File(Profiles.getSelectedProfile().getRepository().getRunDirectory(version), "logs/latest.log");
        ArrayList<String> args = getIntent().getStringArrayListExtra(EXTRA_ARGS);
        try {
            FCLBridge.launch(log, getIntent().getStringExtra(EXTRA_RENDERER), args, this);
        } catch (IOException e) {
            Logging.LOG.log(Level.WARNING, "Unable to start the game", e);
            onExit(1);
        }
    }

    @Override
    public void onFirstFrame() {
        runOnUiThread(ScArranque::quitar);
    }

    @Override
    public void onExit(int code) {
        runOnUiThread(() -> {
            if (code == 0) {
                ScAuto.cierreNormal(this);
                startActivity(new Intent(this, ScReabrir.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                ScCierre.alSalir(this, code, log.getAbsolutePath());
            }
            finish();
            // The game's process ends with the game, as the game's own exit ends it; ScReabrir, in a
            // process of its own, brings the launcher back.
            Process.killProcess(Process.myPid());
        });
    }
}
