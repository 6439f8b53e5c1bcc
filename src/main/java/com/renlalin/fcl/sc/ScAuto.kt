/*
 * Tunes the game and launcher on its own between launches, keeping all state in the private "sc"
 * preferences. Crash reports from cierreConError schedule one-shot actions that the launch path
 * consumes once. antesDeJugar edits options.txt through opcion and leer, checking safe mode first,
 * then a one-time device-tier step, then stepping down or up based on what the previous session
 * recorded. vigilarRendimiento runs during play on a daemon thread and writes that record (K_LENTO
 * or K_BUENO), which the next antesDeJugar reads and clears. Each change leaves a one-time note
 * for the home screen.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.renlalin.fclauncher.bridge.FCLBridge
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.util.platform.MemoryUtils
import java.io.File
import org.json.JSONObject

// ─── Lo que la app afina sola ───────────────────────────────────────────────
// Ajustes que se hacen solos, en segundo plano; lo que se cambia se avisa con
// un mensajito en el home.
object ScAuto {
    private const val PREFS = "sc"
    private const val K_SEGUIDOS = "cierres_seguidos"   // intentos seguidos que NO arrancaron
    private const val K_REPARAR = "auto_reparar"        // próxima vez: reparar
    private const val K_RENDER = "auto_render"          // próxima vez: cambiar el render
    private const val K_SEGURO = "modo_seguro"          // próxima vez: una sola vez, todo al mínimo
    private const val K_NOTA = "auto_nota"              // mensajito para el home, se muestra una vez
    private const val K_GAMA_HECHA = "rend_gama_hecha"  // ya se ajustó por gama
    private const val K_LENTO = "auto_lento"            // la sesión anterior fue lenta ("fps" o "calor")
    /**
     * Step from 0 (untouched) upward; aplicarNivel stores the level it applied, subirNivel lowers
     * it by one.
     */
    private const val K_NIVEL = "rend_nivel"            // qué tan abajo se la ha bajado
    /**
     * windowScale as it was before escala first ran; subirNivel restores it once the level drops
     * below 3.
     */
    private const val K_ESCALA_ORIGINAL = "rend_escala_original"
    private const val K_BUENAS = "rend_buenas"          // seguidas jugando fluido
    private const val K_BUENO = "rend_bueno"            // esta sesión fue buena
    /**
     * Reaching this step is what may switch the pack from movil to lite; without the switch the
     * stored level stays at NIVEL_MAX - 1.
     */
    private const val NIVEL_MAX = 5

    private fun p(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Cierres seguidos ────────────────────────────────────────────────────
    @JvmStatic
    fun cierreConError(c: Context, causa: String) {
        // Flags and counter go into one editor and are committed synchronously, so they are on
        // disk even if the process dies right after. A cause matching neither pair only bumps the
        // counter.
        val e = p(c).edit()
        // Error de mods/mixin: reparar en el próximo arranque.
        if (causa == "mods" || causa == "mixin") e.putBoolean(K_REPARAR, true)
        // Crash nativo o de gráficos: cambiar el render en el próximo arranque.
        if (causa == "graficos" || causa == "nativo") e.putBoolean(K_RENDER, true)
        // Read-then-write increment: a stored 2 becomes 3.
        e.putInt(K_SEGUIDOS, p(c).getInt(K_SEGUIDOS, 0) + 1).commit()
    }

    // Si SÍ entró, dejar el contador en cero (para no arrastrar fallos viejos).
    @JvmStatic
    fun cierreNormal(c: Context) {
        p(c).edit().putInt(K_SEGUIDOS, 0).commit()
    }

    // Cuántos intentos seguidos no han arrancado.
    fun cierresSeguidos(c: Context) = p(c).getInt(K_SEGUIDOS, 0)

    // Lo programado se CONSUME: aplica una sola vez, no en cada lanzamiento sin fin.
    fun consumirReparar(c: Context): Boolean {
        // A true value is returned once and the key removed, so later calls return false until
        // cierreConError sets it again; consumirRender and consumirModoSeguro work the same way.
        val v = p(c).getBoolean(K_REPARAR, false)
        if (v) p(c).edit().remove(K_REPARAR).apply()
        return v
    }

    fun consumirRender(c: Context): Boolean {
        val v = p(c).getBoolean(K_RENDER, false)
        if (v) p(c).edit().remove(K_RENDER).apply()
        return v
    }

    /**
     * Read and cleared by consumirModoSeguro at the start of antesDeJugar.
     */
    fun pedirModoSeguro(c: Context) = p(c).edit().putBoolean(K_SEGURO, true).apply()

    fun consumirModoSeguro(c: Context): Boolean {
        val v = p(c).getBoolean(K_SEGURO, false)
        if (v) p(c).edit().remove(K_SEGURO).apply()
        return v
    }

    // ── Mensajito de "qué hice por ti" (se lee una vez y se borra) ──────────
    fun nota(c: Context): String {
        // A missing key yields an empty string, and only a non-empty note is removed, so reading
        // with nothing pending writes nothing.
        val t = p(c).getString(K_NOTA, null) ?: ""
        if (t.isNotEmpty()) p(c).edit().remove(K_NOTA).apply()
        return t
    }

    fun ponerNota(c: Context, texto: String) {
        // A newer note replaces an unread older one; only the last survives until nota reads it.
        p(c).edit().putString(K_NOTA, texto).apply()
    }

    // El jugador eligió un perfil a mano: desde ahí no se toca más solo.
    fun perfilElegido(c: Context) = p(c).edit().putBoolean(K_ELEGIDO, true).apply()

    // Marca que el modpack movil se quedó sin memoria; perfilPorMemoria pasa a Lite.
    fun sinMemoria(c: Context) = p(c).edit().putBoolean(K_SIN_MEMORIA, true).apply()

    private const val K_SIN_MEMORIA = "pack_sin_memoria"
    private const val K_ELEGIDO = "perfil_elegido"

    private const val K_TECLAS = "teclas_movil_v1"
    private const val K_MINIMAPA = "sin_minimapa_v1"

    // Si el modpack movil no cabe en memoria (y el jugador no eligió perfil),
    // pasar a Lite y avisar por qué.
    fun perfilPorMemoria(c: Context) {
        // A manual profile choice stops automatic profile switching, both here and in
        // aplicarNivel.
        if (p(c).getBoolean(K_ELEGIDO, false)) return
        if (ScPack.profile(c) != "movil") return
        // Switches when the memory check fails now or sinMemoria flagged an earlier run; the flag
        // is cleared after switching so it is acted on once.
        if (!ScMemoria.cabeMovil(c) || p(c).getBoolean(K_SIN_MEMORIA, false)) {
            ScPack.setProfile(c, "lite")
            p(c).edit().remove(K_SIN_MEMORIA).apply()
            ponerNota(c, "Tu celular tiene poca memoria: usamos el modpack Lite para que veas todas las texturas del servidor. Puedes cambiarlo en Ajustes.")
        }
    }

    // ── Perfil inicial (solo la primera vez) ────────────────────────────────
    // Si aún no hay instalación ni perfil guardado, empezar con Lite.
    fun perfilInicial(c: Context) {
        // K_INICIAL is set by ajustesIniciales, so this only acts if called before
        // ajustesIniciales has ever run.
        if (p(c).getBoolean(K_INICIAL, false)) return
        // An installed version or a "perfil" key already in these prefs leaves the profile as is.
        if (ScPack.installedVersion(c) == null && !p(c).contains("perfil")) {
            ScPack.setProfile(c, "lite")
        }
    }

    private const val K_INICIAL = "auto_inicial_hecho"

    // Primera vez: distancia de render según la memoria del celular.
    fun ajustesIniciales(c: Context, opciones: File) {
        if (p(c).getBoolean(K_INICIAL, false)) return
        // e.g. 8000 is below 11264 but at least 7168, giving 5; anything under 5120 gets 3.
        // distanciaPorMemoria uses the same table.
        val ram = MemoryUtils.getTotalDeviceMemory(c)
        val rd = when {
            ram >= 11264 -> 6
            ram >= 7168 -> 5
            ram >= 5120 -> 4
            else -> 3
        }
        // opcion does nothing when options.txt doesn't exist yet, but the flag below is still set,
        // so this value is not retried.
        opcion(opciones, "renderDistance", rd.toString())
        p(c).edit().putBoolean(K_INICIAL, true).apply()
    }

    // Una sola vez: teclas por defecto para el resumen de Cobblemon, el mapa de
    // Xaero y el micrófono.
    fun teclasMovil(c: Context, opciones: File) {
        if (p(c).getBoolean(K_TECLAS, false)) return
        // Returns before setting the flag, so a missing options.txt means another try next launch.
        if (!opciones.isFile) return
        // opcion replaces an existing key line, so a binding the player already had for these keys
        // is overwritten once.
        opcion(opciones, "key_key.cobblemon.summary", "key.keyboard.m")
        opcion(opciones, "key_gui.xaero_open_map", "key.keyboard.j")
        opcion(opciones, "key_key.mute_microphone", "key.keyboard.k")
        p(c).edit().putBoolean(K_TECLAS, true).apply()
    }

    // Una sola vez: apagar el minimapa de Xaero en su config.
    fun sinMinimapa(c: Context, runDir: File) {
        if (p(c).getBoolean(K_MINIMAPA, false)) return
        val cfg = File(runDir, "config/xaero/minimap/profiles/default.cfg")
        if (!cfg.isFile) return
        // Any read or write failure is swallowed with the flag unset, so it retries next time.
        runCatching {
            val lines = cfg.readLines().toMutableList()
            // Key followed by a space or '=' after leading whitespace, so a longer key that only
            // starts with display_minimap is not matched.
            val i = lines.indexOfFirst { it.trimStart().startsWith("display_minimap ") || it.trimStart().startsWith("display_minimap=") }
            // The matched line is replaced whole, losing its indentation; with no match the
            // setting is appended.
            if (i >= 0) lines[i] = "display_minimap = false"
            else lines.add("display_minimap = false")
            cfg.writeText(lines.joinToString("\n", postfix = "\n"))
            p(c).edit().putBoolean(K_MINIMAPA, true).apply()
        }
    }

    // ── Antes de arrancar ───────────────────────────────────────────────────
    // Ajusta options.txt según el modo seguro, la gama y la sesión anterior.
    fun antesDeJugar(c: Context, opciones: File) {
        // Safe mode returns early, so the tier step and last session's result stay stored for the
        // next launch.
        if (consumirModoSeguro(c)) {
            opcion(opciones, "renderDistance", "2")
            opcion(opciones, "simulationDistance", "5")
            opcion(opciones, "graphicsMode", "0")          // 0 = rápido
            opcion(opciones, "particles", "2")
            opcion(opciones, "entityShadows", "false")
            ponerNota(c, "Modo seguro: gráficos básicos y distancia mínima. Puedes subirlos en las opciones del juego.")
            return
        }
        val p = p(c)
        // Primera vez en este teléfono: la gama manda antes de esperar a que el
        // usuario sufra una sesión lenta. Después queda guardado y no se repite.
        if (!p.getBoolean(K_GAMA_HECHA, false)) {
            val g = gama(c)
            // Starting level per tier: baja 2, media 1, alta 0.
            val nivelGama = when (g) {
                "baja" -> 2
                "media" -> 1
                else -> 0
            }
            // Marked done before comparing, so this runs once even when nothing changes.
            p.edit().putBoolean(K_GAMA_HECHA, true).apply()
            // Only raises: e.g. stored level 3 with tier media (1) falls through to the session
            // check.
            if (nivelGama > nivel(c)) {
                aplicarNivel(c, opciones, nivelGama)
                ponerNota(c, "Ajustamos los gráficos a tu celular para que el juego vaya fluido. Puedes cambiarlos en las opciones del juego.")
                // Returning leaves the previous session's result stored; it is read next launch.
                return
            }
        }
        // Resultado de la sesión anterior (se lee una vez).
        val lento = p.getString(K_LENTO, null)
        val sesionBuena = p.getBoolean(K_BUENO, false)
        // Both markers are cleared before acting, so each session result is used at most once.
        p.edit().remove(K_LENTO).remove(K_BUENO).apply()
        if (lento != null) {
            // A slow session resets the smooth streak.
            p.edit().putInt(K_BUENAS, 0).apply()
            val n = nivel(c)
            // Stored 4 gives nuevo 5; aplicarNivel keeps 4 unless it can switch to lite, so this
            // branch runs again on the next slow session.
            if (n < NIVEL_MAX) {
                val nuevo = n + 1
                aplicarNivel(c, opciones, nuevo)
                ponerNota(c, (if (lento == "calor") "La última vez el celular se calentó" else "La última vez el juego se trababa")
                    + (if (nuevo == NIVEL_MAX && ScPack.profile(c) == "lite") ": cambiamos al modpack Lite y bajamos los gráficos." else ": bajamos un poco los gráficos para que vaya más fluido."))
                return
            }
        } else if (sesionBuena) {
            // Fluido de verdad, varias veces seguidas: subir UN peldaño.
            val buenas = p.getInt(K_BUENAS, 0) + 1
            // Three smooth sessions in a row step up once: counts 1, 2, then 3 calls subirNivel
            // and resets to 0. At level 0 the count just keeps growing.
            if (buenas >= 3 && nivel(c) != 0) {
                p.edit().putInt(K_BUENAS, 0).apply()
                subirNivel(c, opciones)
            } else p.edit().putInt(K_BUENAS, buenas).apply()
        }
    }

    // ── Gama del celular: memoria, núcleos y GPU ────────────────────────────
    fun gama(c: Context): String {
        val ram = MemoryUtils.getTotalDeviceMemory(c)
        val cores = Runtime.getRuntime().availableProcessors()
        val gpu = gpu(c)
        // GPUs lentas: siempre "baja".
        val muyLenta = Regex("""Mali-(4\d\d|T\d+|G3\d|G5[0-7])\b|PowerVR|Adreno \(TM\) ([1-5]\d\d|6[01]\d)\b""")
            .containsMatchIn(gpu)
        // GPUs de gama media: como mucho "media".
        val muyFuerte = Regex("""Mali-G(6\d|7[0-6])\b|Adreno \(TM\) 6[2-4]\d\b""")
            .containsMatchIn(gpu)
        // alta needs at least 4608 and more than 4 cores with no slow match, plus at least 7168
        // with no muyFuerte match; e.g. 8000, 8 cores and a muyFuerte GPU give media. An empty GPU
        // string matches neither pattern.
        return when {
            ram >= 4608 && cores > 4 && !muyLenta && (ram >= 7168 && !muyFuerte) -> "alta"
            ram >= 4608 && cores > 4 && !muyLenta -> "media"
            else -> "baja"
        }
    }

    fun gpu(c: Context): String {
        val p = p(c)
        // Only non-blank results are cached, so a failed probe is retried on the next call.
        val cache = p.getString("gpu", null)
        if (cache != null) return cache
        // Any exception during the probe is logged and yields an empty string.
        val res = runCatching {
            // Contexto EGL de 1x1 para leer GL_RENDERER.
            val dpy = android.opengl.EGL14.eglGetDisplay(android.opengl.EGL14.EGL_DEFAULT_DISPLAY)
            val ver = IntArray(2)
            android.opengl.EGL14.eglInitialize(dpy, ver, 0, ver, 1)
            val cfgs = arrayOfNulls<android.opengl.EGLConfig>(1)
            val n = IntArray(1)
            // One ES2 config with pbuffer support; a 1x1 pbuffer is enough to make a context
            // current without a window.
            android.opengl.EGL14.eglChooseConfig(dpy, intArrayOf(
                android.opengl.EGL14.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                android.opengl.EGL14.EGL_SURFACE_TYPE, android.opengl.EGL14.EGL_PBUFFER_BIT,
                android.opengl.EGL14.EGL_NONE), 0, cfgs, 0, 1, n, 0)
            val ctx = android.opengl.EGL14.eglCreateContext(dpy, cfgs[0],
                android.opengl.EGL14.EGL_NO_CONTEXT, intArrayOf(
                    android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    android.opengl.EGL14.EGL_NONE), 0)
            val surf = android.opengl.EGL14.eglCreatePbufferSurface(dpy, cfgs[0],
                intArrayOf(android.opengl.EGL14.EGL_WIDTH, 1,
                    android.opengl.EGL14.EGL_HEIGHT, 1, android.opengl.EGL14.EGL_NONE), 0)
            android.opengl.EGL14.eglMakeCurrent(dpy, surf, surf, ctx)
            // GL_RENDERER needs a current context; a null result becomes empty.
            val r = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_RENDERER) ?: ""
            android.opengl.EGL14.eglMakeCurrent(dpy,
                android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_SURFACE,
                android.opengl.EGL14.EGL_NO_CONTEXT)
            android.opengl.EGL14.eglDestroySurface(dpy, surf)
            android.opengl.EGL14.eglDestroyContext(dpy, ctx)
            r
        }.onFailure { Log.w("ScAuto", "GPU probe failed", it) }.getOrDefault("")
        if (res.isNotBlank()) p.edit().putString("gpu", res).apply()
        return res
    }

    /**
     * 0 when never set, meaning no step applied.
     */
    private fun nivel(c: Context) = p(c).getInt(K_NIVEL, 0)

    // Nivel actual de bajada de gráficos.
    fun nivelActual(c: Context) = nivel(c)

    // ── Bajar/subir gráficos solos según cómo va el juego ───────────────────
    private fun aplicarNivel(c: Context, opciones: File, n: Int) {
        // Solo baja la distancia si está por encima del tope.
        fun topar(max: Int) {
            // A missing or non-numeric renderDistance is left untouched.
            val rd = leer(opciones, "renderDistance")?.toIntOrNull() ?: return
            if (rd > max) opcion(opciones, "renderDistance", max.toString())
        }
        // peldaño 1: gráficos rápidos, sin nubes, sombras ni mezcla de biomas.
        if (n >= 1) {
            // Steps are cumulative: level 3 also redoes steps 1 and 2.
            opcion(opciones, "graphicsMode", "0")          // rápido
            // renderClouds is written with quotes, unlike the other booleans.
            opcion(opciones, "renderClouds", "\"false\"")
            opcion(opciones, "entityShadows", "false")
            opcion(opciones, "biomeBlendRadius", "0")
            // Raised to 1 only when below 1 or missing; 2 is left alone until step 4.
            if ((leer(opciones, "particles")?.toIntOrNull() ?: 0) < 1) opcion(opciones, "particles", "1")
        }
        // peldaño 2: distancia 4 como mucho, simulación 5, sin mipmaps.
        if (n >= 2) {
            // e.g. distance 6 becomes 4; 3 stays 3.
            topar(4)
            opcion(opciones, "simulationDistance", "5")
            opcion(opciones, "mipmapLevels", "0")
        }
        // peldaño 3: render a 75%.
        if (n >= 3) escala(c, 0.75)
        // peldaño 4: mínimos.
        if (n >= 4) {
            topar(2)
            opcion(opciones, "particles", "2")
            // escala only lowers here, so 0.6 applies only if the current scale is above it.
            escala(c, 0.6)
        }
        // peldaño 5: solo si el jugador nunca eligió perfil se pasa de movil a Lite;
        // si no, el nivel guardado se queda en 4.
        val guardado = if (n >= NIVEL_MAX) {
            if (ScPack.profile(c) == "movil" && !p(c).getBoolean(K_ELEGIDO, false)) {
                ScPack.setProfile(c, "lite")
                n
            } else NIVEL_MAX - 1
        } else n
        p(c).edit().putInt(K_NIVEL, guardado).apply()
    }

    // Jugó fluido: subir UN peldaño.
    private fun subirNivel(c: Context, opciones: File) {
        val actual = nivel(c)
        val nuevo = actual - 1
        // Going from 4 to 3 restores 0.75; below 3 the saved original returns. escala in raise
        // mode never lowers a scale already higher.
        if (nuevo < 4) escala(c, 0.75, subir = true)
        // 1.0 if no original was ever saved.
        if (nuevo < 3) escala(c, p(c).getFloat(K_ESCALA_ORIGINAL, 1.0f).toDouble(), subir = true)
        // distancia: solo +1, sin pasar el tope del nuevo nivel.
        val ahora = leer(opciones, "renderDistance")?.toIntOrNull()
        val techo = distanciaPorMemoria(c)
        // Cap per new level: 0-1 use the memory table, 2-3 allow 4, 4 allows 2. e.g. new level 2
        // with distance 3 becomes 4.
        val tope = when (nuevo) { 0, 1 -> techo; 2, 3 -> 4; else -> 2 }
        if (ahora != null && ahora < tope) opcion(opciones, "renderDistance", (ahora + 1).toString())
        // nubes, sombras y partículas se quedan como están.
        p(c).edit().putInt(K_NIVEL, nuevo).apply()
        ponerNota(c, "El juego va fluido: subimos un poco la calidad.")
    }

    // Escala de render del lanzador (windowScale en menu_setting.json). El valor
    // original se guarda solo la primera vez; con subir solo sube, si no solo baja.
    private fun escala(c: Context, valor: Double, subir: Boolean = false) {
        // JSON or file errors are swallowed; the return exits escala when the file is missing.
        runCatching {
            val f = File(FCLPath.FILES_DIR, "menu_setting.json")
            if (!f.isFile) return
            val j = JSONObject(f.readText())
            val actual = j.optDouble("windowScale", 1.0)
            // Recorded before the first change and never overwritten.
            if (!p(c).contains(K_ESCALA_ORIGINAL))
                p(c).edit().putFloat(K_ESCALA_ORIGINAL, actual.toFloat()).apply()
            // Direction guard: when lowering, 0.75 over a current 0.6 is skipped; when raising,
            // 0.75 over a current 1.0 is skipped.
            if (if (subir) valor <= actual else valor >= actual) return
            j.put("windowScale", valor)
            f.writeText(j.toString(2))
        }
    }

    private fun distanciaPorMemoria(c: Context): Int {
        val ram = MemoryUtils.getTotalDeviceMemory(c)
        return when {
            ram >= 11264 -> 6
            ram >= 7168 -> 5
            ram >= 5120 -> 4
            else -> 3
        }
    }

    // Campo "opcion:valor" del options.txt: devuelve "valor" sin parsear de más.
    fun leer(f: File, clave: String): String? = runCatching {
        // First line starting with the key and ':'; the value is everything after the first colon.
        // A missing key or unreadable file gives null.
        f.readLines().firstOrNull { it.startsWith("$clave:") }?.substringAfter(':')
    }.getOrNull()

    // Actualiza (o agrega) una opción del options.txt sin tocar el resto.
    fun opcion(f: File, clave: String, valor: String) {
        // Never creates options.txt.
        if (!f.isFile) return
        val lines = f.readLines().toMutableList()
        // The first matching line is replaced; later duplicates stay.
        val i = lines.indexOfFirst { it.startsWith("$clave:") }
        val nueva = "$clave:$valor"
        if (i >= 0) lines[i] = nueva else lines.add(nueva)
        f.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    // Texto para el aviso: sin espacios ni símbolos raros, "x" si queda vacío.
    private fun limpio(s: String) = s.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(60).ifEmpty { "x" }

    // ─── Vigilante de rendimiento (en vivo) ────────────────────────────────
    // Los FPS salen del crecimiento del contador global de frames del lanzador
    // (FCLBridge.getFramesTotal).
    @JvmStatic
    fun vigilarRendimiento(activity: Activity) {
        // Application context so the preferences keep working after the activity is gone.
        val app = activity.applicationContext
        Thread({
            try {
                // Esperar el primer fotograma real y luego dos minutos de calentamiento.
                while (!activity.isFinishing &&
                    ScArranque.primerFotograma == 0L) Thread.sleep(5_000)
                // Polls every 5 s for the first frame; if the activity finishes first, nothing is
                // recorded.
                if (activity.isFinishing) return@Thread
                Thread.sleep(120_000)
                val hist = ArrayDeque<Int>()
                // Baseline for the first tick; each 5 s tick measures frames since the previous
                // one.
                var f0 = FCLBridge.getFramesTotal()
                var t0 = android.os.SystemClock.elapsedRealtime()
                var sumaFps = 0L
                var samples = 0
                val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Records why the session was slow, drops any good mark and sends a report with
                // model and cached GPU; callers return right after, so a session is flagged at
                // most once.
                fun flagear(x: String, fps: Int) {
                    p(app).edit().putString(K_LENTO, x).remove(K_BUENO).apply()
                    ScAvisos.enviar(app, "SC-46", mapOf("x" to x, "f" to fps.toString(),
                        "n" to nivel(app).toString(), "m" to limpio(android.os.Build.MODEL),
                        "g" to limpio(p(app).getString("gpu", null) ?: "")))
                }
                while (!activity.isFinishing) {
                    Thread.sleep(5_000)
                    // Térmica: THERMAL_STATUS_SEVERE o peor se marca como "calor".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                        power.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) {
                        // Reports the session average so far, or 0 before any sample.
                        flagear("calor", if (samples > 0) (sumaFps / samples).toInt() else 0); return@Thread
                    }
                    val f1 = FCLBridge.getFramesTotal()
                    val t1 = android.os.SystemClock.elapsedRealtime()
                    val dt = t1 - t0
                    // e.g. 150 new frames in 5000 ms gives 30.
                    val fps = if (dt > 0) ((f1 - f0) * 1000L / dt).toInt() else 0
                    if (fps > 0) { // 0 = sin frames nuevos: no cuenta como lentitud
                        sumaFps += fps; samples++
                        hist.addLast(fps); if (hist.size > 24) hist.removeFirst() // 2 min
                        // Only a full window counts, so a short dip doesn't flag.
                        if (hist.size == 24 && hist.average() < 20.0) {
                            flagear("fps", hist.average().toInt()); return@Thread // dos minutos bajo 20 FPS
                        }
                        // promedio de 45+ FPS: sesión buena
                        if (samples >= 120 && sumaFps / samples >= 45 &&
                            !p(app).getBoolean(K_BUENO, false))
                            // Needs at least 120 positive samples averaging 45 or more; a later
                            // flag in the same session removes it.
                            p(app).edit().putBoolean(K_BUENO, true).apply()
                    }
                    // The baseline advances every tick, including ticks with no new frames.
                    f0 = f1; t0 = t1
                }
            } catch (_: Throwable) { // el vigilante NUNCA tira la app
            }
        }, "SC rendimiento").apply { isDaemon = true; start() }
    }
}
