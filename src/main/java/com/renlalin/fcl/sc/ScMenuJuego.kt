/*
 * Shows an in-game menu as a transparent full-screen WebView over the activity content, loaded
 * from a bundled HTML page. The page calls back through the SCM JavaScript interface, and Puente
 * forwards those calls to GameMenu on the UI thread. The WebView is kept in one field: abrir
 * creates it once for each activity and later only reshows it and asks the page to refresh, while
 * cerrar just hides it, so page state survives between openings.
 */
package com.renlalin.fcl.sc

import android.app.Activity
import android.graphics.Color
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renlalin.fcl.control.GameMenu
import com.renlalin.fclauncher.utils.FCLPath
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ScMenuJuego {

    @JvmField
    val ACTIVO = true

    private const val URL = "file:///android_asset/sc_ui/menu-juego.html"

    private var webView: WebView? = null

    @JvmStatic
    fun abrir(activity: Activity, menu: GameMenu) {
        // A menu kept from an earlier activity (one since recreated) is released; this one gets
        // its own.
        webView?.takeIf { it.context !== activity }?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
            webView = null
        }
        webView?.let {
            it.visibility = View.VISIBLE
            it.bringToFront()
            it.evaluateJavascript("window.scMenu && scMenu.refrescar()", null)
            return
        }
        val v = WebView(activity)
        v.setBackgroundColor(Color.TRANSPARENT)
        v.settings.apply {
            javaScriptEnabled = true
            // The page comes from android_asset, which WebView still serves with file access
            // turned off.
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
        }
        v.webViewClient = object : WebViewClient() {
            // El HTML es autocontenido: si alguna vez intenta navegar fuera de assets (por un
            // ancla, un form, etc.) lo cortamos en vez de abrir una ventana web.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url.toString()
                // Returning true cancels the navigation, so only pages under sc_ui load inside the
                // view.
                return !u.startsWith("file:///android_asset/sc_ui/")
            }
        }
        v.addJavascriptInterface(Puente(activity, menu), "SCM")
        val raiz = activity.findViewById<ViewGroup>(android.R.id.content)
        raiz.addView(v, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The high elevation and bringToFront keep the menu drawn above the game view and its
        // controls.
        v.elevation = 2000f
        v.bringToFront()
        v.loadUrl(URL)
        webView = v
    }

    @JvmStatic
    fun cerrar() {
        // Hides the view on its own thread without removing it; the field is read again inside the
        // posted block.
        webView?.post { webView?.visibility = View.GONE }
    }

    private class Puente(private val activity: Activity, private val menuJuego: GameMenu) {

        /**
         * runCatching discards any exception an action throws.
         */
        private fun enUi(block: () -> Unit) = activity.runOnUiThread { runCatching(block) }

        @JavascriptInterface
        fun estado(): String {
            var out = "{}"
            // Interface calls arrive off the UI thread, so this waits up to 2 seconds for scEstado
            // to run on the UI thread. On timeout or error the page gets {}.
            val done = CountDownLatch(1)
            activity.runOnUiThread {
                out = runCatching { menuJuego.scEstado() }.getOrElse { "{}" }
                done.countDown()
            }
            done.await(2, TimeUnit.SECONDS)
            return out
        }

        @JavascriptInterface
        fun accion(clase: String, tipo: String, tag: String, valor: String) {
            enUi { menuJuego.scAccion(clase, tipo, tag, valor) }
        }

        @JavascriptInterface
        fun cerrar() = ScMenuJuego.cerrar()

        @JavascriptInterface
        fun editar() {
            enUi {
                // Reads the mode before closing and sends the opposite value as 1 or 0.
                val estaba = menuJuego.isEditMode
                ScMenuJuego.cerrar()
                // Cierra el menú SC y alterna el modo edición de FCL.
                menuJuego.scAccion("izq", "switch", "EDIT_MODE", if (!estaba) "1" else "0")
            }
        }

        @JavascriptInterface
        fun avanzadas() {
            enUi {
                ScMenuJuego.cerrar()
                menuJuego.scAbrirAvanzadas()
            }
        }

        @JavascriptInterface
        fun restaurar(): Boolean = runCatching {
            val dir = File(FCLPath.CONTROLLER_DIR)
            val dest = File(dir, "00000000.json")
            val json = ScMenuJuego::class.java.getResourceAsStream("/assets/controllers/00000000.json")
                ?.bufferedReader()?.use { it.readText() }
                ?: error("No se pudo leer el layout base de SC.")
            // Keeps the previous layout as .anterior, overwriting any older backup, then writes a
            // temp file and renames it over the target. The result is renameTo's value, and any
            // exception returns false.
            if (dest.isFile) dest.copyTo(File(dest.parentFile, "00000000.json.anterior"), true)
            val tmp = File(dest.parentFile, "00000000.json.sc-tmp")
            tmp.writeText(json)
            tmp.renameTo(dest)
        }.getOrDefault(false)

        @JavascriptInterface
        fun salir() = enUi { Process.killProcess(Process.myPid()) }
    }
}
