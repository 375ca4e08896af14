/*
 * Holds one snapshot of the home screen: device list and selection, the selected device's status,
 * settings, update progress, connection flags, notices and errors.
 */
package kr.belvirex.easyappliance.vm

import kr.belvirex.easyappliance.data.AppSettings
import kr.belvirex.easyappliance.data.Device
import kr.belvirex.easyappliance.data.DeviceStatus
import kr.belvirex.easyappliance.data.update.UpdateInfo

/**
 * With the defaults, loading is true and connected is true, so showConnectionWarning stays false
 * until connected becomes false and warningDismissed is still false.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val devices: List<Device> = emptyList(),
    val selected: Device? = null,
    val status: DeviceStatus? = null,
    val settings: AppSettings = AppSettings(),
    val update: UpdateInfo? = null,
    val updateDownloading: Boolean = false,
    val updateMessage: String? = null,
    val usingRealApi: Boolean = false,
    val connected: Boolean = true,
    val warningDismissed: Boolean = false,
    val notice: String? = null,
    val lastUpdatedAt: Long? = null,
    val error: String? = null
) {
    // 연결이 끊겨 있고 아직 닫지 않은 경우에만 경고를 보인다.
    val showConnectionWarning: Boolean get() = !connected && !warningDismissed
}
