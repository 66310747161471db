/*
 * Rewrites every tunnel's config so that its app filter matches one globally stored app set and
 * include/exclude choice, without touching other settings. buildConfigWithApps turns a config into
 * text, drops any existing filter entry, inserts a single new entry in the [Interface] section and
 * parses the result back. applyToAllTunnels reads the shared preferences, loads each tunnel's
 * config on the main dispatcher and saves only the configs that changed.
 */
package com.portal.wg.lite.util

import android.content.Context
import com.portal.wg.lite.Application
import com.portal.wg.lite.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GlobalSplitTunnel {
    private const val PREF_FILE = "global_split_tunnel"
    private const val PREF_SELECTED_APPS = "selected_apps"
    private const val PREF_IS_EXCLUDED = "is_excluded"

    /**
     * Build a config with global excluded/included apps injected,
     * without modifying the actual tunnel config on disk.
     */
    @JvmStatic
    fun buildConfigWithApps(config: Config, apps: Set<String>, isExclude: Boolean): Config {
        try {
            val configText = config.toAwgQuickString()
            val lines = configText.lines().filter {
                // Trimming and case-insensitive matching removes entries in any spacing or case,
                // so the result never holds two filter keys.
                !it.trim().startsWith("ExcludedApplications", ignoreCase = true) &&
                !it.trim().startsWith("IncludedApplications", ignoreCase = true)
            }.toMutableList()

            // An empty set inserts nothing, which clears the filter of both kinds.
            if (apps.isNotEmpty()) {
                val key = if (isExclude) "ExcludedApplications" else "IncludedApplications"
                val interfaceIdx = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
                // Without an [Interface] section the entry goes after the first line
                var insertIdx = 1
                if (interfaceIdx >= 0) {
                    insertIdx = interfaceIdx + 1
                    // This stops at the next section header, so the entry lands at the end of
                    // [Interface]. For example, with [Interface] at 0, two settings and [Peer] at
                    // 3, the entry goes in at index 3.
                    while (insertIdx < lines.size && !lines[insertIdx].startsWith("[")) insertIdx++
                }
                lines.add(insertIdx, "$key = ${apps.joinToString(", ")}")
            }

            return Config.parse(lines.joinToString("\n").byteInputStream())
        } catch (e: Exception) {
            // Any serialize or parse error returns the input unchanged, which the caller then
            // treats as nothing to save.
            return config
        }
    }

    suspend fun applyToAllTunnels(context: Context) {
        val apps = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getStringSet(PREF_SELECTED_APPS, emptySet()) ?: emptySet()
        val isExclude = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getBoolean(PREF_IS_EXCLUDED, true)
        var failure: Exception? = null
        try {
            val tunnels = withContext(Dispatchers.Main) { Application.getTunnelManager().getTunnels() }
            for (tunnel in tunnels) {
                try {
                    val config = withContext(Dispatchers.Main) { tunnel.getConfig() }
                    val newConfig = buildConfigWithApps(config, apps, isExclude)
                    // Configs that compare equal to the current one are not written again.
                    if (newConfig != config) {
                        withContext(Dispatchers.Main) { tunnel.setConfigAsync(newConfig) }
                    }
                } catch (e: Exception) { if (failure == null) failure = e }
            }
        } catch (e: Exception) { failure = e }
        // Every tunnel is tried; the first failure then reaches the caller, so it is not taken as applied
        failure?.let { throw it }
    }
}
