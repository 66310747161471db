/*
 * Tests the global app list as applied to tunnel configs: buildConfigWithApps rewrites the
 * Interface section's app line, Config.parse rejects malformed text, and applyToAllTunnels applies
 * saved preferences to every tunnel file in the files directory. Configs are compared as whole
 * values, since Config is a data class whose equality follows its ordered sections.
 */
package com.portal.wg.lite.util

import android.content.Context
import android.os.Looper
import com.portal.wg.lite.config.Config
import com.portal.wg.lite.model.Tunnel
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobalSplitTunnelTest {
    private val address = "Address = fd00::2/128"

    /**
     * Interface holds PrivateKey then the given lines, followed by a Peer section; the blank line
     * vanishes in parsing.
     */
    private fun config(vararg interfaceLines: String) = Config.parse(
        listOf("[Interface]", "PrivateKey = key", *interfaceLines, "", "[Peer]", "PublicKey = peer")
            .joinToString("\n").byteInputStream()
    )

    @Test
    fun buildConfigWithAppsReplacesAppLineAtEndOfInterface() {
        // The old line sits before Address, yet results expect the new one after it, so the old
        // line is removed and a new one appended.
        val original = config("IncludedApplications = old.app", address)
        val excluded = GlobalSplitTunnel.buildConfigWithApps(original, linkedSetOf("a", "b"), true)

        assertEquals(config(address, "ExcludedApplications = a, b"), excluded)
        assertEquals(config(address, "IncludedApplications = a, b"),
            GlobalSplitTunnel.buildConfigWithApps(original, linkedSetOf("a", "b"), false))
        // An empty app set drops the line altogether.
        assertEquals(config(address), GlobalSplitTunnel.buildConfigWithApps(original, emptySet(), true))
        // Applying the same set again yields an equal config.
        assertEquals(excluded, GlobalSplitTunnel.buildConfigWithApps(excluded, linkedSetOf("a", "b"), true))
    }

    @Test
    fun parseRejectsTextThatIsNotAConfig() {
        // First an entry before any section, then a line with no '='.
        assertThrows(IllegalArgumentException::class.java) { Config.parse("Key = v\n[Interface]".byteInputStream()) }
        assertThrows(IllegalArgumentException::class.java) { Config.parse("[Interface]\nnot an entry".byteInputStream()) }
    }

    @Test
    fun applyToAllTunnelsSavesOnlyChangedTunnels() {
        val context = RuntimeEnvironment.getApplication()
        val line = "ExcludedApplications = com.example.browser"
        val plain = File(context.filesDir, "home.conf").apply { writeText(config(address).toAwgQuickString()) }
        // Parsing drops the leading comment and printing would not restore it, so its survival
        // shows this file was not rewritten.
        val done = File(context.filesDir, "work.conf").apply { writeText("# kept\n" + config(address, line).toAwgQuickString()) }
        // commit writes synchronously, so the preferences are in place before the coroutine reads
        // them.
        context.getSharedPreferences("global_split_tunnel", Context.MODE_PRIVATE).edit()
            .putStringSet("selected_apps", setOf("com.example.browser")).putBoolean("is_excluded", true).commit()

        // idle runs the launched coroutine on the main looper; the completion check shows it
        // finished there with nothing left pending.
        val job = MainScope().launch { GlobalSplitTunnel.applyToAllTunnels(context) }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(job.isCompleted)
        assertEquals(config(address, line), Tunnel(plain).getConfig())
        assertTrue(done.readText().startsWith("# kept\n"))
    }
}
