/*
 * Plays through the home screen's bridge and checks what the pack preparation leaves behind: mods,
 * resource packs, options, the version setting and the host's access log. Each test builds the
 * home, calls jugar or another bridge method, and waits for the page script that marks the
 * outcome. conFondoRetenido holds ScPack's download lock so that a play can be checked while it
 * waits for the background preparation.
 */
package com.renlalin.fcl

import android.app.Application
import android.app.Notification
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.renlalin.fcl.Escena.esperarScript
import com.renlalin.fcl.Escena.jugar
import com.renlalin.fcl.Escena.libre
import com.renlalin.fcl.Escena.puente
import com.renlalin.fcl.Escena.runDir
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fcl.sc.ScServicioDescarga
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.locks.ReentrantLock

/** JUGAR: ScPack's preparation of the pack through the install pipeline, against the stub host. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @Before
    fun antes() {
        Escena.preparar()
    }

    @Test
    fun firstPlayInstallsThePackAndLaunches() {
        val home = Escena.inicio()
        // A download cut short: the rest comes with Range.
        val accesos = File("target/stub-host/logs/access.log")
        // Only access-log lines added after this count are checked below.
        val antes = accesos.readLines().size
        // The cache gets a .part file holding the first 100 bytes of the served pack, so the
        // download must resume from there and the host must answer 206.
        File(FCLPath.CACHE_DIR, "sc-pack-1.0.0.mrpack.part").apply { parentFile.mkdirs() }.writeBytes(File(PackHost.www, "packs/lite-1.0.0.mrpack").readBytes().copyOf(100))
        jugar(home)
        libre()
        // The download service was in the foreground with its notification while the pack was prepared.
        val app = Escena.app as Application
        // Two service intents were queued. parar is taken first and the service is built with the
        // next one. Started with that one, the service must show the foreground notification;
        // started with parar, it must stop itself.
        val parar = shadowOf(app).nextStartedService
        val servicio = Robolectric.buildService(ScServicioDescarga::class.java, shadowOf(app).nextStartedService).create()
        assertEquals("Preparando PokeAurora", shadowOf(servicio.startCommand(0, 1).get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(servicio.withIntent(parar).startCommand(0, 2).get()).isStoppedBySelf)
        val s = Escena.scripts()
        assertTrue(s.any { "Descargando el modpack 1.0.0" in it } && s.any { "Descomprimiendo el modpack" in it })
        assertTrue(accesos.readLines().drop(antes).any { "GET /packs/lite-1.0.0.mrpack" in it && "\" 206 " in it })
        val dir = runDir()
        assertEquals("lib-a 1.0.0", File(dir, "mods/lib-a.jar").readText())
        assertFalse(File(dir, "mods/solo-servidor.jar").exists())
        assertTrue(File(dir, "mods/extra-1.0.0.jar").isFile && File(dir, "resourcepacks/PokeAurora-lite.zip").isFile)
        assertTrue("resourcePacks:[\"vanilla\",\"file/PokeAurora-lite.zip\"]" in File(dir, "options.txt").readLines())
        assertEquals("PokeAurora 1.2.0", File(dir, "mods/PokeAurora-1.2.0.jar").readText())
        val perfil = Profiles.getSelectedProfile()
        assertEquals("PokeAurora", perfil.selectedVersion)
        val vs = perfil.repository.getVersionSetting("PokeAurora")
        assertEquals("modpack-host.example", vs.serverIp)
        // The pack's JVM flags must end javaArgs, followed by -Dsc.avisos=1, since notices were
        // not switched off.
        assertTrue(vs.javaArgs.endsWith("-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=50 -XX:+UseStringDeduplication -Dsc.avisos=1"))
    }

    @Test
    fun withoutTheHostAFirstPlaySaysOfflineAndAnInstalledPackPlaysOffline() {
        val home = Escena.inicio()
        PackHost.caido {
            llamar(puente(home), "jugar")
            // With the host down, a first play has no pack installed and must end in the Sin
            // conexión error.
            esperarScript("scApp.error(\"Sin conexión\"")
            libre()
        }
        jugar(home)
        libre()
        // After the play above installed the pack, a play with the host down must still launch.
        PackHost.caido { jugar(home) }
        libre()
    }

    @Test
    fun repairPutsBackDamagedFilesAndSaysAllIsWell() {
        val home = Escena.inicio()
        jugar(home)
        libre()
        File(runDir(), "mods/lib-a.jar").writeText("dañado")
        // One mod is damaged and another deleted; reparar must restore both and report that all
        // files are fine.
        File(runDir(), "mods/extra-1.0.0.jar").delete()
        llamar(puente(home), "reparar")
        esperarScript("Todos los archivos están bien.")
        assertEquals("lib-a 1.0.0", File(runDir(), "mods/lib-a.jar").readText())
        assertEquals("extra 1.0.0", File(runDir(), "mods/extra-1.0.0.jar").readText())
    }

    @Test
    fun aNewPackVersionIsInstalledInPlaceKeepingThePlayersOptions() {
        val home = Escena.inicio()
        jugar(home)
        libre()
        val opciones = File(runDir(), "options.txt")
        // The player's own changes are renderDistance set to 3, an added fov line and a jar of
        // their own; the update must keep all three.
        opciones.writeText(opciones.readText().replace(Regex("renderDistance:\\d+"), "renderDistance:3") + "fov:0.75\n")
        File(runDir(), "mods/propio.jar").writeText("del jugador")
        PackHost.publicar(version = "1.1.0")
        jugar(home)
        assertTrue(Escena.scripts().any { "Actualizando el modpack" in it })
        assertFalse(File(runDir(), "mods/extra-1.0.0.jar").exists())
        assertTrue(File(runDir(), "mods/propio.jar").isFile)
        assertEquals("lib-a 1.1.0", File(runDir(), "mods/lib-a.jar").readText())
        assertTrue(File(runDir(), "mods/extra-1.1.0.jar").isFile)
        val lineas = opciones.readLines()
        assertTrue("fov:0.75" in lineas && "renderDistance:3" in lineas)
        assertEquals("1.1.0", ScPack.installedVersion(home))
    }

    @Test
    fun aPackWithAnotherHashOrFromAnotherHostIsRefused() {
        val home = Escena.inicio()
        val manifiesto = File(PackHost.www, "movil/pack-lite.json")
        val bueno = manifiesto.readText()
        // With the manifest's sha256 replaced, JUGAR must end in the Descarga dañada error.
        manifiesto.writeText(bueno.replace(Regex("\"sha256\":\"\\w+\""), "\"sha256\":\"${"0".repeat(64)}\""))
        llamar(puente(home), "jugar")
        esperarScript("scApp.error(\"Descarga dañada\"")
        libre()
        // A pack pointed at another host must be refused, and the refusal shows as the Sin
        // conexión error.
        manifiesto.writeText(bueno.replace("video.modpack-host.example", "cdn.modrinth.com"))
        llamar(puente(home), "jugar")
        esperarScript("scApp.error(\"Sin conexión\"")
    }

    @Test
    fun cancelStopsADownload() {
        val home = Escena.inicio()
        // With the pack file gone from the host, the download fails and is retried, which gives
        // the test time to cancel.
        File(PackHost.www, "packs/lite-1.0.0.mrpack").delete()
        llamar(puente(home), "jugar")
        esperarScript("reintentando en")
        llamar(puente(home), "cancelar")
        esperarScript("scApp.cancelado()")
    }

    /** The home screen on Wi-Fi, its background preparation held in the download lock while its JUGAR waits and [mientras] runs. */
    private fun conFondoRetenido(mientras: (MainActivity) -> Unit = {}): MainActivity {
        val cm = Escena.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Both fields are private and static in ScPack, hence the reflection and the null
        // receiver; ultimoFondo is set to 0 each time this helper runs.
        ScPack::class.java.getDeclaredField("ultimoFondo").apply { isAccessible = true }.setLong(null, 0L)
        val descarga = ScPack::class.java.getDeclaredField("descargaLock").apply { isAccessible = true }.get(null) as ReentrantLock
        // The test thread holds this lock, so ScPack code that takes it waits until the finally
        // block releases it, even if mientras throws.
        descarga.lock()
        try {
            return Escena.inicio().also {
                llamar(puente(it), "jugar")
                esperarScript("Terminando una revisión de archivos")
                mientras(it)
            }
        } finally {
            descarga.unlock()
        }
    }

    @Test
    fun aPlayDuringTheBackgroundPreparationWaitsForItThenLaunches() {
        val home = conFondoRetenido()
        Escena.iniciada(JVMActivity::class.java)
        assertTrue(File(FCLPath.CACHE_DIR, "sc-pack-1.0.0.mrpack").isFile)
        assertEquals("1.0.0", ScPack.installedVersion(home))
    }

    @Test
    fun aCancelledPlayThatWaitsForTheBackgroundPreparationNeverStarts() {
        conFondoRetenido { llamar(puente(it), "cancelar"); esperarScript("scApp.cancelado()") }
        libre()
        // The half-second pause gives a late start time to be queued before the started activities
        // are drained.
        Thread.sleep(500)
        libre()
        // generateSequence drains every queued activity intent, stopping at the first null, and
        // none may be the game activity.
        assertTrue(generateSequence { shadowOf(Escena.app as Application).nextStartedActivity }
            .none { it.component?.className == JVMActivity::class.java.name })
    }
}
