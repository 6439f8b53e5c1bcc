/*
 * Reacts to the system's own-package-replaced broadcast by relaunching SplashActivity and posting
 * a notification with the new version name. Tapping the notification opens the same activity,
 * because one Intent feeds both the direct start and the PendingIntent.
 */
package com.renlalin.fcl.sc

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.renlalin.fcl.R
import com.renlalin.fcl.activity.SplashActivity

/**
 * Tras actualizarse la app (MY_PACKAGE_REPLACED) vuelve a abrir el launcher y
 * mete una notificacion con la version nueva que, al tocarla, lo abre de nuevo.
 */
class ScActualizada : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action is ignored, so nothing is launched or posted.
        if (i.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val vuelta = Intent(c, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A receiver context has no task of its own, hence NEW_TASK. Any failure to start is
        // swallowed so the notification is still posted.
        try { c.startActivity(vuelta) } catch (_: Throwable) {}
        val gestor = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        gestor.createNotificationChannel(
            NotificationChannel(
                CANAL,
                "Actualizaciones de la app",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // Falls back to an empty string when the lookup fails or versionName is null, so the title
        // then carries no version.
        val version = runCatching {
            c.packageManager.getPackageInfo(c.packageName, 0).versionName
        }.getOrNull().orEmpty()
        val alDarClick = PendingIntent.getActivity(
            c,
            0,
            vuelta,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A fixed ID means a later update replaces this notification instead of adding another.
        // Errors while posting are ignored.
        runCatching {
            gestor.notify(
                ID,
                NotificationCompat.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.ic_stat_pokeaurora)
                    .setColor(-0xA72201)
                    .setContentTitle("Astrolito actualizado a la $version")
                    .setContentText("Toca para volver a abrirlo.")
                    .setContentIntent(alDarClick)
                    .setAutoCancel(true) // se quita tambien al tocarla
                    .build()
            )
        }
    }

    private companion object {
        const val CANAL = "sc_actualizaciones"
        const val ID = 7301
    }
}
