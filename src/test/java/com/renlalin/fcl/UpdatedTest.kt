/*
 * Checks the broadcasts that follow an app update. ACTION_MY_PACKAGE_REPLACED, sent to this app's
 * package, must start SplashActivity and post one notification that opens it. ScActualizada called
 * directly with ACTION_BOOT_COMPLETED must start and post nothing.
 */
package com.renlalin.fcl

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.renlalin.fcl.activity.SplashActivity
import com.renlalin.fcl.sc.ScActualizada
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After the app is updated: the launcher opens again and a notification tells the new version. */
@RunWith(RobolectricTestRunner::class)
class UpdatedTest {
    /**
     * A getter, so each use reads the notifications posted so far.
     */
    private val avisos get() = shadowOf(Escena.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun thePackageReplacedBroadcastReopensTheLauncherAndNotifies() {
        Escena.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(Escena.app.packageName))
        // Idling the main looper delivers the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        Escena.iniciada(SplashActivity::class.java)
        val aviso = avisos.single()
        assertEquals("Astrolito actualizado a la 1.0.0", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(SplashActivity::class.java.name, shadowOf(aviso.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun anyOtherActionStartsAndPostsNothing() {
        // onReceive is called directly, so only the receiver's own code runs.
        ScActualizada().onReceive(Escena.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(avisos.isEmpty())
        assertNull(shadowOf(Escena.app as android.app.Application).nextStartedActivity)
    }
}
