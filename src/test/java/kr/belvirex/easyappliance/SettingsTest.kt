/*
 * Tests what the settings repository writes to the app's DataStore. The token is trimmed, stored
 * only in encrypted form and read back decrypted, and an old plaintext token is moved over at
 * launch. Admin settings outlive a relaunch, and blank or unreadable stored values read back as
 * absent or empty. stored() gives the raw preferences and token() reads through the repository, so
 * a test can compare the disk with what the app sees.
 */
package kr.belvirex.easyappliance

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.belvirex.easyappliance.data.AppSettings
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.MacroStep
import kr.belvirex.easyappliance.data.dataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsTest : AppTestBase() {
    /**
     * These are the raw preference keys, read directly to see what is on disk apart from what the
     * repository returns.
     */
    private val plainKey = stringPreferencesKey("smartthings_token")
    private val encryptedKey = stringPreferencesKey("smartthings_token_enc")
    private fun stored(): Preferences = runBlocking { context.dataStore.data.first() }
    private fun token() = runBlocking { settings.settings.first().smartThingsToken }

    @Test fun tokenIsKeptEncryptedAndAnOldPlaintextTokenIsMigratedAtStart() {
        launch()
        vm().setToken(" secret-token ")
        waitUntil("the token to save") { stored()[encryptedKey] != null }
        assertNull(stored()[plainKey])
        assertFalse(stored()[encryptedKey]!!.contains("secret-token"))
        // Read through the repository, the surrounding spaces are gone, so setToken trims.
        assertEquals("secret-token", token())

        // A blank token removes the stored one instead of saving spaces.
        vm().setToken(" ")
        waitUntil("the token to clear") { stored()[encryptedKey] == null }
        assertNull(token())

        // Leaves only a plaintext token on disk; the next launch must move it to the encrypted key
        // and drop the plain one.
        runBlocking { context.dataStore.edit { it[plainKey] = "old-token" } }
        launch()
        waitUntil("the migration") { stored()[plainKey] == null }
        assertEquals("old-token", token())
    }

    @Test fun adminSettingsSurviveARestart() {
        val macro = DeviceMacro(true, listOf(MacroStep("airConditionerMode", "setAirConditionerMode", listOf("dry"), "제습")))
        val expected = AppSettings(
            appName = "우리집 리모컨", selectedDeviceId = "aircon-1", showRemainingTime = false, showReservation = false,
            showPowerControls = false, confirmBeforeAction = false, labelOverrides = mapOf("aircon-1" to "시원이"),
            imageOverrides = mapOf("aircon-1" to "builtin:aircon_stand"), deviceMacros = mapOf("aircon-1" to macro),
        )
        launch()
        vm().apply {
            setAppName("우리집 리모컨")
            setShowRemainingTime(false)
            setShowReservation(false)
            setShowPowerControls(false)
            setConfirmBeforeAction(false)
            selectDevice("aircon-1")
            setDeviceLabel("aircon-1", "시원이")
            setDeviceImage("aircon-1", "builtin:aircon_stand")
            setDeviceMacro("aircon-1", macro)
        }
        // Waits for the whole state to equal expected, so every setter above has been stored
        // before the relaunch.
        waitUntil("the settings to save") { vm().state.value.settings == expected }
        launch()
        waitFor("우리집 리모컨")
        waitFor("시원이")
        assertEquals(expected, vm().state.value.settings)
    }

    @Test fun storedValuesReadBackByTheRepositoryRules() = runBlocking {
        settings.setAppName("   ")
        settings.setDeviceLabel("washer-1", "빨래")
        settings.setDeviceLabel("washer-1", " ")
        context.dataStore.edit {
            it[stringPreferencesKey("device_macros_json")] = "{not json"
            // This entry cannot be decrypted, so reading falls back to the plaintext token.
            it[encryptedKey] = "not:encrypted"
            it[plainKey] = "plain-token"
        }
        val read = settings.settings.first()
        assertNull(read.appName)
        assertEquals(emptyMap<String, String>(), read.labelOverrides)
        assertEquals(emptyMap<String, DeviceMacro>(), read.deviceMacros)
        assertEquals("plain-token", read.smartThingsToken)
    }
}
