package com.renlalin.fcl.sc

import android.content.Context
import android.net.ConnectivityManager

object ScAppUpdate {
    /** La red activa no cuesta datos (no es una red medida). */
    fun sinCoste(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.activeNetwork != null && !cm.isActiveNetworkMetered
    }
}
