/*
 * Maps the persisted preferences into an AppSettings flow and writes each setting back through its
 * own suspending setter. Each setter runs as one DataStore edit transaction. Per-device labels,
 * images and macros are each stored as a single JSON string keyed by device id: it is decoded,
 * changed and re-encoded whole on every write. The token prefers an encrypted key and falls back
 * to a plaintext key when reading and writing.
 */
package kr.belvirex.easyappliance.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Single source of truth for user settings + per-device overrides, backed by
 * [DataStore]. Exposed as a cold [Flow] of [AppSettings]; writes go through
 * suspending setters.
 */
class SettingsRepository(private val context: Context) {

    /**
     * The token is stored encrypted (via [TokenCrypto]). It is decrypted from the
     * dedicated key; if that is missing or cannot be decrypted, the plaintext key
     * is read instead.
     */
    val settings: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        AppSettings(
            appName = prefs[KEY_APP_NAME]?.ifBlank { null },
            selectedDeviceId = prefs[KEY_SELECTED_DEVICE],
            showRemainingTime = prefs[KEY_SHOW_REMAINING] ?: true,
            showReservation = prefs[KEY_SHOW_RESERVATION] ?: true,
            showPowerControls = prefs[KEY_SHOW_POWER] ?: true,
            confirmBeforeAction = prefs[KEY_CONFIRM_ACTION] ?: true,
            smartThingsToken = (prefs[KEY_TOKEN_ENC]?.let(TokenCrypto::decrypt) ?: prefs[KEY_TOKEN])?.ifBlank { null },
            labelOverrides = prefs[KEY_LABEL_OVERRIDES].decodeMap(),
            imageOverrides = prefs[KEY_IMAGE_OVERRIDES].decodeMap(),
            deviceMacros = prefs[KEY_MACROS].decodeMacros(),
        )
    }

    /**
     * A name that trims to empty is stored as "", which the settings flow reads back as null.
     */
    suspend fun setAppName(name: String) = edit { it[KEY_APP_NAME] = name.trim() }

    suspend fun setSelectedDevice(deviceId: String) = edit { it[KEY_SELECTED_DEVICE] = deviceId }

    suspend fun setShowRemainingTime(value: Boolean) = edit { it[KEY_SHOW_REMAINING] = value }

    suspend fun setShowReservation(value: Boolean) = edit { it[KEY_SHOW_RESERVATION] = value }

    suspend fun setShowPowerControls(value: Boolean) = edit { it[KEY_SHOW_POWER] = value }

    suspend fun setConfirmBeforeAction(value: Boolean) = edit { it[KEY_CONFIRM_ACTION] = value }

    /** Stores the token encrypted at rest; falls back to plaintext only if encryption fails. */
    suspend fun setToken(token: String) = edit {
        val clean = token.trim()
        // Clearing both keys makes the settings flow report a null token.
        if (clean.isBlank()) {
            it.remove(KEY_TOKEN_ENC); it.remove(KEY_TOKEN)
        } else {
            val enc = TokenCrypto.encrypt(clean)
            // On success the plaintext copy is removed so only the encrypted value remains; when
            // encrypt returns null, only the plaintext key is written.
            if (enc != null) { it[KEY_TOKEN_ENC] = enc; it.remove(KEY_TOKEN) }
            else it[KEY_TOKEN] = clean
        }
    }

    /** Encrypts a plaintext token when no encrypted one exists yet, then drops the plaintext copy. */
    suspend fun migratePlaintextToken() = edit { prefs ->
        val legacy = prefs[KEY_TOKEN]?.ifBlank { null } ?: return@edit
        // If an encrypted token already exists, nothing changes and the plaintext key stays in
        // place.
        if (prefs[KEY_TOKEN_ENC] == null) {
            // If encryption returns null, the plaintext key is kept, so reads can still use it.
            TokenCrypto.encrypt(legacy)?.let { prefs[KEY_TOKEN_ENC] = it; prefs.remove(KEY_TOKEN) }
        }
    }

    /** Sets (or clears, with a blank [label]) the label override for [deviceId]. */
    suspend fun setDeviceLabel(deviceId: String, label: String) = edit { prefs ->
        val map = prefs[KEY_LABEL_OVERRIDES].decodeMap().toMutableMap()
        // A blank label deletes the entry rather than storing it; for example,
        // setDeviceLabel("d1", "  ") removes "d1", so no override is applied.
        if (label.isBlank()) map.remove(deviceId) else map[deviceId] = label.trim()
        // The read, change and write all happen inside one edit block, which DataStore runs
        // atomically, so overrides for other devices are kept.
        prefs[KEY_LABEL_OVERRIDES] = Json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()), map,
        )
    }

    /** Sets the image reference for [deviceId] to [imageRef]. */
    suspend fun setDeviceImage(deviceId: String, imageRef: String) = edit { prefs ->
        val map = prefs[KEY_IMAGE_OVERRIDES].decodeMap().toMutableMap()
        // Unlike labels, there is no blank check here, so an empty imageRef is stored as given.
        map[deviceId] = imageRef
        prefs[KEY_IMAGE_OVERRIDES] = Json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()), map,
        )
    }

    /** Sets the macro for [deviceId]. */
    suspend fun setDeviceMacro(deviceId: String, macro: DeviceMacro) = edit { prefs ->
        val map = prefs[KEY_MACROS].decodeMacros().toMutableMap()
        // Any earlier macro for this device is replaced whole.
        map[deviceId] = macro
        prefs[KEY_MACROS] = Json.encodeToString(
            MapSerializer(String.serializer(), DeviceMacro.serializer()), map,
        )
    }

    /**
     * Every setter goes through here, so each change is committed as one DataStore transaction.
     */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }

    /**
     * A null, blank or unparseable value gives an empty map, so corrupt JSON does not fail the
     * settings flow; the next setter call then overwrites it with valid JSON.
     */
    private fun String?.decodeMap(): Map<String, String> =
        this?.takeIf { it.isNotBlank() }?.let { runCatching { Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }.getOrNull() }
            ?: emptyMap()

    /**
     * Same fallback as decodeMap, but the values are DeviceMacro objects.
     */
    private fun String?.decodeMacros(): Map<String, DeviceMacro> =
        this?.takeIf { it.isNotBlank() }?.let { runCatching { Json.decodeFromString(MapSerializer(String.serializer(), DeviceMacro.serializer()), it) }.getOrNull() }
            ?: emptyMap()

    /**
     * These strings are the names stored on disk; renaming one leaves existing stored values
     * unread.
     */
    private companion object {
        val KEY_APP_NAME = stringPreferencesKey("app_name")
        val KEY_SELECTED_DEVICE = stringPreferencesKey("selected_device_id")
        val KEY_SHOW_REMAINING = booleanPreferencesKey("show_remaining_time")
        val KEY_SHOW_RESERVATION = booleanPreferencesKey("show_reservation")
        val KEY_SHOW_POWER = booleanPreferencesKey("show_power_controls")
        val KEY_CONFIRM_ACTION = booleanPreferencesKey("confirm_before_action")
        val KEY_TOKEN = stringPreferencesKey("smartthings_token")
        // The settings flow reads this key first and uses KEY_TOKEN only when it is missing or
        // decrypts to null.
        val KEY_TOKEN_ENC = stringPreferencesKey("smartthings_token_enc")
        val KEY_LABEL_OVERRIDES = stringPreferencesKey("label_overrides_json")
        val KEY_IMAGE_OVERRIDES = stringPreferencesKey("image_overrides_json")
        val KEY_MACROS = stringPreferencesKey("device_macros_json")
    }
}
