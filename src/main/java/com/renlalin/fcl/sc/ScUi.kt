/*
 * The home screen: a local page (assets/sc_ui/inicio.html) in a full-screen WebView of
 * MainActivity. The page calls the app through the SCA bridge, and the app sends it progress and
 * results as calls on window.scApp through js().
 */
package com.renlalin.fcl.sc

import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.renlalin.fcl.activity.MainActivity
import com.renlalin.fcl.setting.Profiles
import com.renlalin.fcl.setting.VersionSetting

import org.json.JSONObject

object ScUi {
    private const val URL = "file:///android_asset/sc_ui/inicio.html"

    @Volatile private var webView: WebView? = null

    @JvmStatic
    fun mostrar(activity: MainActivity) {
        val wv = WebView(activity)
        wv.setBackgroundColor(Color.parseColor("#04060F"))
        wv.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            textZoom = 100
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                !req.url.toString().startsWith("file:///android_asset/sc_ui/")
        }
        wv.addJavascriptInterface(Puente(activity), "SCA")
        activity.setContentView(wv)
        wv.loadUrl(URL)
        webView = wv
    }

    @JvmStatic
    fun quitar(activity: MainActivity) {
        if (webView?.context === activity) webView = null
    }

    /** Manda `code` a la página en el hilo de la vista; sin página no hace nada. */
    fun js(code: String) {
        val wv = webView ?: return
        wv.post { webView?.evaluateJavascript("window.scApp && $code", null) }
    }

    private class Puente(private val activity: MainActivity) {
        @JavascriptInterface
        fun jugar() = activity.runOnUiThread { activity.jugar(false) }

        @JavascriptInterface
        fun reparar() = activity.runOnUiThread { activity.jugar(true) }

        @JavascriptInterface
        fun cancelar() = ScPack.cancelar()

        /** Lo que muestra el inicio; la nota y la causa del último cierre se leen una sola vez. */
        @JavascriptInterface
        fun estado(): String {
            val repo = Profiles.getSelectedProfile().repository
            if (!repo.isLoaded) repo.refreshVersions()
            val vs = repo.getVersionSetting(ScPack.INSTANCE) ?: VersionSetting()
            return JSONObject()
                .put("version", runCatching {
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                }.getOrNull().orEmpty())
                .put("perfil", ScPack.profile(activity))
                .put("avisos", ScAvisos.activo(activity))
                .put("nivel", ScAuto.nivelActual(activity))
                .put("seguidos", ScAuto.cierresSeguidos(activity))
                .put("nota", ScAuto.nota(activity))
                .put("packFallido", ScMemoria.packFallido(activity))
                .put("cierre", ScCierre.pendiente(activity))
                .put("memoria", ScMemoria.estado(activity, vs))
                .put("ficha", ScCelular.ficha(activity))
                .toString()
        }

        @JavascriptInterface
        fun marcarVisto() = ScCelular.marcarVisto(activity)

        @JavascriptInterface
        fun perfil(perfil: String) {
            ScPack.setProfile(activity, perfil)
            ScAuto.perfilElegido(activity)
        }

        @JavascriptInterface
        fun modoSeguro() = ScAuto.pedirModoSeguro(activity)

        @JavascriptInterface
        fun avisos(activo: Boolean) = ScAvisos.setActivo(activity, activo)
    }
}
