/*
 * Checks the home screen's state and the choices made through its page bridge. Each test builds
 * the home with Escena.inicio, reads its JSON state with estado and calls bridge methods with
 * llamar. Some tests then play and look at the installed files or at the launch arguments logged
 * in latest.log.
 */
package com.renlalin.fcl

import com.renlalin.fcl.Escena.estado
import com.renlalin.fcl.Escena.jugar
import com.renlalin.fcl.Escena.libre
import com.renlalin.fcl.Escena.puente
import com.renlalin.fcl.Escena.runDir
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** What the home page shows and the choices it offers, from the real values. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun antes() {
        Escena.preparar()
    }

    @Test
    fun on6GbTheCardRecommendsLiteAndTheMemoryNoticeUsesTheSameFigures() {
        // 6144 MB is 6 GB, the figure the motivo text must quote against PRO's 10 GB.
        Escena.memoria(6144)
        val home = Escena.inicio()
        val lite = estado(home)
        val ficha = lite.getJSONObject("ficha")
        assertEquals("lite", ficha.getString("recomendado"))
        assertTrue(ficha.getString("motivo").startsWith("PRO necesita 10 GB de RAM y tu celular tiene 6 GB."))
        assertFalse(ficha.getBoolean("visto"))
        // With lite chosen there is no memory notice; it must appear once pro is chosen below.
        assertFalse(lite.getJSONObject("memoria").has("aviso"))
        llamar(puente(home), "marcarVisto")
        llamar(puente(home), "perfil", "pro")
        val pro = estado(home)
        assertTrue(pro.getJSONObject("ficha").getBoolean("visto"))
        // With pro chosen on 6 GB, the heap figure shown must be 2560 MB.
        assertEquals(2560, pro.getJSONObject("memoria").getInt("usada"))
        assertTrue(pro.getJSONObject("memoria").getString("aviso").contains("modpack PRO"))
    }

    @Test
    fun choosingProMakesTheNextPlayInstallTheProPack() {
        PackHost.publicar(perfil = "pro")
        val home = Escena.inicio()
        // The first play installs the lite pack; the second play, after the switch to pro, must
        // add the pro zip and remove the lite one.
        jugar(home)
        libre()
        llamar(puente(home), "perfil", "pro")
        jugar(home)
        assertTrue(File(runDir(), "resourcepacks/PokeAurora-pro.zip").isFile)
        assertFalse(File(runDir(), "resourcepacks/PokeAurora-lite.zip").exists())
    }

    @Test
    fun aTexturePackOutOfMemoryInTheLastRunIsShownOnce() {
        File(runDir(), "logs").mkdirs()
        // The log is written before the home is built, as if the last run left it: a resource-pack
        // warning followed by an out-of-memory error.
        File(runDir(), "logs/latest.log").writeText("[Render thread/WARN]: Caught error loading resourcepacks\n" +
            "[Render thread/ERROR]: java.lang.OutOfMemoryError: Java heap space\n")
        val home = Escena.inicio()
        assertTrue(JSONObject(estado(home).getString("packFallido")).getString("texto").startsWith("La última vez el juego se quedó sin memoria"))
        // The notice is given on the first read and is empty on the next.
        assertEquals("", estado(home).getString("packFallido"))
    }

    @Test
    fun noticesSwitchedOffReachTheGameAsAvisosZero() {
        val home = Escena.inicio()
        llamar(puente(home), "avisos", false)
        assertFalse(estado(home).getBoolean("avisos"))
        jugar(home)
        // The launch arguments are joined with spaces, so the trailing space checks that the whole
        // value is 0.
        assertTrue(File(runDir(), "logs/latest.log").readText().contains("-Dsc.avisos=0 "))
    }
}
