/*
 * Checks SplashActivity's two paths apart from a normal first install. With the runtime folders
 * already present, it shows no content and opens the home. When the components cannot be copied,
 * its welcome page reports an error.
 */
package com.renlalin.fcl

import android.Manifest
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The welcome's other ways: a second start, and a component that cannot be installed. */
@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun aSecondStartOpensTheHomeAtOnce() {
        listOf("java17", "lwjgl3").forEach { File(Escena.app.filesDir, "runtime/$it").mkdirs() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The root view has no children: the splash shows nothing before handing over to
        // MainActivity.
        assertEquals(0, splash.binding.root.childCount)
        Escena.iniciada(MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aComponentThatCannotBeCopiedSaysSo() {
        File(Escena.app.filesDir, "runtime").writeText("") // a file where the components' folder goes
        Escena.limpiarScripts()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Escena.app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        llamar(Escena.puente(splash, "SCB"), "empezar")
        Escena.esperarScript("scBienvenida.error(")
    }
}
