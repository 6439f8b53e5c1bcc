/*
 * Shows a full-screen animated loading page in a WebView over the current activity and fades it
 * out on demand. mostrar records the start time and context. quitar stamps the first removal time,
 * fades the view and asks avisarSiLento whether startup was slow enough to send an anonymous
 * notice through ScAvisos. All state lives in this singleton, so only one overlay is tracked at a
 * time.
 */
package com.renlalin.fcl.sc

import android.graphics.Color
import android.webkit.WebView

/**
 * Pantalla de carga animada (assets/sc_ui/arranque.html) en un WebView por
 * encima de la actividad.
 *
 * Es una vista TEMPORAL que se quita sola del arbol al llamar a quitar().
 */
object ScArranque {
    /** Interruptor de la pantalla de carga animada. */
    const val ACTIVO = true

    private const val URL = "file:///android_asset/sc_ui/arranque.html"

    /** Segundos a partir de los cuales el arranque se considera lento. */
    private const val LENTO_S = 120

    private var webView: WebView? = null
    private var contexto: android.content.Context? = null
    private var inicio = 0L
    /** Segundos que ha durado la preparacion; se reinicia al comprobar si el
     *  arranque ha sido lento. */
    @JvmStatic
    @Volatile var segundosPreparacion = 0L

    /** Momento en que se quito la pantalla de carga por primera vez (0 si aun
     *  no se ha quitado). */
    @JvmStatic
    @Volatile var primerFotograma = 0L

    @JvmStatic
    fun mostrar(activity: android.app.Activity) {
        // Calling again for the same activity does nothing; a different activity gets a fresh
        // overlay and a reset timer.
        if (webView?.context === activity) return
        // The previous activity's overlay is taken down and released.
        webView?.let { (it.parent as? android.view.ViewGroup)?.removeView(it); it.destroy() }
        webView = null
        primerFotograma = 0L
        inicio = System.currentTimeMillis()
        contexto = activity.applicationContext
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.parseColor("#04060F"))
        wv.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
        }
        wv.webViewClient = object : android.webkit.WebViewClient() {
            // Returning true blocks every navigation away from the loaded page.
            override fun shouldOverrideUrlLoading(v: WebView, req: android.webkit.WebResourceRequest) = true
        }
        // Se traga todos los toques mientras esta visible.
        wv.setOnTouchListener { _, _ -> true }
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)
            .addView(wv, android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        // The high elevation plus bringToFront keeps the overlay above the activity's other
        // content.
        wv.elevation = 3000f
        wv.bringToFront()
        wv.loadUrl(URL)
        webView = wv
    }

    @JvmStatic
    fun quitar() {
        // Stamped even when no overlay is showing, and only once until the next mostrar resets it.
        if (primerFotograma == 0L) primerFotograma = System.currentTimeMillis()
        val wv = webView ?: return
        webView = null
        avisarSiLento()
        // webView is cleared first so repeated calls return early. Removal and destroy wait for
        // the 250 ms fade to end.
        wv.animate().alpha(0f).setDuration(250).withEndAction {
            (wv.parent as? android.view.ViewGroup)?.removeView(wv)
            wv.destroy()
        }.start()
    }

    /** Si el arranque o su preparacion han tardado mucho, lo notifica de forma
     *  anonima. */
    private fun avisarSiLento() {
        val ctx = contexto ?: return
        val total = (System.currentTimeMillis() - inicio) / 1000
        val preflight = segundosPreparacion
        segundosPreparacion = 0
        // The preparation counter is consumed even when no notice is sent. Example: a 150 s total
        // sends a notice, while a 90 s total with 30 s of preparation returns here.
        if (inicio == 0L || (total < LENTO_S && preflight < LENTO_S)) return
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and the name is cut to 40. This lets it pass ScAvisos' value filter.
        val modelo = android.os.Build.MODEL.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40)
        val gama = runCatching { ScAuto.gama(ctx) }.getOrDefault("x")
        ScAvisos.enviar(ctx, ScAvisos.ARRANQUE_LENTO, mapOf(
            // Minutos, como mucho 60:
            "t" to minOf(total / 60, 60).toString(),
            "u" to minOf(preflight / 60, 60).toString(),
            "m" to modelo,
            "g" to gama,
            // Memoria total del dispositivo:
            "y" to (com.renlalin.fclcore.util.platform.MemoryUtils
                .getTotalDeviceMemory(ctx) / 1024).toString(),
        ))
    }
}
