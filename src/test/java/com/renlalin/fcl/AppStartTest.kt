/*
 * Runs the app's first start under Robolectric. It publishes the stub pack and sets 8192 MB of
 * memory, then drives the welcome page through its bridge object as page script would. Next it
 * builds each following activity from the intent the app started and checks the scripts the app
 * sent in order. It ends by printing the game log and asserting the selected version. mostrar()
 * prints each recorded script once, across all screens.
 */
package com.renlalin.fcl

import android.Manifest
import android.view.ViewGroup
import android.webkit.WebView
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.fcl.sc.ScBienvenida
import com.renlalin.fcl.setting.Profiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start in its host here: SplashActivity launched as Android would on a first start,
 * against the stub pack host, with a new user's taps; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * How many recorded scripts have already been printed.
     */
    private var vistos = 0

    private fun mostrar(titulo: String, web: WebView? = null) {
        // The shadow's lastLoadedUrl is the last URL the page was told to load.
        if (web != null) println("[$titulo] page ${shadowOf(web).lastLoadedUrl}")
        // Example: with 3 scripts recorded and vistos at 1, this prints the second and third and
        // sets vistos to 3.
        Escena.scripts().drop(vistos).forEach { println("[$titulo] script $it") }
        vistos = Escena.scripts().size
    }


    @Test
    fun start() {
        PackHost.publicar()
        // The shadow ActivityManager then reports 8192 MB of total memory.
        Escena.memoria(8192)
        // setup() takes the activity through create, start and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val bienvenida = splash.binding.root.getChildAt(0) as WebView
        val scb = shadowOf(bienvenida).getJavascriptInterface("SCB")
        mostrar("Bienvenida", bienvenida)
        // llamar invokes the first declared method with that name by reflection, so overloads are
        // not told apart.
        println("[Bienvenida] SCB.version() = ${llamar(scb, "version")}")
        llamar(scb, "empezar")
        // The wait passes once a script containing that text is recorded, or fails after 60 s and
        // shows the last five scripts.
        Escena.esperarScript("scBienvenida.permiso()")
        mostrar("Bienvenida")
        shadowOf(splash.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Request code 1 with grant result 0, the value of PackageManager.PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        Escena.esperarScript("scBienvenida.listo()")
        mostrar("Bienvenida")
        llamar(scb, "empezar")
        // iniciada() waits until the splash has started MainActivity and returns that intent.
        val home = Robolectric.buildActivity(MainActivity::class.java, Escena.iniciada(MainActivity::class.java)).setup().get()
        assertTrue(splash.isFinishing && !ScBienvenida.visible())
        // substringAfter keeps what follows the first "&& ", or the whole script when it has none.
        val enviados = Escena.scripts().map { it.substringAfter("&& ") }
        // Only the first two and the last two scripts are fixed; any progress scripts in between
        // can vary.
        assertEquals(listOf("scBienvenida.permiso()", "scBienvenida.esperando(); scBienvenida.progreso(0, 2, '')"), enviados.take(2))
        assertEquals(listOf("scBienvenida.progreso(2, 2, '')", "scBienvenida.listo()"), enviados.takeLast(2))
        val inicio = home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val sca = shadowOf(inicio).getJavascriptInterface("SCA")
        mostrar("Inicio", inicio)
        println("[Inicio] SCA.estado() = ${llamar(sca, "estado")}")
        llamar(sca, "jugar")
        // Pressing jugar must start JVMActivity, which is built from the intent it was started
        // with.
        val juego = Robolectric.buildActivity(JVMActivity::class.java, Escena.iniciada(JVMActivity::class.java)).setup().get()
        mostrar("Inicio")
        val log = File(Profiles.getSelectedProfile().repository.getRunDirectory("PokeAurora"), "logs/latest.log")
        // readText() throws when no log was written, which fails the test.
        println("[Juego] ${juego.javaClass.simpleName}, game log:\n${log.readText()}")
        assertEquals("PokeAurora", Profiles.getSelectedProfile().selectedVersion)
    }
}

/** Calls a bridge method the way a page does. */
fun llamar(puente: Any, metodo: String, vararg args: Any?): Any? =
    puente.javaClass.declaredMethods.first { it.name == metodo }.apply { isAccessible = true }.invoke(puente, *args)
