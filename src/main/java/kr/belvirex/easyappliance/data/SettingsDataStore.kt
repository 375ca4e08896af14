package kr.belvirex.easyappliance.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, read and written by [SettingsRepository]. 설정 저장소 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
