/*
 * Lists a directory's .conf files as Tunnel objects sorted by name; each Tunnel reads its file
 * through Config.parse and overwrites it with Config's text.
 */
package com.portal.wg.lite.model

import com.portal.wg.lite.config.Config
import java.io.File

/** The app's tunnels: one `NAME.conf` file each, in awg-quick form, in [dir]. */
class TunnelManager(private val dir: File) {
    /**
     * listFiles returns null for a missing or unreadable directory; orEmpty makes that no tunnels.
     */
    fun getTunnels(): List<Tunnel> =
        dir.listFiles { file -> file.name.endsWith(".conf") }.orEmpty().sortedBy { it.name }.map { Tunnel(it) }
}

class Tunnel(private val file: File) {
    fun getConfig(): Config = file.inputStream().use { Config.parse(it) }

    fun setConfigAsync(config: Config) = file.writeText(config.toAwgQuickString())
}
