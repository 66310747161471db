/*
 * Creates one TunnelManager over the app's private files directory at startup and exposes it
 * statically; reading it before onCreate throws.
 */
package com.portal.wg.lite

import com.portal.wg.lite.model.TunnelManager

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        tunnelManager = TunnelManager(filesDir)
    }

    companion object {
        private lateinit var tunnelManager: TunnelManager

        @JvmStatic
        fun getTunnelManager(): TunnelManager = tunnelManager
    }
}
