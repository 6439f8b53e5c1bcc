/*
 * Sizes the game heap for the PokeAurora instance and reports memory trouble. Every decision
 * combines two numbers: the device total from MemoryUtils, turned into a usable ceiling by tope,
 * and the per-profile minimum and ideal from necesidad. heapMb and cabeMovil read these directly,
 * and estado builds a JSON warning before launch. After a launch, packFallido reads the run
 * directory's latest.log to spot an out-of-memory failure while loading resource packs. The only
 * state kept is a SharedPreferences signature, so each log is judged just once.
 */
package com.renlalin.fcl.sc

import android.content.Context
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fcl.setting.VersionSetting
import com.renlalin.fclcore.util.platform.MemoryUtils
import org.json.JSONObject
import java.io.File
import kotlin.math.min

/**
 * Memoria del modpack PokeAurora: calcula el heap de "Automática" según el perfil del
 * modpack, avisa antes de jugar si la memoria no alcanza y detecta en el log del último
 * intento un OutOfMemoryError al cargar el pack de texturas.
 */
object ScMemoria {

    /**
     * Holds the lastModified:length signature of the last log that packFallido scanned.
     */
    private const val KEY_LOG_VISTO = "pack_oom_log_visto"
    private const val PREFS = "sc"

    /** Memoria total (MB) desde la cual no se avisa que el modpack PRO es pesado para el celular. */
    const val PRO_TOTAL_MINIMO = 9728

    /** Heap máximo útil (MB) para una memoria total dada, en múltiplos de 256 y nunca menor a 768. */
    private fun tope(total: Int) = (min(total - 2560, total * 45 / 100) / 256 * 256).coerceAtLeast(768)

    /** Heap MÍNIMO viable ([minimo]) y el que se asigna en Automática ([ideal]), por perfil. */
    private fun necesidad(perfil: String) = when (perfil) {
        "pro" -> Necesidad(3072, 4096)
        "lite" -> Necesidad(1024, 2048)
        else -> Necesidad(2048, 3072) // movil y cualquier otro perfil
    }

    /** ¿El heap máximo alcanzable en este celular llega al mínimo del modpack movil? */
    fun cabeMovil(c: Context): Boolean =
        tope(MemoryUtils.getTotalDeviceMemory(c)) >= necesidad("movil").minimo

    /** Heap de "Automática": el ideal del perfil, acotado por el tope del celular. */
    private fun automatica(c: Context, perfil: String): Int {
        val total = MemoryUtils.getTotalDeviceMemory(c)
        // With 8192 MB total, tope is min(5632, 3686) = 3686, rounded down to 3584. The pro
        // profile's ideal of 4096 is therefore cut to 3584, while lite keeps its 2048.
        return min(necesidad(perfil).ideal, tope(total))
    }

    /**
     * Heap (MB) con el que se lanza la instancia, o -1 si no es PokeAurora o su memoria no
     * está en automática.
     */
    @JvmStatic
    fun heapMb(c: Context, version: String, vs: VersionSetting): Int {
        // Uses the installed profile, whereas estado uses ScPack.profile. Any other version name,
        // or manual memory, yields -1 so the caller keeps its own setting.
        if (version == "PokeAurora" && vs.isAutoMemory) return automatica(c, ScPack.installedProfile(c))
        return -1
    }

    /**
     * Heap sizes in MB: minimo is what estado and cabeMovil test against, and ideal is what
     * automatica asks for before capping.
     */
    private class Necesidad(val minimo: Int, val ideal: Int)

    /**
     * Estado de memoria del perfil, calculado antes de lanzar.
     *  - aviso: texto si no conviene jugar así (ausente si no hay nada que avisar).
     *  - usada/necesaria: MB, informativos.
     */
    fun estado(c: Context, vs: VersionSetting): JSONObject {
        val perfil = ScPack.profile(c)
        val need = necesidad(perfil)
        val total = MemoryUtils.getTotalDeviceMemory(c)
        /**
         * Auto memory is judged by the same capped value heapMb would launch with; manual memory
         * is judged by the user's maxMemory.
         */
        val usada = if (vs.isAutoMemory) automatica(c, perfil) else vs.maxMemory
        val o = JSONObject().put("usada", usada).put("necesaria", need.minimo)
        /**
         * This notice fires only when the heap is enough, so it and the low-memory notices below
         * are mutually exclusive and never overwrite each other.
         */
        if (perfil == "pro" && total < PRO_TOTAL_MINIMO && usada >= need.minimo) {
            // Shows one decimal with a comma, e.g. 7680 MB gives 7,5.
            val gb = "%.1f".format(total / 1024f).replace('.', ',')
            o.put("aviso", "Tu celular tiene $gb GB de memoria y el modpack PRO está pensado para 10 GB o más: Android puede cerrar el juego mientras carga. Te recomendamos el modpack Lite.")
        }
        /**
         * A manual setting that auto mode could fix gets the settings hint before any profile
         * advice. With 4096 MB total, tope is 1536, below movil's 2048, so even a manual 1024
         * falls through to the device-memory message.
         */
        if (usada < need.minimo) {
            o.put("aviso", when {
                // Memoria manual baja, pero el celular daría lo necesario en Automática.
                !vs.isAutoMemory && tope(total) >= need.minimo ->
                    "Elegiste $usada MB de memoria y el modpack necesita al menos ${need.minimo} MB para cargar el pack de texturas. Activa «Automática» en Ajustes."

                perfil == "pro" -> "Tu celular tiene poca memoria para el modpack PRO: puede que Android cierre el juego mientras carga las texturas del servidor. Te recomendamos el modpack Lite."

                perfil == "movil" -> "Tu celular tiene poca memoria para el modpack: puede que el juego entre sin las texturas del servidor. Te recomendamos el modpack Lite en Ajustes."

                else -> "Tu celular tiene poca memoria para el modpack: puede que el juego entre sin las texturas del servidor. Cierra las demás apps antes de jugar."
            })
        }
        return o
    }

    // --- Detección del OOM por pack de texturas ---

    /**
     * Si el último intento se quedó sin memoria al cargar el pack de texturas, devuelve el
     * aviso (JSON {"texto"}); si no, o si ese log ya se revisó, "".
     */
    fun packFallido(c: Context): String {
        // Any failure while resolving the run directory is treated as having no log.
        val f = runCatching {
            val d = Profiles.getSelectedProfile().repository.getRunDirectory("PokeAurora")
            File(d, "logs/latest.log")
        }.getOrNull()
        if (f == null || !f.isFile) return ""
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The signature is stored before scanning, so a given log version yields its warning at
        // most once, even when the scan finds nothing.
        val sig = "${f.lastModified()}:${f.length()}"
        if (p.getString(KEY_LOG_VISTO, null) == sig) return "" // ya lo vimos una vez
        p.edit().putString(KEY_LOG_VISTO, sig).apply()

        var oom = false
        // Busca un OutOfMemoryError hasta 3 líneas después del error de carga de resourcepacks.
        var marca = -1
        var n = 0
        f.bufferedReader().useLines { seq ->
            for (l in seq) {
                if (l.contains("Caught error loading resourcepacks")) {
                    marca = n
                } else if (marca >= 0 && n - marca <= 3 && l.contains("OutOfMemoryError")) {
                    oom = true
                    break
                }
                n++
            }
        }
        if (!oom) return ""

        // Manual memory is checked first, since raising or automating it is the direct remedy;
        // otherwise the text depends on the installed profile.
        val vs = runCatching { Profiles.getSelectedProfile().repository.getVersionSetting("PokeAurora") }.getOrNull()
        val texto = if (vs != null && !vs.isAutoMemory) {
            "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. Activa «Memoria automática» en Ajustes o sube la memoria."
        } else if (ScPack.installedProfile(c) == "pro") {
            "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. Cierra las demás apps antes de jugar o cambia al modpack Lite en Jugar."
        } else if (ScPack.installedProfile(c) == "movil") {
            // Only the movil branch calls ScAuto.sinMemoria before returning its text, and it runs
            // once per new log that shows the failure.
            ScAuto.sinMemoria(c)
            "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. Al tocar JUGAR se instalará el modpack Lite, que necesita menos memoria."
        } else {
            "La última vez el juego se quedó sin memoria y entraste sin las texturas del servidor. Cierra las demás apps antes de jugar."
        }
        return JSONObject().put("texto", texto).toString()
    }
}
