/*
 * Builds anonymous notices from a fixed code plus a few filtered fields and sends them as a GET
 * query from one background daemon thread. enviar checks the user switch stored in
 * SharedPreferences, applies a per-code one-minute limit, assembles the fields and hands the
 * request to the executor. clase reduces an exception to a value that can travel as a field.
 */
package com.renlalin.fcl.sc

import android.content.Context

import com.renlalin.fclcore.util.Logging

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.logging.Level

/**
 * Avisos anonimos: un CODIGO fijo mas unos pocos campos saneados (version,
 * perfil, sistema y extras de una letra con valores sanos). NUNCA se lleva el
 * log ni mensajes de error con texto libre.
 */
object ScAvisos {
    const val INESPERADO = "SC-43"
    const val INSTALAR = "SC-40"
    const val DESCARGA_PARADA = "SC-41"
    const val REPARAR = "SC-42"
    const val SIN_ESPACIO = "SC-44"
    const val CIERRE = "SC-45"
    const val ARRANQUE_LENTO = "SC-47" // arranque o preparacion muy lentos

    private const val KEY_ENVIAR = "enviar_errores"
    private const val PREFS = "sc"
    /**
     * Holds the last send time per code in memory only, so the limit restarts with the process.
     */
    private val enviados = ConcurrentHashMap<String, Long>()
    /**
     * A single daemon thread runs requests one after another and never keeps the process alive.
     */
    private val fondo = Executors.newSingleThreadExecutor {
        Thread(it, "SC Avisos").apply { isDaemon = true }
    }

    // Lista vacia: de momento los avisos no se mandan a ningun sitio.
    private val HOSTS = listOf<String>()

    /** Valores permitidos en los campos del aviso. */
    private val SANO = Regex("^[A-Za-z0-9._-]{1,60}$")

    // Activo por defecto.
    fun activo(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENVIAR, true)

    fun setActivo(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENVIAR, on).apply()
    }

    /** Manda el aviso. De `extra` solo se quedan las claves de una letra que no
     *  pisan un campo fijo y cuyo valor es sano. */
    fun enviar(context: Context, codigo: String, extra: Map<String, String> = emptyMap()) {
        if (!activo(context)) return
        // Como mucho uno por codigo y minuto.
        val ahora = System.currentTimeMillis()
        val ultimo = enviados[codigo]
        if (ultimo != null && ahora - ultimo < 60_000) return
        // The time is recorded before sending, so a failed request still counts towards the limit.
        enviados[codigo] = ahora
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"
        // Unknown or missing profiles fall back to movil.
        val perfil = when (ScPack.profile(context)) {
            "pro" -> "movilpro"; "lite" -> "movillite"; else -> "movil"
        }
        val campos = linkedMapOf(
            "c" to codigo,
            "v" to version,
            "p" to perfil,
            "r" to "normal",
            "a" to "android",
        )
        extra.forEach { (k, v) ->
            if (k.matches(Regex("^[a-z]$")) && k !in campos && SANO.matches(v)) campos[k] = v
        }
        // Keys keep the insertion order of the linked map, and values are URL-encoded as UTF-8.
        val query = campos.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        fondo.execute {
            for (base in HOSTS) {
                // Each base is tried in order with 5 s timeouts. Only a 200 response stops the
                // loop, and any exception counts as a failure.
                val ok = runCatching {
                    val c = URL("$base/launcher/informe.txt?$query").openConnection() as HttpURLConnection
                    c.connectTimeout = 5000; c.readTimeout = 5000
                    c.setRequestProperty("User-Agent", "SC-Launcher-Movil/$version")
                    try { c.responseCode == 200 } finally { c.disconnect() }
                }.getOrDefault(false)
                if (ok) break
            }
            Logging.LOG.log(Level.INFO, "SC: anonymous notice $codigo sent")
        }
    }

    /** Solo el nombre simple de la clase de la excepcion, nunca su mensaje;
     *  "Otro" si no es un valor sano. */
    fun clase(e: Throwable): String {
        val nombre = e.javaClass.simpleName
        // Anonymous classes have an empty simple name, which fails the one-to-sixty length rule
        // and yields "Otro".
        return if (SANO.matches(nombre)) nombre else "Otro"
    }
}
