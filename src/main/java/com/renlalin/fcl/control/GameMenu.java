package com.renlalin.fcl.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlalin.fcl.sc.ScMenuJuego;
import com.renlalin.fclauncher.utils.FCLPath;
import com.renlalin.fclcore.util.Logging;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

/**
 * The in-game menu's settings: edit mode and the render scale (windowScale in menu_setting.json).
 * Opens ScMenuJuego's page, or its own options dialog.
 */
public class GameMenu {
    private final Activity activity;
    private final File file = new File(FCLPath.FILES_DIR, "menu_setting.json");
    private JSONObject setting;
    private boolean editMode;

    public GameMenu(Activity activity) {
        this.activity = activity;
        try {
            setting = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
        } catch (IOException | JSONException e) {
            Logging.LOG.log(Level.WARNING, "Unable to read " + file, e);
        }
        if (setting == null) {
            setting = new JSONObject();
            setWindowScale(1.0);
        }
    }

    public void open() {
        if (ScMenuJuego.ACTIVO) ScMenuJuego.abrir(activity, this);
        else scAbrirAvanzadas();
    }

    public boolean isEditMode() {
        return editMode;
    }

    private int scalePercent() {
        return (int) Math.round(setting.optDouble("windowScale", 1.0) * 100);
    }

    private void setWindowScale(double scale) {
        try {
            setting.put("windowScale", scale);
            Files.write(file.toPath(), setting.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logging.LOG.log(Level.WARNING, "Unable to save " + file, e);
        }
    }

    /** The settings as JSON, by tag. */
    public String scEstado() throws JSONException {
        return new JSONObject().put("EDIT_MODE", editMode).put("WINDOW_SCALE", scalePercent()).toString();
    }

    /** Applies a switch ("1"/"0") or a seekbar value from the menu, by its tag. */
    public void scAccion(String clase, String tipo, String tag, String valor) {
        if ("EDIT_MODE".equals(tag)) editMode = "1".equals(valor);
        else if ("WINDOW_SCALE".equals(tag)) setWindowScale(Integer.parseInt(valor) / 100.0);
    }

    /** The full options, in a plain dialog. */
    public void scAbrirAvanzadas() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        CheckBox edit = new CheckBox(activity);
        edit.setText("Modo edición");
        edit.setChecked(editMode);
        edit.setOnCheckedChangeListener((b, on) -> scAccion("avanzadas", "switch", "EDIT_MODE", on ? "1" : "0"));
        TextView label = new TextView(activity);
        label.setText("Escala de render");
        SeekBar scale = new SeekBar(activity);
        scale.setMin(25);
        scale.setMax(100);
        scale.setProgress(scalePercent());
        scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) scAccion("avanzadas", "seekbar", "WINDOW_SCALE", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        box.addView(edit);
        box.addView(label);
        box.addView(scale);
        new AlertDialog.Builder(activity)
                .setTitle("Opciones del juego")
                .setView(box)
                .setPositiveButton("Cerrar", null)
                .show();
    }
}
