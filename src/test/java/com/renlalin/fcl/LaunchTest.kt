/*
 * Follows a launch from the home's jugar call into the game activity. The activity is built step
 * by step: after create, the loading page must be shown and a first frame recorded; after start,
 * resume and one second of the main looper, the page must be gone. Launch arguments are checked in
 * latest.log. Frame counts come from FCLBridge, so the slow-session test sets a frame rate and
 * lets both the Android clock and real time pass.
 */
package com.renlalin.fcl

import android.os.Looper
import android.widget.Button
import com.renlalin.fcl.Escena.estado
import com.renlalin.fcl.Escena.jugar
import com.renlalin.fcl.Escena.libre
import com.renlalin.fcl.Escena.runDir
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.sc.ScArranque
import com.renlalin.fcl.sc.ScAuto
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.bridge.FCLBridge
import com.renlalin.fclauncher.utils.FCLPath
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** scLaunch, the game activity with its overlay, the performance watch and the in-game menu. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun antes() {
        Escena.preparar()
    }

    private fun log() = File(runDir(), "logs/latest.log").readText()

    @Test
    fun theGameGetsTheHeapServerAndArgumentsAndTheOverlayGoesAtTheFirstFrame() {
        // With 4096 MB of memory, the automatic heap must come out as -Xmx1536M.
        Escena.memoria(4096)
        val home = Escena.inicio()
        llamar(Escena.puente(home), "jugar")
        // Only create runs here, so the page checks below see the activity before it is started.
        val partida = Robolectric.buildActivity(JVMActivity::class.java, Escena.iniciada(JVMActivity::class.java)).create()
        val juego = partida.get()
        assertTrue(Escena.paginas(juego).any { shadowOf(it).lastLoadedUrl.endsWith("sc_ui/arranque.html") })
        assertTrue(ScArranque.primerFotograma > 0)
        partida.start().resume()
        // After start and resume, one second of the main looper must be enough for the loading
        // page to be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Escena.paginas(juego).isEmpty())
        assertTrue(log().contains("-Xmx1536M ") && log().contains("-Dsc.avisos=1 --quickPlayMultiplayer modpack-host.example"))
        FCLBridge.exitGame(0)
        libre()
        // Manual memory: heapMb answers -1 and the setting's own maximum is used.
        Profiles.getSelectedProfile().repository.getVersionSetting("PokeAurora").apply { isAutoMemory = false; maxMemory = 3000 }
        jugar(home)
        assertTrue(log().contains("-Xmx3000M "))
    }

    @Test
    fun aSlowPreparationSendsTheSlowStartNotice() {
        val home = Escena.inicio()
        Escena.registro { lineas ->
            llamar(Escena.puente(home), "jugar")
            // The Android clock is moved 121 seconds before the game activity is built, and the
            // notice is then awaited among the lines registro collects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
            Robolectric.buildActivity(JVMActivity::class.java, Escena.iniciada(JVMActivity::class.java)).setup()
            Escena.esperar { lineas.any { "SC-47" in it } }
        }
    }

    @Test
    fun aSlowSessionIsFlaggedAfterTheWarmUpAndTheNextPlayLowersTheGraphics() {
        val home = Escena.inicio()
        jugar(home)
        libre()
        val nivel = ScAuto.nivelActual(home)
        estado(home) // the first play's note is read
        // FCLBridge adds the frames counted so far into framesBefore, then counts 10 per second of
        // Android clock, so each 200 ms idle below adds 10 × 200 / 1000 = 2 frames.
        FCLBridge.setFrameRate(10)
        val prefs = home.getSharedPreferences("sc", 0)
        // The watch waits two minutes, then needs two minutes of samples (real time, 5 s apart).
        val fin = System.currentTimeMillis() + 330_000
        // Each turn moves the Android clock and real time on by 200 ms each; the 330 s limit
        // leaves a margin over the four minutes the watch needs.
        while (prefs.getString("auto_lento", null) == null) {
            check(System.currentTimeMillis() < fin) { "the session was never flagged" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
        }
        assertEquals("fps", prefs.getString("auto_lento", null))
        FCLBridge.exitGame(0)
        libre()
        jugar(home)
        // The flagged slow session must raise ScAuto's level by one at the next play.
        assertEquals(nivel + 1, ScAuto.nivelActual(home))
        assertEquals("La última vez el juego se trababa: bajamos un poco los gráficos para que vaya más fluido.",
            estado(home).getString("nota"))
    }

    @Test
    fun theMenuOpensOverTheGameAndDoesItsActions() {
        val juego = jugar(Escena.inicio())
        val boton = juego.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)
        // Depth-first: a Button is returned as it is, a group gives the first Button found among
        // its children in order, and anything else gives null.
        fun buscar(v: android.view.View): Button? = v as? Button
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
        // The first Button in the game's content view opens the in-game menu, whose page exposes
        // the SCM bridge.
        buscar(boton)!!.performClick()
        val scm = Escena.puente(juego, "SCM")
        llamar(scm, "editar")
        llamar(scm, "accion", "izq", "seekbar", "WINDOW_SCALE", "60")
        val estado = JSONObject(llamar(scm, "estado") as String)
        assertTrue(estado.getBoolean("EDIT_MODE"))
        assertEquals(60, estado.getInt("WINDOW_SCALE"))
        // The scale 60 is saved in menu_setting.json as a fraction: 60 / 100 = 0.6.
        assertEquals(0.6, JSONObject(File(FCLPath.FILES_DIR, "menu_setting.json").readText()).getDouble("windowScale"), 0.001)
        val controles = File(FCLPath.CONTROLLER_DIR, "00000000.json").apply { writeText("viejo") }
        // restaurar must return true, copy the bundled controls over the file and keep the old
        // content beside it as .anterior.
        assertEquals(true, llamar(scm, "restaurar"))
        assertEquals(javaClass.getResource("/assets/controllers/00000000.json")!!.readText(), controles.readText())
        assertEquals("viejo", File(FCLPath.CONTROLLER_DIR, "00000000.json.anterior").readText())
        llamar(scm, "avanzadas")
        shadowOf(Looper.getMainLooper()).idle()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialogo.isShowing)
        assertEquals("Opciones del juego", shadowOf(dialogo).title)
        // The game activity made anew, as after a recreation, opens a menu of its own.
        val nuevo = Robolectric.buildActivity(JVMActivity::class.java, juego.intent).setup().get()
        buscar(nuevo.findViewById(android.R.id.content))!!.performClick()
        assertTrue(Escena.paginas(nuevo).any { shadowOf(it).getJavascriptInterface("SCM") != null })
    }
}
