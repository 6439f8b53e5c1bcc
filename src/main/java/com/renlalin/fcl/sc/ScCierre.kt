/*
 * Records why the game exited and hands control to ScReabrir. alSalir reads at most the last 64 KB
 * of the game log, classifies it by regex into a cause and advice text, stores a JSON record in
 * the "sc" preferences, reports the cause to ScAuto, then starts ScReabrir in a cleared task.
 * pendiente later returns that record once and removes it.
 */
package com.renlalin.fcl.sc

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Cuando el juego se cierra, guarda la causa leída del log y abre [ScReabrir].
 */
object ScCierre {

    private const val PREFS = "sc"
    private const val KEY = "cierre_pendiente"

    /**
     * Clasifica el cierre, lo deja pendiente en las preferencias y abre [ScReabrir]
     * en una tarea nueva.
     */
    @JvmStatic
    fun alSalir(activity: android.app.Activity, exitCode: Int, logPath: String?) {
        // A null path, a missing file or any read error gives an empty log, which classifies as
        // "otro".
        val log = runCatching {
            val f = logPath?.let(::File)
            if (f != null && f.isFile) leerCola(f) else ""
        }.getOrDefault("")
        val (causa, texto) = causa(log, exitCode)
        // Sólo las últimas 14 líneas no vacías del log.
        val detalles = log.lines().filter(String::isNotBlank).takeLast(14).joinToString("\n")
        val j = JSONObject()
            .put("codigo", exitCode)
            .put("causa", causa)
            .put("texto", texto)
            .put("detalles", detalles)
        // commit writes synchronously, so the record is stored before ScReabrir is launched.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, j.toString()).commit()
        ScAuto.cierreConError(activity, causa)
        activity.startActivity(
            android.content.Intent(activity, ScReabrir::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }

    fun pendiente(c: Context): String {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns "" when nothing is pending, and the record is removed on read, so it is handed
        // out only once.
        val v = p.getString(KEY, null) ?: return ""
        p.edit().remove(KEY).apply()
        return v
    }

    /**
     * Sólo la cola del log (los últimos 64 KB), para no leer un log inmenso.
     */
    private fun leerCola(f: File): String
        = f.inputStream().use { it.skip((f.length() - 65536).coerceAtLeast(0)); String(it.readBytes()) }

    /**
     * Clasifica el cierre según el log y devuelve la categoría y un texto que
     * dice al jugador qué hacer.
     */
    private fun causa(log: String, code: Int): Pair<String, String> = when {
        // Patterns are tried in order and the first match wins, so a log with both
        // OutOfMemoryError and SIGSEGV is classified "memoria".
        Regex("OutOfMemoryError|Java heap space|GC overhead limit|lowmemorykiller|Out of memory").containsMatchIn(log) ->
            "memoria" to "Tu celular se quedó sin memoria. Cierra otras apps o elige el modpack Lite en Jugar."
        // ".*" does not cross line breaks, so "requires" and "which is missing" must be on the
        // same log line.
        Regex("Incompatible mods found|Mod resolution failed|requires .* which is missing|Mod discovery failed").containsMatchIn(log) ->
            "mods" to "Un mod del modpack no arrancó. Toca «Reparar archivos» en el inicio y vuelve a intentarlo."
        // (?i) makes only this pattern case-insensitive, so "opengl" or "Vulkan" also match while
        // the other patterns stay case-sensitive.
        Regex("(?i)GLFW error|EGL_|eglMakeCurrent|GL_OUT_OF_MEMORY|OpenGL|Failed to create (the )?(window|context)|libGL|MobileGlues|vulkan").containsMatchIn(log) ->
            "graficos" to "La tarjeta gráfica del celular dio un error. Prueba otro renderizador en Ajustes."
        Regex("Mixin apply failed|MixinApplyError|InvalidInjectionException").containsMatchIn(log) ->
            "mixin" to "Un mod falló al cargar. Toca «Reparar archivos» en el inicio y vuelve a intentarlo."
        Regex("SIGSEGV|SIGABRT|Fatal signal").containsMatchIn(log) ->
            "nativo" to "El juego se cerró por un fallo del sistema del celular. Vuelve a intentarlo; si se repite, prueba otro renderizador en Ajustes."
        else ->
            "otro" to "El juego se cerró con un error (código $code). Vuelve a intentarlo; si se repite, envíanos el informe."
    }
}
