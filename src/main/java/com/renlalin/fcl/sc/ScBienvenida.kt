/*
 * Overlays a local welcome page on the splash activity and lets the page call back through a
 * bridge named SCB. The app pushes installation progress into the page as JavaScript calls.
 * mostrar must run first, since the progress methods only reach the page while the view exists,
 * and cerrar removes and destroys it. The done and total counters are shared by
 * empiezaInstalacion, detalle and componenteListo.
 */
package com.renlalin.fcl.sc

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.renlalin.fcl.activity.SplashActivity

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * Bienvenida en un WebView por encima del Splash
 * (assets/sc_ui/bienvenida.html). La pagina habla con la app por el puente
 * SCB y la app le pasa el progreso de la instalacion.
 */
object ScBienvenida {
    /** Interruptor de la pantalla de bienvenida. */
    const val ACTIVO = true

    private var webView: WebView? = null
    @Volatile private var alEmpezar: (() -> Unit)? = null
    private val hechos = AtomicInteger(0)
    @Volatile private var total = 0

    private const val URL = "file:///android_asset/sc_ui/bienvenida.html"

    /** Pinta la bienvenida por encima del Splash. `empezar` se llama cuando la
     *  pagina lo pide por el puente. */
    @JvmStatic
    fun mostrar(activity: SplashActivity, empezar: () -> Unit) {
        // The callback is replaced even when the page is already showing, so the latest caller's
        // action is the one that runs.
        alEmpezar = empezar
        if (webView != null) return
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.parseColor("#04060F"))
        wv.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url.toString()
                // Returning true cancels loading, so only pages under the sc_ui asset folder can
                // open inside the view.
                return !u.startsWith("file:///android_asset/sc_ui/")
            }
        }
        wv.addJavascriptInterface(Puente(activity), "SCB")
        activity.binding.root.addView(wv, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        wv.elevation = 1000f
        wv.bringToFront()
        wv.loadUrl(URL)
        webView = wv
    }

    /** Hay bienvenida en pantalla. */
    @JvmStatic
    fun visible(): Boolean = webView != null

    // --- Avisos a la pagina ---
    @JvmStatic fun permiso() { js("scBienvenida.permiso()") }
    @JvmStatic fun empiezaInstalacion(componentes: Int) {
        total = componentes; hechos.set(0)
        // Resets the done count so a repeated install starts again from zero.
        js("scBienvenida.esperando(); scBienvenida.progreso(0, $componentes, '')")
    }
    @JvmStatic fun detalle(texto: String) {
        // JSONObject.quote escapes the truncated text into a JavaScript string literal.
        js("scBienvenida.progreso(${hechos.get()}, $total, ${JSONObject.quote(texto.take(60))})")
    }
    @JvmStatic fun componenteListo() {
        val n = hechos.incrementAndGet()
        js("scBienvenida.progreso($n, $total, '')")
        // Example: with total 3, the third call sends progreso(3, 3) and then listo. With total 0,
        // the first call already does both.
        if (n >= total) js("scBienvenida.listo()")
    }
    @JvmStatic fun error(texto: String) {
        js("scBienvenida.error(${JSONObject.quote(texto.take(160))})")
    }
    @JvmStatic fun cerrar() {
        webView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        webView = null
    }

    private fun js(code: String) {
        val wv = webView ?: return
        // Posted to the view's thread, where webView is read again when it runs, so a cerrar in
        // between drops the call. The window.scBienvenida guard skips the call if the page script
        // has not yet defined that object.
        wv.post { webView?.evaluateJavascript("window.scBienvenida && $code", null) }
    }

    /** Lo unico que el HTML puede invocar: empezar, pedir la version y abrir
     *  enlaces permitidos. */
    private class Puente(private val activity: SplashActivity) {
        @JavascriptInterface
        fun empezar() { activity.runOnUiThread { alEmpezar?.invoke() } }

        @JavascriptInterface
        fun version(): String = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        }.getOrNull().orEmpty()

        /** Solo abre enlaces https a los hosts listados aqui. */
        @JavascriptInterface
        fun abrir(url: String) {
            val u = runCatching { Uri.parse(url) }.getOrNull() ?: return
            // Only https links to the two listed hosts pass. Anything else, including input that
            // fails to parse, returns silently.
            if (u.scheme != "https" || u.host !in setOf("sitio-juego.example", "github.com")) return
            activity.runOnUiThread {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, u)) }
            }
        }
    }
}
