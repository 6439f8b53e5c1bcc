/*
 * Builds a display-ready JSON card of the device, with a PRO or Lite recommendation, a
 * plain-language reason and warnings, and tracks in preferences whether the card was seen. ficha
 * takes RAM from MemoryUtils, tier and graphics name from ScAuto and free space from StatFs, then
 * derives every message from those same values. modelo, procesador and prop only read build fields
 * and system properties.
 */
package com.renlalin.fcl.sc

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.renlalin.fclcore.util.platform.MemoryUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Ficha del celular del jugador (modelo, RAM, gráficos, procesador, espacio libre)
 * con la recomendación entre PRO y Lite y el motivo en palabras sencillas.
 */
object ScCelular {

    private const val PREFS = "sc"
    private const val K_VISTO = "celular_visto"

    /** Por debajo de este espacio libre se avisa al jugador. */
    private const val LIBRE_MINIMO_MB = 3072L

    /** ¿El jugador ya abrió esta ficha alguna vez? */
    fun visto(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_VISTO, false)
    /**
     * apply writes in the background, but visto called afterwards in the same process already
     * reads true from the in-memory preferences.
     */
    fun marcarVisto(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_VISTO, true).apply()

    /**
     * Ficha completa, ya lista para mostrar. Pura lectura: no toca nada.
     * El motivo de la recomendación usa la misma cifra de RAM que se muestra.
     */
    fun ficha(c: Context): JSONObject {
        val ramMb = MemoryUtils.getTotalDeviceMemory(c)
        val gama = ScAuto.gama(c)
        val gpu = ScAuto.gpu(c)
        // -1 marks free space as unknown: it raises no warning and leaves "libre" empty.
        val libreMb = try {
            StatFs(Environment.getExternalStorageDirectory().path).availableBytes / (1024 * 1024)
        } catch (_: Throwable) {
            -1L
        }

        // PRO sólo cuando alcanzan tanto la RAM como los gráficos.
        val pro = ramMb >= ScMemoria.PRO_TOTAL_MINIMO && gama == "alta"
        // Formats with a US locale so the decimal is a dot, turns it into a comma and drops a
        // trailing ",0", so 12288 MB gives "12" and 6000 MB gives "5,9".
        val ramGb = String.format(Locale.US, "%.1f", ramMb / 1024.0).replace('.', ',').removeSuffix(",0")
        val conclusion = when {
            pro ->
                "Tu celular tiene $ramGb GB de RAM y gráficos potentes: puede con el modpack completo, " +
                    "con animaciones, partículas y Voice Chat."
            // Any RAM below 9728 MB lands here whatever the tier, so the else branch means enough
            // RAM with a tier other than "alta".
            ramMb < ScMemoria.PRO_TOTAL_MINIMO ->
                "PRO necesita 10 GB de RAM y tu celular tiene $ramGb GB. " +
                    "Con Lite el juego va más fluido y Android no lo cierra mientras carga. " +
                    "Tienes los mismos Pokémon, misiones y RotomNav."
            else ->
                "Tienes RAM de sobra, pero los gráficos de tu celular no llegan para PRO. " +
                    "Con Lite el juego va más fluido y tienes los mismos Pokémon, misiones y RotomNav."
        }

        val avisos = JSONArray()
        // The range 0 to 3071 excludes the unknown -1, and unlike the RAM figure the ",0" is kept,
        // so 2048 MB reads "2,0".
        if (libreMb in 0 until LIBRE_MINIMO_MB) {
            val libreGb = String.format(Locale.US, "%.1f", libreMb / 1024.0).replace('.', ',')
            avisos.put("Te quedan $libreGb GB libres. Libera espacio: el juego necesita unos 3 GB.")
        }
        if (gama == "baja") {
            avisos.put("Tu celular es de gama de entrada: la primera carga puede tardar varios minutos. " +
                "Si se traba, la app baja los gráficos sola.")
        }

        // The graphics name loses "(TM)" and repeated whitespace, and a blank result becomes "No
        // detectados".
        return JSONObject()
            .put("modelo", modelo())
            .put("ram", "$ramGb GB")
            .put("graficos", gpu.replace("(TM)", "").replace(Regex("\\s+"), " ").trim()
                .ifEmpty { "No detectados" })
            .put("procesador", procesador())
            .put("android", "Android ${android.os.Build.VERSION.RELEASE}")
            .put("libre", if (libreMb < 0) "" else String.format(Locale.US, "%.1f GB", libreMb / 1024.0).replace('.', ','))
            .put("gama", gama)
            .put("recomendado", if (pro) "pro" else "lite")
            .put("motivo", conclusion)
            .put("avisos", avisos)
            .put("visto", visto(c))
    }

    /**
     * Fabricante + modelo comercial. Primero las props de marketing; si no
     * están, Build.MODEL. La marca va delante si el modelo no la trae ya.
     */
    private fun modelo(): String {
        // The first non-blank property in this order wins, and prop gives "" on failure, so
        // unreadable properties are skipped.
        val marketing = listOf(
            "ro.product.marketname",
            "ro.vendor.product.marketname",
            "ro.product.vendor.marketname",
            "ro.config.marketing_name",
            "ro.vendor.oplus.market.name",
            "ro.oppo.market.name",
        ).firstNotNullOfOrNull { prop(it).takeIf(String::isNotBlank) }
        var fab = android.os.Build.MANUFACTURER
        if (fab.isNotEmpty()) fab = fab[0].titlecase(Locale.ROOT) + fab.substring(1)
        val mod = marketing ?: android.os.Build.MODEL
        // The case-insensitive prefix check avoids a doubled brand, so "Samsung Galaxy" with
        // manufacturer "Samsung" stays as is, and an empty manufacturer always matches and leaves
        // only the model.
        return if (mod.startsWith(fab, ignoreCase = true)) mod else "$fab $mod"
    }

    /** SoC real + cantidad de núcleos. */
    private fun procesador(): String {
        // SOC_MODEL exists from API 31, and a blank or "unknown" value falls back to
        // Build.HARDWARE; if that is blank too, only the core count remains, e.g. "8 núcleos".
        val soc = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && android.os.Build.SOC_MODEL.let { it.isNotBlank() && it != "unknown" })
            android.os.Build.SOC_MODEL
        else null
        val nucleos = Runtime.getRuntime().availableProcessors()
        return listOfNotNull(soc ?: android.os.Build.HARDWARE.ifBlank { null }, "$nucleos núcleos")
            .joinToString(" · ")
    }

    /** getprop por reflexión; "" si falla. */
    private fun prop(k: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, k) as String
    } catch (_: Throwable) {
        ""
    }
}
