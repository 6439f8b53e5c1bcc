package com.renlalin.fcl.sc

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import com.renlalin.fcl.R

/**
 * Servicio en primer plano con su notificación mientras se prepara el modpack,
 * para que Android no corte la descarga si el jugador sale de la app.
 */
class ScServicioDescarga : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val gestor = getSystemService(NotificationManager::class.java)
        gestor.createNotificationChannel(
            NotificationChannel(CANAL, "Preparación del modpack", NotificationManager.IMPORTANCE_LOW)
        )
        val aviso = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_pokeaurora)
            .setContentTitle("Preparando PokeAurora")
            .setContentText("Descargando e instalando el modpack…")
            .setOngoing(true)
            .build()
        // Siempre en primer plano antes de parar: Android cierra la app si un servicio
        // pedido con startForegroundService se para sin haberlo hecho.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ID, aviso)
        if (intent?.action == PARAR) stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        private const val CANAL = "sc_descarga"
        private const val ID = 7302
        private const val PARAR = "parar"

        @JvmStatic
        fun empezar(activity: Activity) {
            runCatching { activity.startForegroundService(Intent(activity, ScServicioDescarga::class.java)) }
        }

        @JvmStatic
        fun terminar(activity: Activity) {
            runCatching { activity.startService(Intent(activity, ScServicioDescarga::class.java).setAction(PARAR)) }
        }
    }
}
