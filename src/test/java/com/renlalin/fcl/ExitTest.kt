/*
 * Walks the launcher through a game that ends and the play that follows. Each test starts a game
 * with jugar, then terminar appends one line to the game's log and ends the game with an exit
 * code. terminar then builds ScReabrir, SplashActivity and MainActivity in that order, from the
 * intents Escena.iniciada gives, and returns the home screen. Tests then read the home's state
 * with estado, whose values can change from one read to the next, or play again and check what
 * that launch changed.
 */
package com.renlalin.fcl

import android.os.Looper
import com.mio.manager.RendererManager
import com.renlalin.fcl.Escena.estado
import com.renlalin.fcl.Escena.jugar
import com.renlalin.fcl.Escena.libre
import com.renlalin.fcl.Escena.runDir
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.fcl.sc.ScReabrir
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.bridge.FCLBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The game's end: the cause read from its log, ScReabrir, and what the next JUGAR does about it. */
@RunWith(RobolectricTestRunner::class)
class ExitTest {
    @Before
    fun antes() {
        Escena.preparar()
        // With both runtime folders present, SplashActivity opens the home at once, as
        // WelcomeTest's second start shows, so terminar reaches MainActivity without the welcome.
        listOf("java17", "lwjgl3").forEach { File(Escena.app.filesDir, "runtime/$it").mkdirs() }
    }

    /** The game writes [linea] to its log and ends with [codigo]; the home screen it comes back to. */
    private fun terminar(linea: String, codigo: Int): MainActivity {
        libre()
        // appendText keeps the argument line FCLBridge.launch already wrote to this log.
        File(runDir(), "logs/latest.log").appendText("$linea\n")
        // exitGame hands the code to the callback the last launch registered and clears it, so
        // each game reports one exit.
        FCLBridge.exitGame(codigo)
        // Idling the main looper runs the work posted after the exit before the screens below are
        // built.
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildActivity(ScReabrir::class.java, Escena.iniciada(ScReabrir::class.java)).setup()
        Robolectric.buildActivity(SplashActivity::class.java, Escena.iniciada(SplashActivity::class.java)).setup()
        return Robolectric.buildActivity(MainActivity::class.java, Escena.iniciada(MainActivity::class.java)).setup().get()
    }

    @Test
    fun outOfMemoryComesBackToTheHomeShowingItsCauseOnce() {
        jugar(Escena.inicio())
        val home = terminar("java.lang.OutOfMemoryError: Java heap space", 1)
        val primero = estado(home)
        val cierre = JSONObject(primero.getString("cierre"))
        assertEquals("memoria", cierre.getString("causa"))
        assertTrue(cierre.getString("texto").startsWith("Tu celular se quedó sin memoria."))
        assertTrue("OutOfMemoryError" in cierre.getString("detalles"))
        assertEquals(1, primero.getInt("seguidos"))
        // A second read gives an empty cierre, so the cause is shown once.
        assertEquals("", estado(home).getString("cierre"))
    }

    @Test
    fun aMixinFailureMakesTheNextPlayCheckEveryFile() {
        jugar(Escena.inicio())
        File(runDir(), "mods/lib-a.jar").writeText("dañado")
        val home = terminar("Mixin apply failed for a mod", 1)
        jugar(home)
        // The next play must put the served content back into the damaged jar.
        assertEquals("lib-a 1.0.0", File(runDir(), "mods/lib-a.jar").readText())
        assertEquals("El juego se cerró por un archivo dañado: lo revisamos y reparamos.", estado(home).getString("nota"))
    }

    @Test
    fun aNativeCrashMovesToTheNextRenderer() {
        jugar(Escena.inicio())
        val lista = RendererManager.getRendererList()
        // In RendererManager's list, lista[0] is opengles3 and lista[1] is gl4es, so after the
        // crash the setting must move to gl4es and the note must name «GL4ES».
        Profiles.getSelectedProfile().repository.getVersionSetting("PokeAurora").renderer = lista[0].id
        val home = terminar("Fatal signal 11 (SIGSEGV)", 1)
        jugar(home)
        assertEquals(lista[1].id, Profiles.getSelectedProfile().repository.getVersionSetting("PokeAurora").renderer)
        assertTrue("«${lista[1].name}»" in estado(home).getString("nota"))
    }

    @Test
    fun safeModeWritesTheMinimalOptionsAtTheNextPlay() {
        jugar(Escena.inicio())
        val home = terminar("java.lang.IllegalStateException", 1)
        llamar(Escena.puente(home), "modoSeguro")
        jugar(home)
        val opciones = File(runDir(), "options.txt").readLines()
        assertTrue("renderDistance:2" in opciones && "graphicsMode:0" in opciones && "entityShadows:false" in opciones)
        assertTrue(estado(home).getString("nota").startsWith("Modo seguro:"))
    }

    @Test
    fun aNormalEndPutsTheFailedStartsBackToZero() {
        jugar(Escena.inicio())
        val home = terminar("java.lang.IllegalStateException", 1)
        assertEquals(1, estado(home).getInt("seguidos"))
        jugar(home)
        // The first exit, with code 1, makes seguidos 1; an end with code 0 and the line Stopping!
        // must bring it back to 0.
        assertEquals(0, estado(terminar("Stopping!", 0)).getInt("seguidos"))
    }
}
