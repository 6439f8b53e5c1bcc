package com.renlalin.fcl

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.renlalin.fcl.activity.JVMActivity
import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.sc.ScPack
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fclcore.util.Logging
import org.robolectric.Robolectric
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Handler
import java.util.logging.LogRecord
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Keeps every script the app sends to a page, in order (Robolectric keeps only the last). */
@Implements(WebView::class)
class PaginaGrabada : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts.add(script) }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** The app's world in a test: the main looper, the phone's memory and the pages' scripts. */
object Escena {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun scripts(): List<String> = synchronized(PaginaGrabada.scripts) { PaginaGrabada.scripts.toList() }

    fun limpiarScripts() = synchronized(PaginaGrabada.scripts) { PaginaGrabada.scripts.clear() }

    /** A new test: nothing of ScPack's still running, no scripts yet, an 8 GB phone and the lite pack 1.0.0 on the host. */
    fun preparar() {
        libre()
        limpiarScripts()
        memoria(8192)
        PackHost.publicar()
    }

    /** Runs the main looper until [listo] holds (background threads post to it meanwhile). */
    fun esperar(segundos: Int = 60, listo: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (!listo()) {
            check(System.currentTimeMillis() < fin) { "timed out; scripts: ${scripts().takeLast(5)}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun esperarScript(parte: String, segundos: Int = 60) = esperar(segundos) { scripts().any { parte in it } }

    /** The next activity of class [clase] that the app started (waiting for it). */
    fun iniciada(clase: Class<*>): Intent {
        var intent: Intent? = null
        esperar {
            val s = shadowOf(app as Application)
            generateSequence { s.nextStartedActivity }.firstOrNull { it.component?.className == clase.name }?.let { intent = it }
            intent != null
        }
        return intent!!
    }

    /** The home screen, started as the launcher starts it. */
    fun inicio(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The page bridge of an activity's full-screen page (SCA on the home screen). */
    fun puente(a: Activity, nombre: String = "SCA"): Any =
        shadowOf(paginas(a).last()).getJavascriptInterface(nombre)

    fun paginas(a: Activity): List<WebView> {
        val vistas = mutableListOf<WebView>()
        fun buscar(v: View) {
            if (v is WebView) vistas.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { buscar(v.getChildAt(it)) }
        }
        buscar(a.window.decorView)
        return vistas
    }

    /** JUGAR (or Reparar archivos) on the home page, then the game activity that it starts. */
    fun jugar(home: MainActivity, reparar: Boolean = false): JVMActivity {
        llamar(puente(home), if (reparar) "reparar" else "jugar")
        return Robolectric.buildActivity(JVMActivity::class.java, iniciada(JVMActivity::class.java)).setup().get()
    }

    /** Waits until no preparation of the pack is running. */
    fun libre() = esperar {
        !(ScPack::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as AtomicBoolean).get()
    }

    fun runDir(): File = Profiles.getSelectedProfile().repository.getRunDirectory("PokeAurora")

    fun estado(home: MainActivity) = JSONObject(llamar(puente(home), "estado") as String)

    /** Log lines of the app (Logging.LOG) while [accion] runs. */
    fun registro(accion: (List<String>) -> Unit): List<String> {
        val lineas = java.util.Collections.synchronizedList(mutableListOf<String>())
        val h = object : Handler() {
            override fun publish(r: LogRecord) { lineas.add(r.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logging.LOG.addHandler(h)
        try { accion(lineas) } finally { Logging.LOG.removeHandler(h) }
        return lineas
    }

    fun memoria(mb: Long) {
        val info = ActivityManager.MemoryInfo().apply { totalMem = mb * 1024 * 1024 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
    }
}

/** Builds a small pack into the stub host's served folder (stubs/host). */
object PackHost {
    val www = File("target/stub-host/www")
    const val HOST = "https://video.modpack-host.example"

    fun hash(b: ByteArray, alg: String): String =
        MessageDigest.getInstance(alg).digest(b).joinToString("") { "%02x".format(it) }

    private fun escribir(ruta: String, datos: ByteArray) =
        File(www, ruta).apply { parentFile.mkdirs(); writeBytes(datos) }

    /** The lib file that the index names, as the CDN serves it. */
    fun lib(version: String) = "lib-a $version".toByteArray()

    /** Publishes [perfil]'s manifest and pack at [version], with cliente.json naming PokeAurora-[cliente].jar. */
    fun publicar(perfil: String = "lite", version: String = "1.0.0", cliente: String = "1.2.0") {
        val libRuta = "data/sc/versions/$version/lib-a.jar"
        escribir(libRuta, lib(version))
        val archivo = { path: String, datos: ByteArray, url: String, env: String ->
            JSONObject().put("path", path).put("hashes", JSONObject().put("sha1", hash(datos, "SHA-1")))
                .put("env", JSONObject().put("client", env)).put("downloads", JSONArray().put(url))
                .put("fileSize", datos.size)
        }
        val index = JSONObject().put("formatVersion", 1).put("game", "minecraft")
            .put("name", "PokeAurora $perfil").put("versionId", version)
            .put("dependencies", JSONObject().put("minecraft", "1.21.1").put("fabric-loader", "0.16.10"))
            .put("files", JSONArray()
                .put(archivo("mods/lib-a.jar", lib(version), "https://cdn.modrinth.com/$libRuta", "required"))
                .put(archivo("mods/solo-servidor.jar", byteArrayOf(1), "https://cdn.modrinth.com/data/none.jar", "unsupported")))
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { z ->
            fun entrada(nombre: String, datos: ByteArray) { z.putNextEntry(ZipEntry(nombre)); z.write(datos); z.closeEntry() }
            entrada("modrinth.index.json", index.toString().toByteArray())
            entrada("overrides/options.txt", ("version:3955\nrenderDistance:8\nparticles:0\n" +
                "resourcePacks:[\"vanilla\",\"file/PokeAurora-$perfil.zip\"]\nincompatibleResourcePacks:[]\n").toByteArray())
            entrada("overrides/mods/extra-$version.jar", "extra $version".toByteArray())
            entrada("overrides/resourcepacks/PokeAurora-$perfil.zip", "pack $perfil".toByteArray())
        }
        val mrpack = zip.toByteArray()
        escribir("packs/$perfil-$version.mrpack", mrpack)
        escribir("movil/pack-$perfil.json", JSONObject().put("version", version)
            .put("url", "$HOST/packs/$perfil-$version.mrpack").put("sha256", hash(mrpack, "SHA-256"))
            .put("size", mrpack.size).toString().toByteArray())
        val jar = "PokeAurora $cliente".toByteArray()
        escribir("mod/PokeAurora-$cliente.jar", jar)
        escribir("mod/cliente.json", JSONObject().put("url", "$HOST/mod/PokeAurora-$cliente.jar")
            .put("sha256", hash(jar, "SHA-256")).put("archivo", "PokeAurora-$cliente.jar").toString().toByteArray())
    }

    /** Runs [accion] with the host's files gone, as when it cannot be reached. */
    fun <T> caido(accion: () -> T): T {
        val fuera = File(www.path + ".off")
        fuera.deleteRecursively()
        check(www.renameTo(fuera))
        try {
            return accion()
        } finally {
            check(fuera.renameTo(www))
        }
    }
}
