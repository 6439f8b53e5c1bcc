/*
 * Downloads, verifies and installs a Modrinth .mrpack as the INSTANCE version, then configures the
 * selected profile so the activity can launch it. playWhenReady and prepararEnFondo both claim the
 * shared running flag and run on the IO scheduler. Both go through fetchManifest and download;
 * only playWhenReady goes on to install, verifyFiles, option merging, antesDeJugar and
 * selectAndConfigure. Persistent state lives in the "sc" SharedPreferences (chosen profile,
 * installed version and profile, pack options, last check time). Volatile fields let cancelar
 * reach the current executor or HTTP connection, and a finished background run hands a queued
 * JUGAR back to playWhenReady.
 */
package com.renlalin.fcl.sc

import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.JsonParser
import com.mio.manager.RendererManager
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.game.FCLGameRepository
import com.renlalin.fcl.game.ModpackHelper
import com.renlalin.fcl.setting.Profile
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclauncher.utils.FCLPath
import com.renlalin.fclcore.mod.ModpackInstallTask
import com.renlalin.fclcore.mod.modrinth.ModrinthInstallTask
import com.renlalin.fclcore.mod.modrinth.ModrinthManifest
import com.renlalin.fclcore.task.FetchTask
import com.renlalin.fclcore.task.FileDownloadTask
import com.renlalin.fclcore.task.Schedulers
import com.renlalin.fclcore.task.Task
import com.renlalin.fclcore.task.TaskExecutor
import com.renlalin.fclcore.task.TaskListener
import com.renlalin.fclcore.util.Logging
import com.renlalin.fclcore.util.io.ResponseCodeException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.logging.Level
import java.util.zip.CRC32
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Instala y actualiza el modpack de PokeAurora (un `.mrpack` de Modrinth) y
 * lanza el juego.
 *
 * Para aplicarlo se usa el mismo pipeline de instalación de FCL
 * ([ModrinthInstallTask] al actualizar una versión ya existente).
 *
 * Todo pasa en un hilo de fondo: el progreso viaja por ScUi.js() a la UI web.
 */
object ScPack {

    /**
     * Profile ids stored under KEY_PROFILE. Only PRO and LITE have manifests, so in this object
     * PROFILE_MOVIL appears only as a debug manifest key.
     */
    const val PROFILE_PRO = "pro"
    const val PROFILE_LITE = "lite"
    const val PROFILE_MOVIL = "movil"

    /**
     * Manifest URL per profile. Its keys are also the set of valid profiles that profile() and
     * setProfile() check against.
     */
    private val MANIFESTS = mapOf(
        PROFILE_PRO to "https://video.modpack-host.example/movil/pack-pro.json",
        PROFILE_LITE to "https://video.modpack-host.example/movil/pack-lite.json"
    )
    /**
     * Preference keys, read only in debuggable builds, whose value replaces a profile's manifest
     * URL. A replaced manifest also skips the pack host rule in fetchManifest.
     */
    private val DEBUG_MANIFEST_KEYS = mapOf(
        PROFILE_MOVIL to "debug_manifest_url",
        PROFILE_PRO to "debug_manifest_pro_url",
        PROFILE_LITE to "debug_manifest_lite_url"
    )
    // El manifiesto trae una URL absoluta: solo bajaremos de orígenes que
    // conocemos, para que un manifiesto manipulado no nos lleve a otro lado.
    private val ALLOWED_PACK_HOSTS = setOf("video.modpack-host.example")
    /**
     * Hosts accepted for single-file repair downloads in verifyFiles; a URL qualifies only with
     * https and one of these hosts.
     */
    private val ALLOWED_FILE_HOSTS = setOf("cdn.modrinth.com", "video.modpack-host.example")
    /**
     * Endpoint announcing the current mod jar as url, sha256 and an optional archivo name; the jar
     * itself must come over https from CLIENTE_HOST.
     */
    private const val CLIENTE_URL = "https://video.modpack-host.example/mod/cliente.json"
    private const val CLIENTE_HOST = "video.modpack-host.example"

    /**
     * KEY_VERSION and KEY_INSTALLED_PROFILE are written together, and only after a complete
     * install. KEY_REVISADO holds the time of the last background file check, and
     * KEY_PACK_OPCIONES the pack's forced option lines joined by newlines.
     */
    private const val KEY_VERSION = "pack_version"
    private const val KEY_PROFILE = "perfil"
    private const val KEY_INSTALLED_PROFILE = "pack_perfil"
    private const val KEY_PACK_OPCIONES = "pack_opciones"
    private const val KEY_REVISADO = "revision_silenciosa"
    /**
     * Total install passes in prepare, the first one included.
     */
    private const val INTENTOS_INSTALAR = 3

    /**
     * Archive prefixes whose contents land in the game directory. Both are searched for
     * options.txt and for the mods and resourcepacks that verifyOverrides checks.
     */
    private val OVERRIDE_DIRS = listOf("overrides/", "client-overrides/")
    /**
     * Used as the repository version id, in cache and backup folder names, and as the prefix of
     * the mod jar names handled below.
     */
    const val INSTANCE = "PokeAurora"
    const val SERVER = "modpack-host.example"

    /**
     * Ajustes que el modpack trae fijos y que ganan al options.txt del
     * jugador: se guardan los del último pack y se reponen antes de cada
     * arranque.
     */
    private val PACK_OPTION_KEYS = setOf("resourcePacks", "incompatibleResourcePacks")

    /**
     * Claimed with compareAndSet by whichever of playWhenReady or prepararEnFondo starts first and
     * cleared in its finally block, so only one preparation runs at a time; cancelar does nothing
     * while it is false.
     */
    private val running = AtomicBoolean(false)

    /** Una sola descarga del modpack a la vez: quien llega segundo espera a
     *  que termine la otra. */
    private val descargaLock = ReentrantLock()

    /** Marca de tiempo de la última preparación en segundo plano. */
    @Volatile private var ultimoFondo = 0L

    /** true mientras se prepara SOLO en segundo plano: un JUGAR que llegue así
     *  espera al fin de esa preparación y lanza entonces. */
    @Volatile private var enFondo = false

    /** Actividad del JUGAR que llegó durante la preparación en segundo plano. */
    @Volatile private var jugarPendiente: MainActivity? = null

    /** Tarea de instalación en curso, para poder pararla si el jugador cancela. */
    @Volatile private var tareaActual: TaskExecutor? = null

    /** Conexión que se está leyendo ahora, para poder cortarla al instante. */
    @Volatile private var conexionActual: HttpURLConnection? = null

    /** El jugador canceló: las descargas paran y lo contamos de forma neutra. */
    @Volatile private var cancelado = false

    /** Cancela lo que esté pasando (descarga o instalación). */
    fun cancelar() {
        if (!running.get()) return
        // The flag is what the download and verification loops poll through siCancelado; cancel
        // and disconnect only speed up stopping a running task or a blocked read.
        cancelado = true
        // A JUGAR parked behind the background run is dropped with it, and the page told so.
        if (jugarPendiente != null) { jugarPendiente = null; ScUi.js("scApp.cancelado()") }
        tareaActual?.cancel()
        // Any exception from disconnect is swallowed, so cancelling itself never throws.
        runCatching { conexionActual?.disconnect() }
    }

    /**
     * Polled inside every long loop. The "Cancelado" title is how playWhenReady and the retry loop
     * in prepare tell a cancellation from a failure.
     */
    private fun siCancelado() {
        if (cancelado) throw ScError("Cancelado", "")
    }

    /**
     * Ajustes para depurar, solo en builds debuggable. Claves:
     *  - debug_manifest_url / debug_manifest_pro_url / debug_manifest_lite_url:
     *    manifiesto propio por perfil.
     *  - debug_no_server / debug_no_launch: no entrar al servidor, no lanzar.
     */
    private fun debugPrefs(context: Context) =
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            /**
             * Returns null in non-debuggable builds, so every debug lookup falls back through ?.
             * to its default.
             */
            context.getSharedPreferences("sc", Context.MODE_PRIVATE) else null

    private fun ui(texto: String, progreso: Int, detalle: String = "") {
        // Background runs show nothing, which also silences download and verifyFiles when
        // prepararEnFondo calls them.
        if (enFondo) return // en segundo plano no se muestra progreso
        // Texts go through JSONObject.quote so they become valid JavaScript string literals.
        // Callers pass -1 when no percentage is known.
        ScUi.js("scApp.progreso(${JSONObject.quote(texto)}, $progreso, ${JSONObject.quote(detalle)})")
    }

    /** Deja el pack descargado y al día en segundo plano, como mucho una vez
     *  cada 30 min y solo si la red no cuesta datos. Nunca toca la UI. */
    @JvmStatic
    fun prepararEnFondo(activity: MainActivity) {
        val ahora = System.currentTimeMillis()
        // 30 * 60 * 1000 = 1,800,000 ms; a call ten minutes after the last accepted run returns at
        // once. ultimoFondo is updated only once running has been claimed.
        if (ahora - ultimoFondo < 30 * 60 * 1000L) return
        if (!ScAppUpdate.sinCoste(activity)) return // sin red gratuita no tiramos datos
        // enFondo is set right after the claim, so a JUGAR that finds running taken queues itself
        // in jugarPendiente instead of starting.
        if (!running.compareAndSet(false, true)) return
        ultimoFondo = ahora
        enFondo = true
        // A cancel left over from an earlier run must not abort this one.
        cancelado = false
        Schedulers.io().execute {
            try {
                // Lo mismo que el JUGAR, sin nada visual. Errores en silencio: el
                // flujo normal lo va a rehacer y mostrar si importa.
                val perfil = profile(activity)
                val repo = Profiles.getSelectedProfile().getRepository()
                if (!repo.isLoaded) repo.refreshVersions()
                // A failed manifest fetch ends the run without any message; the finally block
                // still releases running and starts any queued play.
                val manifest = runCatching { fetchManifest(MANIFESTS.getValue(perfil), null) }.getOrNull()
                    ?: return@execute
                // Same reinstall test as in prepare, but only the .mrpack is fetched into the
                // cache. Installing is left to the next JUGAR, whose download call then returns
                // the cached file once size and SHA-256 match.
                if (installedVersion(activity) != manifest.version ||
                    installedProfile(activity) != perfil || !repo.hasVersion(INSTANCE)) {
                    download(manifest, silencioso = true)
                } else {
                    // Al día: una revisión de archivos por si alguno se corrompió,
                    // como mucho una vez cada 20 h.
                    val prefs = activity.getSharedPreferences("sc", Context.MODE_PRIVATE)
                    // 20 * 60 * 60 * 1000 = 72,000,000 ms. The time is stored even when no cached
                    // archive was usable, so the next check again waits 20 hours.
                    if (ahora - prefs.getLong(KEY_REVISADO, 0L) > 20 * 60 * 60 * 1000L) {
                        val archivo = File(FCLPath.CACHE_DIR, "sc-pack-${manifest.version}.mrpack")
                        // Only a cached archive of the announced size is used; its hash is not
                        // recomputed here, and verifyFiles may download replacement files.
                        if (archivo.isFile && archivo.length() == manifest.size) {
                            verifyFiles(archivo, repo.getRunDirectory(INSTANCE))
                        }
                        prefs.edit().putLong(KEY_REVISADO, ahora).apply()
                    }
                }
            } catch (e: Throwable) {
                // Background errors are logged at INFO and never shown; the next JUGAR repeats the
                // same steps and reports failures there.
                Logging.LOG.log(Level.INFO, "SC pack: background work stopped", e)
            } finally {
                // enFondo and running are cleared before the queued activity is passed on;
                // otherwise playWhenReady would find the flag taken and park the activity again.
                enFondo = false
                running.set(false)
                val jugando = jugarPendiente
                jugarPendiente = null
                if (jugando != null) playWhenReady(jugando)
            }
        }
    }

    /**
     * Null until a complete install has been recorded, and again during a reinstall, because
     * prepare removes the key before installing.
     */
    fun installedVersion(context: Context): String? =
        context.getSharedPreferences("sc", Context.MODE_PRIVATE).getString(KEY_VERSION, null)

    /** Perfil con el que se instaló la versión actual (lite si no hay ninguno
     *  guardado). Cambiar de perfil fuerza reinstalar aunque la versión sea la misma. */
    fun installedProfile(context: Context): String =
        context.getSharedPreferences("sc", Context.MODE_PRIVATE).getString(KEY_INSTALLED_PROFILE, null)
            ?: PROFILE_LITE

    /** Perfil elegido (lite si nunca se eligió o no es válido). */
    fun profile(context: Context): String =
        context.getSharedPreferences("sc", Context.MODE_PRIVATE).getString(KEY_PROFILE, null)
            ?.takeIf { it in MANIFESTS } ?: PROFILE_LITE

    fun setProfile(context: Context, profile: String) {
        // Unknown profiles are ignored, so a value written here is always a manifest key.
        if (profile !in MANIFESTS) return
        context.getSharedPreferences("sc", Context.MODE_PRIVATE).edit().putString(KEY_PROFILE, profile).apply()
    }

    /** Comprueba/instala el pack y lanza el juego.
     *  Si ya hay una preparación en segundo plano, el JUGAR no se descarta:
     *  espera a que termine y se lanza entonces. */
    @JvmStatic
    fun playWhenReady(activity: MainActivity, forceRepair: Boolean = false) {
        // A second caller never starts work. During a background run a normal JUGAR is parked in
        // jugarPendiente. A repair request is dropped and, if a cancellation is pending, the UI is
        // told so.
        if (!running.compareAndSet(false, true)) {
            if (enFondo && !forceRepair) {
                // Reparar no espera: no se repara con un archivo a medio comprobar.
                jugarPendiente = activity
                ScUi.js("scApp.progreso('Terminando una revisión de archivos…', -1, '')")
                // The background run may have ended before the activity was parked; its finally
                // block then found none, so the play starts here.
                if (!running.get() && jugarPendiente === activity) { jugarPendiente = null; playWhenReady(activity) }
            } else if (cancelado) {
                ScUi.js("scApp.progreso('Cancelando…', -1, '')")
            }
            return
        }
        // Cleared before work starts, so a cancel left over from the previous run does not abort
        // this one.
        cancelado = false
        ScServicioDescarga.empezar(activity)
        Schedulers.io().execute {
            try {
                prepare(activity, forceRepair)
                // debug_no_launch only suppresses the launch; the UI still receives listo().
                val launch = !(debugPrefs(activity)?.getBoolean("debug_no_launch", false) ?: false)
                Schedulers.androidUIThread().execute {
                    ScUi.js("scApp.listo()")
                    // A repair run shows a result dialog instead of launching; the launch happens
                    // only when neither repair nor debug_no_launch applies.
                    when {
                        forceRepair -> ScUi.js("scApp.dialogo('Reparar archivos', 'Todos los archivos están bien.', '', 'Entendido', '')")
                        launch -> activity.scLaunch()
                    }
                }
            } catch (e: ScError) {
                // Cancelar no es un fallo: se cuenta de forma neutra.
                if (e.titulo == "Cancelado" || cancelado) ScUi.js("scApp.cancelado()")
                else {
                    // Sin conexión no se avisa: es de la red del usuario, no del pack.
                    when {
                        // The report code depends on the title, checked in this order: none for no
                        // connection, then missing space, then repair, else the generic one. k
                        // reduces the title to lowercase ASCII letters: "No se pudo instalar"
                        // becomes "no_se_pudo_instalar", while accented letters turn into
                        // underscores.
                        e.titulo == "Sin conexión" -> null
                        e.titulo == "Falta espacio" -> ScAvisos.SIN_ESPACIO
                        forceRepair -> ScAvisos.REPARAR
                        else -> ScAvisos.INSTALAR
                    }?.let { codigo ->
                        ScAvisos.enviar(activity, codigo, mapOf("k" to e.titulo.lowercase()
                            .replace(Regex("[^a-z]+"), "_").trim('_').take(40)))
                    }
                    // Title and text are passed quoted, so the web UI receives them as JavaScript
                    // strings.
                    ScUi.js("scApp.error(${JSONObject.quote(e.titulo)}, ${JSONObject.quote(e.texto)})")
                }
            } catch (t: Throwable) {
                // Any other exception, for example an I/O or JSON error inside verifyFiles, is
                // reported by class name and shown with its message, or with its class name when
                // it has no message.
                Logging.LOG.log(Level.WARNING, "SC pack: unexpected error", t)
                ScAvisos.enviar(activity, ScAvisos.INESPERADO, mapOf("n" to ScAvisos.clase(t)))
                ScUi.js("scApp.error('No se pudo preparar el juego', ${JSONObject.quote(t.message ?: t.javaClass.simpleName)})")
            } finally {
                // Runs on every exit path, so the download service is stopped and running released
                // after a cancel or an unexpected error too.
                ScServicioDescarga.terminar(activity)
                running.set(false)
            }
        }
    }

    /** Comprueba el manifiesto y (re)instala el pack. En fallos "normales" lanza
     *  ScError (texto limpio para el jugador); solo lo inesperado llega crudo. */
    private fun prepare(activity: MainActivity, forceRepair: Boolean) {
        val selectedProfile = Profiles.getSelectedProfile()
        val repo = selectedProfile.getRepository()
        // Loaded before hasVersion, getRunDirectory and the backup scan, which all depend on it.
        if (!repo.isLoaded) repo.refreshVersions()

        // Las copias `PokeAurora-*` que FCL deja en `backup` se borran en un
        // hilo aparte, sin esperar.
        File(repo.baseDirectory, "backup").listFiles { d ->
            d.isDirectory && d.name.startsWith("$INSTANCE-")
        }?.takeIf { it.isNotEmpty() }?.let { viejos ->
            Thread({ viejos.forEach { it.deleteRecursively() } }, "SC backups").apply {
                // Daemon, so a long deletion never keeps the process alive; preparation does not
                // wait for it.
                isDaemon = true
            }.start()
        }

        ui("Comprobando el modpack…", -1)
        // profile() is read only after these two calls.
        ScAuto.perfilInicial(activity)
        ScAuto.perfilPorMemoria(activity)
        val perfil = profile(activity)
        // Only debuggable builds can return a URL here; blank values count as absent.
        val debugUrl = debugPrefs(activity)
            ?.getString(DEBUG_MANIFEST_KEYS.getValue(perfil), null)?.takeIf { it.isNotBlank() }
        // Si no hay red pero ya tenemos todo instalado, seguimos sin bloquearlo.
        val local = installedVersion(activity)
        // Any failure, including a pack URL or hash rejected by require, becomes a null manifest
        // and is handled as offline.
        val manifest = runCatching { fetchManifest(MANIFESTS.getValue(perfil), debugUrl) }
            .onFailure { Logging.LOG.log(Level.WARNING, "SC pack: manifest not reachable", it) }
            .getOrNull()
        val versionExiste = repo.hasVersion(INSTANCE)

        // Offline play needs both a registered version and a recorded KEY_VERSION. An interrupted
        // install has had the key removed, so it always needs the network.
        if (manifest == null) {
            // Reparar necesita el manifiesto para comprobar y bajar lo que falte.
            if (forceRepair) throw ScError("Sin conexión",
                "Hace falta internet para comprobar y reparar los archivos.")
            if (versionExiste && local != null) {
                antesDeJugar(activity, repo, null)
                return // seguimos jugando con lo local
            }
            throw ScError("Sin conexión", "Hace falta internet para descargar el modpack la primera vez.")
        }

        // Reinstall when the announced version differs, when the profile changed (lite installed
        // and pro chosen, even with the same version), or when the version folder is gone.
        if (local != manifest.version || installedProfile(activity) != perfil || !versionExiste) {
            val targetFile = download(manifest)
            val runDir = repo.getRunDirectory(INSTANCE)
            // Ajustes del jugador, para reponerlos tras la instalación.
            val preferencias = if (versionExiste) readOptions(File(runDir, "options.txt")) else null
            // La versión y el perfil se confirman SOLO al terminar la instalación entera.
            activity.getSharedPreferences("sc", Context.MODE_PRIVATE).edit()
                .remove(KEY_VERSION).remove(KEY_INSTALLED_PROFILE).commit()
            // Se actualiza en su sitio solo si la versión existe y tiene su
            // configuración de modpack; si no, se instala desde cero.
            var actualizar = versionExiste && repo.getModpackConfiguration(INSTANCE).isFile
            if (versionExiste && !actualizar) {
                File(runDir, "mods").deleteRecursively()
                repo.getVersionJson(INSTANCE).delete()
                repo.refreshVersions()
            }
            // Up to INTENTOS_INSTALAR passes. A failed update switches straight to a clean
            // install. A failed clean install first waits intento * 5 s (10 s before the second
            // pass, 15 s before the third), checking for cancellation every 500 ms.
            var intento = 1
            while (true) {
                try {
                    install(selectedProfile, targetFile, actualizar)
                    break
                } catch (e: ScError) {
                    // Cancellation, and the failure of the last pass, propagate unchanged, so the
                    // player sees the error from the last attempt.
                    if (cancelado || e.titulo == "Cancelado") throw e
                    if (intento >= INTENTOS_INSTALAR) throw e
                    intento++
                    if (actualizar) {
                        // Si falla actualizar sobre lo anterior, se reinstala desde cero.
                        Logging.LOG.log(Level.WARNING, "SC pack: update failed, installing from scratch")
                        ui("Reinstalando el modpack desde cero…", -1)
                        File(runDir, "mods").deleteRecursively()
                    } else {
                        // Reintento automático tras una espera que crece con cada intento.
                        Logging.LOG.log(Level.WARNING,
                            "SC pack: install failed, automatic retry $intento of $INTENTOS_INSTALAR")
                        val espera = System.currentTimeMillis() + intento * 5_000L
                        while (System.currentTimeMillis() < espera) {
                            siCancelado()
                            ui("La conexión se cortó: reintentando sola ($intento de $INTENTOS_INSTALAR)…", -1)
                            Thread.sleep(500L)
                        }
                    }
                    // Se limpia lo que dejó la pasada fallida antes de reintentar.
                    repo.getModpackConfiguration(INSTANCE).delete()
                    repo.getVersionJson(INSTANCE).delete()
                    repo.refreshVersions()
                    actualizar = false
                }
            }
            // Verificar el modpack contra sus hashes SHA1: rehace lo que falte o
            // esté alterado.
            verifyFiles(targetFile, runDir)
            // Se respetan las preferencias del jugador que la instalación pueda haber pisado.
            preferencias?.let { mergeOptions(File(runDir, "options.txt"), it) }
            // Los packs de recursos que manda el modpack ganan siempre sobre options.txt.
            guardarOpcionesDelPack(activity, targetFile)
            // Runs after verification and option merging, and only for a version that did not
            // exist when prepare started.
            if (!versionExiste) {
                // Primera instalación: ajustes iniciales.
                ScAuto.ajustesIniciales(activity, File(runDir, "options.txt"))
            }
            // Written only after install, verification and option handling have all succeeded; an
            // exception anywhere above leaves both keys absent.
            activity.getSharedPreferences("sc", Context.MODE_PRIVATE).edit()
                .putString(KEY_VERSION, manifest.version).putString(KEY_INSTALLED_PROFILE, perfil).apply()
            // Archives of other versions are deleted, leaving only this version's .mrpack, which
            // reponerPacks and crash repair can reuse offline.
            File(FCLPath.CACHE_DIR).listFiles { f -> f.name.startsWith("sc-pack-") }
                ?.forEach { if (it != targetFile) it.delete() }
        } else if (forceRepair) {
            // Pack al día: verificar todo y bajar lo que falte o esté alterado.
            val targetFile = download(manifest) // por si la caché borró el .mrpack
            // A repair with an up-to-date pack still goes through download, which returns the
            // cached file at once when size and SHA-256 match.
            val runDir = repo.getRunDirectory(INSTANCE)
            // Checks every indexed file by SHA-1 and the override mods and resourcepacks by size
            // and CRC, then syncs the mod jar.
            verifyFiles(targetFile, runDir)
        }
        // Reached after an install and when nothing needed installing; the offline path calls it
        // with a null manifest instead.
        antesDeJugar(activity, repo, manifest)
    }

    /** Lo que va justo antes del lanzamiento: reparación tras un fallo,
     *  opciones del pack, jar de PokeAurora, ajustes y servidor. */
    private fun antesDeJugar(
        activity: MainActivity,
        repo: FCLGameRepository,
        manifest: Manifest?
    ) {
        val runDir = repo.getRunDirectory(INSTANCE)
        val opciones = File(runDir, "options.txt")
        // Tras una caída con un archivo dañado se revisa todo antes de volver a jugar.
        if (ScAuto.consumirReparar(activity)) {
            // Con manifiesto se usa su .mrpack; sin red, el que haya en caché.
            val targetFile = manifest?.let { runCatching { download(it) }.getOrNull() }
                ?: File(FCLPath.CACHE_DIR, "sc-pack-${installedVersion(activity)}.mrpack")
                    .takeIf { it.isFile }
            // A failed download falls back to the cached archive of the installed version. With
            // neither available, the post-crash check is skipped without any message.
            if (targetFile != null) {
                ui("Revisando los archivos tras el último fallo…", -1)
                verifyFiles(targetFile, runDir)
                ScAuto.ponerNota(activity, "El juego se cerró por un archivo dañado: lo revisamos y reparamos.")
            }
        }
        // Se reponen siempre, online y offline, los packs de recursos del modpack.
        reponerPacks(activity, opciones)
        // The jar sync is tried on every start, online or offline; without network it fails, the
        // failure is logged, and the start continues.
        ui("Buscando actualizaciones del mod…", -1)
        // Canonical form, matching the root that verifyFiles uses for the same sync.
        val raiz = runDir.canonicalFile
        sincronizarJarPokeAurora(raiz)
        ScAuto.teclasMovil(activity, opciones)
        ScAuto.sinMinimapa(activity, runDir)
        ScAuto.antesDeJugar(activity, opciones)
        // Blocks until the UI thread has set the version, server and Java arguments, so the launch
        // that follows in playWhenReady sees them.
        selectAndConfigure(serverFor(activity))
    }

    /** Guarda, del `options.txt` empaquetado con el modpack, los ajustes de
     *  packs de recursos que él manda. */
    private fun guardarOpcionesDelPack(c: Context, mrpack: File) {
        // Keeps only lines starting with "resourcePacks:" or "incompatibleResourcePacks:". An
        // unreadable archive, or one with no options.txt in either override folder, leaves the
        // stored lines untouched.
        val lineas = runCatching {
            ZipFile(mrpack).use { zip ->
                val entry = OVERRIDE_DIRS.firstNotNullOfOrNull { zip.getEntry("${it}options.txt") }
                    ?: return
                zip.getInputStream(entry).bufferedReader().readLines()
                    .filter { linea -> PACK_OPTION_KEYS.any { linea.startsWith("$it:") } }
            }
        }.getOrNull() ?: return
        // An empty result keeps the previously stored lines instead of clearing them.
        if (lineas.isNotEmpty()) {
            c.getSharedPreferences("sc", Context.MODE_PRIVATE).edit()
                .putString(KEY_PACK_OPCIONES, lineas.joinToString("\n")).apply()
        }
    }

    /** Repone en el `options.txt` los packs de recursos que manda el modpack. */
    private fun reponerPacks(c: Context, opciones: File) {
        // When nothing is stored yet, the installed version's cached archive is parsed once and
        // the preference read again. If it is still absent, options.txt is not touched.
        val guardado = c.getSharedPreferences("sc", Context.MODE_PRIVATE)
            .getString(KEY_PACK_OPCIONES, null) ?: run {
            // Aún sin ajustes guardados: se sacan del .mrpack instalado si sigue en caché.
            File(FCLPath.CACHE_DIR, "sc-pack-${installedVersion(c)}.mrpack").takeIf { it.isFile }
                ?.let { guardarOpcionesDelPack(c, it) }
            c.getSharedPreferences("sc", Context.MODE_PRIVATE)
                .getString(KEY_PACK_OPCIONES, null) ?: return
        }
        // Each line is split at its first colon, so values containing colons stay whole:
        // resourcePacks:["vanilla","file/x.zip"] gives key resourcePacks and value
        // ["vanilla","file/x.zip"].
        guardado.split("\n").forEach {
            if (':' in it) ScAuto.opcion(opciones, it.substringBefore(':'), it.substringAfter(':'))
        }
    }

    /** Lee `options.txt` como clave → línea completa; null si no existe. */
    private fun readOptions(f: File): LinkedHashMap<String, String>? {
        // Returns null, not an empty map, for a missing file; prepare relies on that to skip
        // merging.
        if (!f.isFile) return null
        val ajustes = LinkedHashMap<String, String>()
        // Each option maps to its whole line. Lines without a colon, or starting with one, are
        // dropped. A repeated key keeps its last line but the position of its first occurrence.
        f.readLines(Charsets.UTF_8).forEach { linea ->
            val clave = linea.substringBefore(':', "")
            if (clave.isNotEmpty()) ajustes[clave] = linea
        }
        return ajustes
    }

    /** Vuelve a escribir options.txt conservando las preferencias del jugador,
     *  salvo los packs de recursos, que manda el modpack. */
    private fun mergeOptions(f: File, jugador: Map<String, String>) {
        // Starts from the newly installed file and overwrites each key with the player's line,
        // except the pack-controlled keys. Keys only the player had are appended at the end, and
        // keys only the new file has are kept.
        val ajustes = readOptions(f) ?: LinkedHashMap()
        jugador.forEach { (clave, linea) ->
            if (clave !in PACK_OPTION_KEYS) ajustes[clave] = linea
        }
        // Rewritten with a trailing newline; lines the reader dropped, such as blank or colon-less
        // ones, are not kept.
        f.writeText(ajustes.values.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
    }

    // ---- manifiesto ----

    private class Manifest(val version: String, val url: String, val sha256: String, val size: Long)

    /**
     * Expects a JSON object with version, url, sha256 and size; a missing field throws from
     * JSONObject, and prepare then treats the run as offline.
     */
    private fun fetchManifest(manifestUrl: String, debugUrl: String?): Manifest {
        val json = JSONObject(httpText(debugUrl ?: manifestUrl))
        val manifest = Manifest(
            version = json.getString("version"),
            url = json.getString("url"),
            sha256 = json.getString("sha256").lowercase(),
            size = json.getLong("size")
        )
        // Solo si el pack sale de un host que conocemos (un manifiesto de
        // depuración queda fuera de esta regla).
        val packUrl = URL(manifest.url)
        /**
         * Precedence makes this debugUrl != null || (https && allowed host), so only a debug
         * manifest may point elsewhere.
         */
        require(debugUrl != null ||
            packUrl.protocol == "https" && packUrl.host in ALLOWED_PACK_HOSTS) {
            "pack URL not allowed: ${manifest.url}"
        }
        /**
         * Checked for every manifest: after lowercasing, the hash must be exactly 64 hex
         * characters.
         */
        require(manifest.sha256.matches(Regex("^[0-9a-f]{64}$"))) { "bad sha256" }
        return manifest
    }

    /**
     * Returns the cached archive when length and SHA-256 match. Otherwise it resumes or starts a
     * .part download and renames it into place only after its hash matches. Space, network, hash
     * and rename failures are thrown as ScError.
     */
    private fun download(m: Manifest, silencioso: Boolean = false): File {
        val dir = File(FCLPath.CACHE_DIR).apply { mkdirs() }
        // El nombre lleva la versión: si cambia, se baja el nuevo.
        val target = File(dir, "sc-pack-${m.version}.mrpack")
        // length() is 0 for a missing file, so the hash is computed only when the size already
        // matches.
        if (target.length() == m.size && sha256(target) == m.sha256) return target // ya lo tenemos

        // Una descarga a la vez: quien entra segundo espera y luego comprueba
        // si la otra ya lo dejó listo.
        if (!descargaLock.tryLock()) {
            if (!silencioso) ui("Terminando la descarga que empezó en segundo plano…", -1)
            descargaLock.lock()
        }
        try {
            // Checked again under the lock, because the previous holder may have just renamed a
            // finished file into place.
            if (target.length() == m.size && sha256(target) == m.sha256) return target // ya lo terminó el otro
            // Needs three times the pack size free: a 300 MB pack needs 900 MB usable, and the
            // message shows size * 3 / 1,048,576 in whole MB.
            if (dir.usableSpace < m.size * 3) {
                throw ScError("Falta espacio", "Libera unos ${m.size * 3 / 1_048_576} MB en el celular y vuelve a tocar JUGAR.")
            }

            // Descarga parcial que se retoma; si es más grande de lo anunciado, no sirve.
            val part = File(dir, "${target.name}.part")
            // A partial file longer than the announced size cannot be a prefix of this pack, so it
            // is restarted; a different version uses a different .part name.
            if (part.length() > m.size) part.delete()

            // Si el pack sale de nuestro host, los reintentos alternan con el
            // espejo `directo.`.
            val directUrl = URL(m.url).let {
                // Only URLs on CLIENTE_HOST are rewritten. For other hosts, urls holds one entry
                // and every attempt uses it.
                if (it.host == CLIENTE_HOST) m.url.replaceFirst("://descargas.", "://directo.") else null
            }
            val urls = listOf(m.url) + listOfNotNull(directUrl)

            var ultimoError: Exception? = null
            // Five attempts. Before attempts 2 to 5 the waits are 3, 8, 15 and 30 s, slept one
            // second at a time with a cancel check. Attempt 0 uses the first URL, later ones
            // intento % urls.size, so with two URLs they go second, first, second, first.
            for (intento in 0..4) {
                siCancelado()
                if (intento > 0) {
                    val espera = longArrayOf(0, 3, 8, 15, 30)[intento]
                    if (!silencioso) ui("Se cortó la conexión · reintentando en $espera s (intento ${intento + 1} de 5)", -1)
                    repeat(espera.toInt()) { siCancelado(); Thread.sleep(1000) }
                }
                try {
                    descargarTramo(m, urls[if (intento == 0) 0 else intento % urls.size], part, silencioso)
                    // A stream that ends without error but short is not a failure; the next
                    // attempt resumes with Range from the new length.
                    if (part.length() == m.size) break // completo
                    // sin error pero incompleto: otro intento con Range
                } catch (e: ScError) {
                    // Only the cancellation from siCancelado arrives here as ScError, and it stops
                    // retrying at once.
                    throw e
                } catch (e: Exception) {
                    ultimoError = e
                    Logging.LOG.log(Level.INFO, "SC pack: download try ${intento + 1} failed at ${part.length()} bytes", e)
                }
            }
            // After five tries the partial file is kept, so the next JUGAR resumes from it.
            if (part.length() != m.size) {
                // Se avisa del último error para saber por qué se cortó.
                ultimoError?.let { e ->
                    MainActivity.getInstance()?.let {
                        // Sent only when an error was recorded and an activity instance exists.
                        ScAvisos.enviar(it, ScAvisos.DESCARGA_PARADA, mapOf("n" to ScAvisos.clase(e)))
                    }
                }
                throw ScError("No se pudo descargar",
                    "La conexión se cortó varias veces. Lo descargado se guarda: toca Reintentar y seguirá donde se quedó.")
            }
            if (!silencioso) ui("Comprobando la descarga…", -1)
            // A complete file with the wrong hash is deleted, so the next try starts from zero
            // instead of resuming from bad bytes.
            if (sha256(part) != m.sha256) { part.delete(); throw ScError("Descarga dañada", "El modpack no llegó completo. Vuelve a intentarlo.") }
            // The old target is removed first, so only the verified file ends up under that name.
            target.delete()
            if (!part.renameTo(target)) throw ScError("No se pudo guardar", "No se pudo guardar el modpack en el celular.")
        } finally {
            // Released on every exit, including the early return inside try.
            descargaLock.unlock()
        }
        return target
    }

    /** Baja un tramo del modpack a `part`, retomando con Range desde lo ya bajado. */
    private fun descargarTramo(m: Manifest, url: String, part: File, silencioso: Boolean) {
        val yaTengo = part.length()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        // Open-ended range starting at the bytes already on disk.
        if (yaTengo > 0) conn.setRequestProperty("Range", "bytes=$yaTengo-")
        // Kept in a field so cancelar can disconnect this connection while it is being read.
        conexionActual = conn
        try {
            val code = conn.responseCode
            // Appends only when a Range request got 206. A 200 carries the whole body, so the file
            // is truncated and counting restarts at 0. Any other status becomes an IOException,
            // which download retries.
            val reanudar = yaTengo > 0 && code == 206
            if (code != 200 && code != 206) throw IOException("HTTP $code")
            FileOutputStream(part, reanudar).use { out ->
                val buf = ByteArray(64 * 1024); var hecho = if (reanudar) yaTengo else 0L; var ultimaPct = -1
                conn.inputStream.use { input ->
                    while (true) {
                        siCancelado()
                        val r = input.read(buf); if (r < 0) break
                        hecho += r
                        // Más bytes de los anunciados: la descarga no es la esperada.
                        if (hecho > m.size) throw IOException("more bytes than announced")
                        out.write(buf, 0, r)
                        // Percentage of the whole pack, resumed bytes included: 150 MB of 300 MB
                        // gives 50. The UI is called only when that integer changes.
                        val pct = (hecho * 100 / m.size).toInt()
                        if (pct != ultimaPct && !silencioso) { ultimaPct = pct; ui("Descargando el modpack ${m.version} · ${hecho / 1_048_576} / ${m.size / 1_048_576} MB", pct) }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    // ---- instalación vía el pipeline de FCL ----

    /** Instala (o, si la versión ya está, actualiza) el modpack. */
    private fun install(profile: Profile, mrpack: File, actualizar: Boolean) {
        // Reads the archive's own manifest, then builds either a ModrinthInstallTask over the
        // existing version or the regular install task for a new one.
        val modpack = ModpackHelper.readModpackManifest(mrpack.toPath(), StandardCharsets.UTF_8)
        val task: Task<*> = if (actualizar) {
            ModrinthInstallTask(profile.getDependency(), mrpack, modpack, modpack.manifest as ModrinthManifest, INSTANCE)
        } else {
            ModpackHelper.getInstallTask(profile, mrpack, INSTANCE, modpack)!!
        }

        val titulo = if (actualizar) "Actualizando el modpack…" else "Instalando el modpack…"
        ui(titulo, 0)

        // The task runs on its executor's threads while this thread waits on the latch. onStop
        // sets ok and error before countDown, and await makes those writes visible here.
        val latch = CountDownLatch(1)
        var ok = false
        var error: Throwable? = null
        // Counts finished tasks only; failed ones are not added.
        val hecho = AtomicInteger(0)
        lateinit var executor: TaskExecutor
        // Velocidad actual de las descargas (bytes/s), del canal de velocidad de FCL.
        val bps = AtomicInteger(0)
        // La fase final es UN paso con miles de archivos por dentro
        // (descomprimir el modpack): ahí se muestra el conteo de archivos.
        val instalacion = AtomicReference<ModpackInstallTask<*>?>(null)
        // Tareas en curso y desde cuándo, para notar una descarga parada.
        val enVuelo = ConcurrentHashMap<Task<*>, Long>()
        // Used by paint to notice when the file counter stops moving.
        var archivosAnteriores = -1L
        var ultimoCambio = 0L
        // Última tarea que falló y su error, para el aviso.
        val ultimoFallo = AtomicReference<Pair<Task<*>, Throwable>?>(null)

        // Called from task callbacks and speed events. Once a ModpackInstallTask has been seen, it
        // shows that task's file counter; before that, finished tasks over executor.taskCount,
        // capped at 99%.
        fun paint() {
            val inst = instalacion.get()
            if (inst != null) {
                val hechos = inst.filesDone
                val total = inst.filesTotal
                val ahora = System.currentTimeMillis()
                // ultimoCambio marks when the counter last moved, so the current file name appears
                // only after more than 3 s without progress.
                if (hechos != archivosAnteriores) {
                    archivosAnteriores = hechos
                    ultimoCambio = ahora
                }
                // Si el conteo lleva más de 3 s sin moverse, se muestra el archivo en curso.
                val nombre = inst.messageProperty().get()?.substringAfterLast('/')
                    ?.takeIf { ahora - ultimoCambio > 3000L && it.isNotEmpty() }
                // The grouping separators are turned into dots, so with commas as separators
                // 12,345 of 40,000 shows as "12.345 de 40.000 archivos".
                val detalle = if (total > 0)
                    String.format("%,d de %,d archivos", hechos, total).replace(',', '.') +
                        (nombre?.let { " · $it" } ?: "")
                else ""
                ui("Descomprimiendo el modpack (archivos del juego)…",
                    if (total > 0) (hechos * 100 / total).toInt() else -1, detalle)
                return
            }
            // At least 1, so the percentage never divides by zero before tasks are known.
            val total = executor.taskCount.coerceAtLeast(1)
            val mbps = if (bps.get() > 0) " · " + String.format("%.1f", bps.get() / 1_048_576.0) + " MB/s" else ""
            val restantes = total - hecho.get()
            // With 1 to 50 steps left and a positive speed, the label switches from the step count
            // to a last-files message; 960 of 1000 steps qualifies, while 900 of 1000 still shows
            // steps.
            val tasaLabel = if (restantes in 1..50 && bps.get() > 0)
                "Descargando los últimos archivos$mbps"
            else
                "${hecho.get()} / $total pasos$mbps"
            // Integer division capped at 99, so the bar never reads complete before onStop: 999 of
            // 1000 gives 99.
            ui(titulo, (hecho.get() * 100 / total).coerceAtMost(99), tasaLabel)
        }

        // executor is lateinit because paint, declared earlier, reads it; paint is only called
        // from callbacks and speed events that start after this assignment.
        executor = task.executor(object : TaskListener() {
            override fun onReady(task: Task<*>) {
                // Once set, paint shows the file counter from then on.
                if (task is ModpackInstallTask<*>) instalacion.set(task)
            }

            override fun onRunning(task: Task<*>) {
                enVuelo[task] = System.currentTimeMillis()
            }

            override fun onFinished(task: Task<*>) {
                enVuelo.remove(task)
                hecho.incrementAndGet()
                paint()
            }

            override fun onFailed(task: Task<*>, throwable: Throwable?) {
                enVuelo.remove(task)
                // The latest failure that carries a throwable is kept for the report built after
                // onStop.
                throwable?.let { ultimoFallo.set(task to it) }
                paint()
            }

            override fun onStop(success: Boolean, executor: TaskExecutor) {
                // The outcome is set before the latch is released; on failure, error comes from
                // the executor's exception.
                ok = success
                if (!success) error = executor.exception
                latch.countDown()
            }
        })

        // Velocidad real de las descargas del modpack. El canal se quita al
        // terminar para que otras descargas no sigan llamando aquí.
        val inicio = System.currentTimeMillis()
        // Time of the last event that counts as data flow, or of the start; used to detect three
        // minutes at zero speed.
        val ultimoDato = AtomicLong(inicio)
        val avisado = AtomicBoolean(false)
        val velocidad = Consumer<FetchTask.SpeedEvent> { event ->
            runCatching {
                bps.set(event.speed)
                paint()
                val t = System.currentTimeMillis()
                val hayDescargaActiva = enVuelo.keys.any { it is FetchTask<*> }
                // A zero speed with no FetchTask in flight still refreshes ultimoDato, so idle
                // phases between downloads never trigger the report.
                if (event.speed <= 0 && hayDescargaActiva) {
                    // 3 min a 0 B/s con una descarga en curso: se avisa una sola
                    // vez (SC-41) con la tarea que más tiempo lleva en vuelo. La
                    // instalación no se aborta.
                    if (t - ultimoDato.get() > 180_000L && avisado.compareAndSet(false, true)) {
                        // The candidate is the in-flight task with the earliest start time. Its
                        // class name is sent only if it has 1 to 60 letters, digits, dots,
                        // underscores or dashes; otherwise "otro" is sent.
                        val candidata = enVuelo.minByOrNull { it.value }?.key
                        val tarea = candidata?.javaClass?.simpleName?.takeIf { it.matches(Regex("^[A-Za-z0-9._-]{1,60}$")) } ?: "otro"
                        MainActivity.getInstance()?.let {
                            ScAvisos.enviar(it, ScAvisos.DESCARGA_PARADA,
                                mapOf("s" to "${hecho.get()}-${executor.taskCount}", "k" to tarea))
                        }
                    }
                    return@runCatching
                }
                ultimoDato.set(t)
            }
        }
        FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).registerWeak(velocidad)
        // tareaActual is published before start, so cancelar can stop the executor. The check
        // after await turns a cancelled run into ScError("Cancelado") before ok is examined.
        try {
            tareaActual = executor
            siCancelado()
            executor.start()
            latch.await()
            tareaActual = null
            siCancelado()
        } finally {
            // Removed on every exit, so later downloads elsewhere no longer call this consumer.
            FetchTask.speedEvent.channel(FetchTask.SpeedEvent::class.java).unregister(velocidad)
        }
        if (!ok) {
            val errorFinal = error
            Logging.LOG.log(Level.WARNING, "SC pack: install/update failed", errorFinal)
            val fallo = ultimoFallo.get()
            // The last failed task's throwable is preferred over the executor's exception.
            val primera = fallo?.second ?: errorFinal
            if (primera != null) {
                // Se avisa de la causa raíz y del archivo (o tarea) que falló.
                var causa: Throwable = primera
                // Walks to the deepest cause and stops at a cause that refers to itself.
                while (causa.cause != null && causa.cause != causa) causa = causa.cause!!
                val tareaFallida = fallo?.first
                // The name comes from the failed FileDownloadTask, or else from the text after the
                // last slash of the root cause message. Characters outside [A-Za-z0-9._-] become
                // underscores and the result is cut to 60, so "Foo Bar.jar" becomes "Foo_Bar.jar".
                val archivo = (tareaFallida as? FileDownloadTask)?.file?.name
                    ?: (causa.message ?: "").substringAfterLast('/')
                val fichero = archivo.replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)
                val datos = mutableMapOf("n" to ScAvisos.clase(causa), "f" to fichero)
                tareaFallida?.javaClass?.simpleName?.takeIf { it.isNotEmpty() }?.let { datos["k"] = it }
                (causa as? ResponseCodeException)?.let { datos["h"] = it.responseCode.toString() }
                MainActivity.getInstance()?.let {
                    ScAvisos.enviar(it, ScAvisos.INSTALAR, datos)
                }
                Logging.LOG.log(Level.WARNING,
                    "SC pack: install failed at ${tareaFallida?.javaClass?.simpleName} ($fichero): ${causa.javaClass.simpleName}: ${causa.message}", causa)
            }
            // Every unsuccessful run ends in ScError, which the retry loop in prepare handles; the
            // title tells an update apart from a clean install.
            throw ScError(if (actualizar) "No se pudo actualizar" else "No se pudo instalar",
                "Falló la instalación del modpack. Vuelve a intentarlo; si sigue fallando, usa «Reparar archivos».")
        }
        // Que la versión nueva quede visible para el resto de pantallas.
        profile.repository.refreshVersions()
    }

    // ---- verificación del modpack contra su manifiesto SHA1 ----

    private fun verifyFiles(mrpack: File, runDir: File) {
        // Only modrinth.index.json is read from the archive; without it, the pack is rejected as
        // invalid.
        val manifest = ZipFile(mrpack).use { zip ->
            val entry = zip.getEntry("modrinth.index.json") ?: throw ScError("Modpack no válido", "Al modpack le falta su índice.")
            zip.getInputStream(entry).bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
        }
        val files = manifest.getAsJsonArray("files")
        val root = runDir.canonicalFile

        // Files whose env.client is "unsupported" are skipped. Each other file is checked by
        // SHA-1; a missing or different one is downloaded to a .sc-tmp file, checked again, and
        // renamed over the target.
        files.forEachIndexed { i, el ->
            siCancelado()
            val obj = el.asJsonObject
            if (obj.getAsJsonObject("env")?.get("client")?.asString == "unsupported") return@forEachIndexed
            val relPath = obj.get("path").asString
            // canonicalFile resolves ".." and links, so "../x" lands outside root and fails the
            // prefix test. Adding the separator also rejects a sibling folder whose name merely
            // starts with root's.
            val target = File(root, relPath).canonicalFile
            // Un path del manifiesto no puede escaparse del directorio del juego.
            if (!target.path.startsWith(root.path + File.separator)) {
                throw ScError("Modpack no válido", "Ruta no permitida: $relPath")
            }
            val sha1 = obj.getAsJsonObject("hashes").get("sha1").asString.lowercase()
            // Progress is the entry's share of the list: entry 50 of 200 shows 25%.
            ui("Comprobando archivos…", i * 100 / files.size(), target.name)
            if (target.isFile && hash(target, "SHA-1") == sha1) return@forEachIndexed
            // El jar de PokeAurora se actualiza aparte (cliente.json): si ya hay
            // uno, se respeta. Un jar que falta sí se trae.
            if (esJarPokeAurora(relPath) && hayJarPokeAurora(root)) return@forEachIndexed

            // Se repara desde la primera URL https de un host permitido.
            val downloadUrl = obj.getAsJsonArray("downloads").map { it.asString }
                .firstOrNull { u ->
                    runCatching { URL(u) }.getOrNull()?.let { it.protocol == "https" && it.host in ALLOWED_FILE_HOSTS } == true
                } ?: throw ScError("Modpack no válido", "Sin descarga permitida para ${target.name}.")
            ui("Descargando ${target.name}…", i * 100 / files.size())
            // The download goes into a sibling temp file, so a partial download never replaces the
            // target, which is deleted only after the temp file's SHA-1 matches.
            val tmp = File(target.path + ".sc-tmp")
            target.parentFile?.mkdirs()
            // Only HTTP 200 is accepted; conexionActual is cleared in finally after each file.
            val rep = runCatching {
                val conn = URL(downloadUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                conexionActual = conn
                try {
                    check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
                    conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out, 64 * 1024) } }
                } finally {
                    conexionActual = null; conn.disconnect()
                }
            }
            // Any download failure removes the temp file. The cancel check runs first, so a
            // disconnect by cancelar reports as Cancelado rather than as a download error.
            if (rep.isFailure) { tmp.delete(); siCancelado(); throw ScError("No se pudo descargar", "Falló la descarga de ${target.name}. Revisa tu conexión.") }
            if (hash(tmp, "SHA-1") != sha1) { tmp.delete(); throw ScError("Descarga dañada", "${target.name} llegó dañado. Vuelve a intentarlo.") }
            target.delete()
            if (!tmp.renameTo(target)) throw ScError("No se pudo guardar", "No se pudo guardar ${target.name}.")
        }

        // Overrides are checked only after every indexed file has passed; the jar from
        // cliente.json is synced last.
        verifyOverrides(mrpack, root)
        // El jar de PokeAurora va por canal aparte: se deja al día ahora.
        sincronizarJarPokeAurora(root)
    }

    /** Comprueba por tamaño y CRC los mods y resourcepacks de los overrides
     *  del .mrpack y rehace los que falten o no cuadren. */
    private fun verifyOverrides(mrpack: File, root: File) {
        // Only entries under an override folder that land in mods/ or resourcepacks/ are compared,
        // using the size and CRC from the zip directory. Replacements come from the archive
        // itself, so no network is needed.
        ZipFile(mrpack).use { zip ->
            val archivos = Collections.list(zip.entries()).filter { entry ->
                if (entry.isDirectory) return@filter false
                val rel = OVERRIDE_DIRS.firstNotNullOfOrNull { dir ->
                    if (entry.name.startsWith(dir)) entry.name.substringAfter('/') else null
                } ?: return@filter false
                // Solo mods y resourcepacks: el resto de la configuración es del jugador.
                rel.startsWith("mods/") || rel.startsWith("resourcepacks/")
            }
            archivos.forEachIndexed { i, entry ->
                siCancelado()
                // Drops the first folder: "client-overrides/mods/a.jar" becomes "mods/a.jar".
                val rel = entry.name.substringAfter('/')
                val target = File(root, rel).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) {
                    throw ScError("Modpack no válido", "Ruta no permitida: $rel")
                }
                ui("Comprobando archivos…", i * 100 / archivos.size, target.name)
                // A file matching the entry's size and CRC is not extracted again.
                if (target.isFile && target.length() == entry.size && crc32(target) == entry.crc)
                    return@forEachIndexed
                // El jar de PokeAurora va por canal aparte: si ya hay uno, se respeta.
                if (esJarPokeAurora(rel) && hayJarPokeAurora(root)) return@forEachIndexed
                val tmp = File(target.path + ".sc-tmp")
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    tmp.outputStream().use { out -> input.copyTo(out, 64 * 1024) }
                }
                // Extracted bytes are checked against the same size and CRC, so a damaged archive
                // entry fails instead of being installed.
                if (tmp.length() != entry.size || crc32(tmp) != entry.crc) { tmp.delete(); throw ScError("Modpack dañado", "${target.name} está dañado en el modpack. Vuelve a intentarlo.") }
                target.delete()
                if (!tmp.renameTo(target)) throw ScError("No se pudo guardar", "No se pudo guardar ${target.name}.")
            }
        }
    }

    // ---- PokeAurora al día, por un canal aparte ----
    //
    // El jar PokeAurora-*.jar no se toma del modpack: cliente.json anuncia el
    // jar vigente (URL, sha256 y nombre) y se baja por su cuenta.

    /** ¿Es la ruta relativa la de un jar de PokeAurora directamente en mods/? */
    private fun esJarPokeAurora(rel: String): Boolean {
        // Backslashes are normalised, and the jar must sit directly in mods/:
        // "mods/sub/PokeAurora-1.jar" does not match.
        val ruta = rel.replace('\\', '/')
        if (!ruta.startsWith("mods/") || '/' in ruta.substringAfter("mods/")) return false
        val nombre = ruta.substringAfter("mods/")
        return nombre.startsWith("PokeAurora-") && nombre.endsWith(".jar")
    }

    /**
     * Empty when mods/ is missing or cannot be listed.
     */
    private fun jaresPokeAurora(root: File): List<File> =
        File(root, "mods").listFiles { f ->
            f.isFile && f.name.startsWith("PokeAurora-") && f.name.endsWith(".jar")
        }?.toList().orEmpty()

    private fun hayJarPokeAurora(root: File): Boolean = jaresPokeAurora(root).isNotEmpty()

    /** Deja mods/ con el único jar de PokeAurora que anuncia cliente.json.
     *  Cualquier fallo se registra y no detiene el arranque. */
    private fun sincronizarJarPokeAurora(root: File) {
        // A failed validation returns without changes, and any thrown error is logged; neither
        // stops the start.
        try {
            // `?c=` evita que una caché devuelva un cliente.json viejo.
            val obj = JSONObject(httpText("$CLIENTE_URL?c=${System.nanoTime()}"))
            val uri = obj.getString("url")
            val sha = obj.getString("sha256").lowercase()
            // When archivo is absent, the default name is used.
            val nombre = obj.optString("archivo", "PokeAurora-1.0.0.jar")
            // Solo de nuestro host, con un sha256 válido y un nombre que no
            // pueda escaparse de mods/.
            val downloadUrl = URL(uri)
            if (downloadUrl.protocol != "https" || downloadUrl.host != CLIENTE_HOST) return
            if (!sha.matches(Regex("[0-9a-f]{64}"))) return
            // Between the prefix and .jar the name allows 1 to 60 letters, digits, dots,
            // underscores, plus or minus signs, so it can contain no slash and stays in mods/.
            if (!nombre.matches(Regex("PokeAurora-[A-Za-z0-9._+-]{1,60}\\.jar"))) return

            val mods = File(root, "mods"); mods.mkdirs()
            val jares = jaresPokeAurora(root)
            // Up to date only when exactly one such jar exists with the announced name and
            // SHA-256; two jars, or one with another name, trigger a download.
            if (jares.size == 1 && jares[0].name == nombre && sha256(jares[0]) == sha) return // al día

            ui("Actualizando PokeAurora…", -1, nombre)
            val tmp = File(mods, "$nombre.sc-tmp")
            // ?v= carries the first 12 hex characters of the hash, so a new jar gets a new URL.
            val conn = URL(uri + "?v=" + sha.take(12)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            conexionActual = conn
            try {
                check(conn.responseCode == 200) { "HTTP ${conn.responseCode}" }
                conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out, 64 * 1024) } }
            } finally {
                conexionActual = null; conn.disconnect()
            }
            if (sha256(tmp) != sha) { tmp.delete(); throw IllegalStateException("sha256 distinto") }

            // Que no quede el jar viejo junto al nuevo.
            jares.forEach { it.delete() }
            // Every old matching jar, and any file already holding the new name, is removed before
            // the verified temp file is renamed in.
            val destino = File(mods, nombre); destino.delete()
            if (!tmp.renameTo(destino)) { tmp.delete(); throw IllegalStateException("no se pudo guardar $nombre") }
            Logging.LOG.log(Level.INFO, "PokeAurora actualizado desde cliente.json (${sha.take(12)})")
        } catch (t: Throwable) {
            Logging.LOG.log(Level.WARNING, "No se pudo sincronizar el jar de PokeAurora", t)
        }
    }

    /**
     * Reads the file in 64 KiB blocks; the result is compared with ZipEntry.crc, which holds the
     * same unsigned 32-bit value as a Long.
     */
    private fun crc32(f: File): Long {
        val crc = CRC32()
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val r = input.read(buf)
                if (r < 0) break
                crc.update(buf, 0, r)
            }
        }
        return crc.value
    }

    // ---- servidor a entrar ----

    /** Servidor al que se entra al lanzar; vacío deja el menú principal. */
    private fun serverFor(context: Context): String {
        // Gancho de depuración: debug_no_server=true se queda en el menú principal.
        if (debugPrefs(context)?.getBoolean("debug_no_server", false) == true) return ""
        // serverFor returns an empty string only when debug_no_server is set; otherwise it returns
        // this fixed value.
        return SERVER
    }

    /**
     * Runs the settings changes on the UI thread and blocks the caller until they finish, so it
     * must not be called from the UI thread itself, which would end up waiting on its own queue.
     */
    private fun selectAndConfigure(server: String) {
        val ready = CountDownLatch(1)
        Schedulers.androidUIThread().execute {
            try {
                val profile = Profiles.getSelectedProfile()
                // Makes INSTANCE the selected version. The settings from specializeVersionSetting
                // are then edited; when it returns null, nothing else changes.
                profile.setSelectedVersion(INSTANCE)
                val vs = profile.getRepository().specializeVersionSetting(INSTANCE)
                if (vs != null) {
                    // Assigned only when different, like the Java arguments below.
                    if (vs.serverIp != server) vs.serverIp = server
                    // Si la última partida falló por los gráficos, se pasa al
                    // siguiente renderer de la lista.
                    val instance = MainActivity.getInstance()
                    if (instance != null && ScAuto.consumirRender(instance)) {
                        val renderers = RendererManager.getRendererList()
                        if (renderers.size > 1) {
                            // Si el actual no está en la lista, se empieza por el primero.
                            val actual = renderers.indexOfFirst { it.id == vs.renderer }
                            val siguiente = renderers[(actual + 1) % renderers.size]
                            vs.renderer = siguiente.id
                            ScAuto.ponerNota(instance, "La última vez fallaron los gráficos: ahora probamos el modo «${siguiente.name}». Puedes cambiarlo en Ajustes.")
                        }
                    }
                    // Se quitan los -XX: que chocan con las flags de GC propias y el
                    // -Dsc.avisos anterior; luego se añaden las propias y el nuevo.
                    val avisos = MainActivity.getInstance()
                    // The value is 0 only when an activity exists and ScAvisos.activo returns
                    // false; otherwise it is 1.
                    val flagAvisos = "-Dsc.avisos=" + if (avisos != null && !ScAvisos.activo(avisos)) "0" else "1"
                    val flagsGc = listOf("-XX:+UseG1GC", "-XX:+ParallelRefProcEnabled",
                        "-XX:MaxGCPauseMillis=50", "-XX:+UseStringDeduplication")
                    // Reduces a flag to its bare name: "-XX:MaxGCPauseMillis=200" and
                    // "-XX:-UseG1GC" give MaxGCPauseMillis and UseG1GC, so the player's variants
                    // of these four options are dropped.
                    fun clave(f: String) = f.removePrefix("-XX:").removePrefix("+").removePrefix("-")
                        .substringBefore('=')
                    // Splitting on whitespace discards the player's spacing. "-Xss1M -XX:+UseG1GC
                    // -Dsc.avisos=0" becomes "-Xss1M" followed by the four fixed flags and
                    // "-Dsc.avisos=1" when avisos are on.
                    val mantenidas = vs.javaArgs.split(Regex("\\s+"))
                        .filter {
                            it.isNotBlank() && !it.startsWith("-Dsc.avisos=") &&
                                !(it.startsWith("-XX:") && flagsGc.any { b -> clave(b) == clave(it) })
                        }
                    val javaArgs = (mantenidas + flagsGc + flagAvisos).joinToString(" ")
                    if (vs.javaArgs != javaArgs) vs.javaArgs = javaArgs
                }
            } finally {
                // Counted down in finally, so the waiting thread is released even if a settings
                // call throws.
                ready.countDown()
            }
        }
        ready.await()
    }

    // ---- utilidades HTTP / hash ----

    private fun httpText(url: String): String {
        // Short timeouts (8 s to connect, 10 s to read) for small JSON documents; any status other
        // than 200 throws IllegalStateException.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        // Sin caché HTTP: el manifiesto y cliente.json tienen que llegar frescos.
        conn.useCaches = false
        // The header asks caches along the way to revalidate, in addition to useCaches = false on
        // this connection.
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(f: File): String = hash(f, "SHA-256")

    /**
     * Lowercase hex, two digits per byte (0x0a becomes "0a"), so it compares directly with the
     * lowercased hashes from the manifests.
     */
    private fun hash(f: File, alg: String): String {
        val md = MessageDigest.getInstance(alg)
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val r = input.read(buf)
                if (r < 0) break
                md.update(buf, 0, r)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
