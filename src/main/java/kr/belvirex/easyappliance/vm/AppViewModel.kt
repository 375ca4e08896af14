package kr.belvirex.easyappliance.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kr.belvirex.easyappliance.BuildConfig
import kr.belvirex.easyappliance.data.AppSettings
import kr.belvirex.easyappliance.data.Device
import kr.belvirex.easyappliance.data.DeviceImages
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.DeviceRepository
import kr.belvirex.easyappliance.data.MockDeviceRepository
import kr.belvirex.easyappliance.data.SettingsRepository
import kr.belvirex.easyappliance.data.smartthings.SmartThingsClient
import kr.belvirex.easyappliance.data.smartthings.SmartThingsDeviceRepository
import kr.belvirex.easyappliance.data.update.UpdateRepository
import kr.belvirex.easyappliance.data.update.Updater
import retrofit2.HttpException

const val DEFAULT_APP_NAME = "쉬운 가전 리모컨"

private const val TOKEN_INVALID_MSG = "SmartThings 토큰이 올바르지 않습니다. 관리자 화면에서 토큰을 다시 확인해 주세요."

/**
 * Blank or missing overrides fall back to the device's own label.
 */
fun HomeUiState.displayLabelFor(device: Device): String =
    settings.labelOverrides[device.id]?.takeIf { it.isNotBlank() } ?: device.label

/**
 * Unlike labels, a blank image override is still used.
 */
fun HomeUiState.imageRefFor(device: Device): String =
    settings.imageOverrides[device.id] ?: DeviceImages.defaultRefFor(device.type)

fun HomeUiState.macroFor(device: Device): DeviceMacro? = settings.deviceMacros[device.id]

fun HomeUiState.appDisplayName(): String = settings.appName ?: DEFAULT_APP_NAME

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val settingsRepo = SettingsRepository(app)
    private val updateRepo = UpdateRepository()

    /** 새 버전이 있으면 update 에 채워진다. */
    fun checkForUpdate() {
        viewModelScope.launch {
            val info = updateRepo.findUpdate(BuildConfig.VERSION_NAME)
            _state.update { it.copy(update = info) }
        }
    }

    /** APK 를 받아 시스템 설치 화면을 띄운다. 설치 출처 미허용이면 설정 화면으로 유도한다. */
    fun startUpdate() {
        val info = _state.value.update ?: return
        val ctx = getApplication<Application>()
        // Permission is checked before downloading. The user must tap again after granting it,
        // since this path returns without retrying.
        if (!Updater.canInstall(ctx)) {
            Updater.openInstallPermissionSettings(ctx)
            _state.update { it.copy(updateMessage = "설치 권한을 허용한 뒤 다시 눌러주세요.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(updateDownloading = true, updateMessage = null) }
            // Any download exception becomes null and is shown as the network failure message.
            val file = runCatching { Updater.downloadApk(ctx, info.apkUrl) }.getOrNull()
            // The updating flag is cleared before branching, so both outcomes reset it.
            _state.update { it.copy(updateDownloading = false) }
            if (file == null) {
                _state.update { it.copy(updateMessage = "다운로드에 실패했습니다. 인터넷 연결을 확인해주세요.") }
            } else {
                Updater.installApk(ctx, file)
            }
        }
    }

    /** "나중에" — 배너를 닫는다(이번 세션). 다음 실행 시 다시 확인한다. */
    fun dismissUpdate() = _state.update { it.copy(update = null, updateMessage = null) }

    private var deviceRepo: DeviceRepository = MockDeviceRepository()
    private var activeToken: String? = null
    private var lastSelectedId: String? = null  // 선택 기기가 실제로 바뀔 때만 재조회(실기기 과호출 방지)
    private var forcedWarning = false  // 미리보기용 연결경고 강제

    /**
     * Keep this above the init block: init launches coroutines that read _state, and the
     * initializers run in source order.
     */
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        // 시작 시 옛 평문 토큰을 1회 이전
        viewModelScope.launch { settingsRepo.migratePlaintextToken() }

        // 설정(브랜딩/기기별 별칭/토큰 등)이 바뀌면 반영
        viewModelScope.launch {
            settingsRepo.settings.collect { s -> applySettings(s) }
        }

        // 새 버전 확인
        checkForUpdate()
    }

    /** 설정 반영: 토큰 변경 시 레포 재구성, 필요하면 기기 목록 재조회, 선택 기기 상태 갱신.
     *  선택 기기나 토큰이 바뀌었을 때만 상태 재조회한다(실기기 과호출 방지). */
    private suspend fun applySettings(s: AppSettings) {
        // On the first emission with no stored token, both sides are null, so the mock repository
        // is kept. The empty device list below still forces a load.
        val sameToken = s.smartThingsToken == activeToken
        if (!sameToken) {
            activeToken = s.smartThingsToken
            // The new repository fetches the selected device's status again, even if it is unchanged.
            lastSelectedId = null
            // A blank or null token falls back to the mock repository.
            deviceRepo = if (s.smartThingsToken.isNullOrBlank()) MockDeviceRepository()
            else SmartThingsDeviceRepository(SmartThingsClient.create(s.smartThingsToken))
        }
        _state.update {
            it.copy(
                settings = s,
                usingRealApi = !s.smartThingsToken.isNullOrBlank(),
                // A notice about the previous token's backend no longer holds for the new one.
                notice = if (sameToken) it.notice else null
            )
        }
        // Devices are reloaded only when the token changes or nothing has loaded yet.
        // Settings-only changes reuse the cached list.
        if (!sameToken || _state.value.devices.isEmpty()) loadDevices()
        resolveSelectionAndStatus(s)
    }

    private suspend fun loadDevices() {
        // On failure the previous device list is kept. Only connected and notice change.
        runCatching { deviceRepo.listDevices() }
            .onSuccess { devices -> _state.update { it.copy(devices = devices, connected = true) } }
            .onFailure { e ->
                // 토큰 만료/철회(401/403)면 토큰 안내, 그 외 실패는 기존 안내 유지
                _state.update { it.copy(loading = false, connected = false, notice = if (isAuthError(e)) TOKEN_INVALID_MSG else it.notice) }
            }
    }

    /** HTTP 401/403 = 우리 토큰이 거절된 것(만료/권한회수/잘못됨) — 재시도로 안 풀림 → 재연결 안내. */
    private fun isAuthError(e: Throwable): Boolean = (e as? HttpException)?.let { it.code() == 401 || it.code() == 403 } == true

    private suspend fun resolveSelectionAndStatus(s: AppSettings) {
        val list = _state.value.devices
        // If the saved id is missing from the list, this falls back to the first device. Selection
        // becomes null only when the list is empty.
        val selected = list.firstOrNull { it.id == s.selectedDeviceId } ?: list.firstOrNull()
        _state.update { it.copy(selected = selected) }
        // With no devices there is nothing to fetch, so the spinner is stopped here.
        if (selected == null) { _state.update { it.copy(loading = false) }; return }
        // 선택이 실제로 바뀌었을 때만 상태 재조회 — 무관한 설정(표시/잠금 토글 등)은 API를 다시 때리지 않는다.
        if (selected.id != lastSelectedId) {
            // This is recorded before loadStatus runs, so a failed status fetch is not retried
            // just by re-selecting the same device. Use refresh instead.
            lastSelectedId = selected.id
            loadStatus(selected.id)
        } else {
            _state.update { it.copy(loading = false) }
        }
    }

    private suspend fun loadStatus(deviceId: String) {
        runCatching { deviceRepo.getStatus(deviceId) }
            .onSuccess { status ->
                _state.update { it.copy(loading = false, status = status, connected = !forcedWarning, warningDismissed = (forcedWarning && it.warningDismissed), lastUpdatedAt = System.currentTimeMillis(), error = null) }
            }
            .onFailure { e ->
                // 토큰 만료/철회(401/403)면 전용 안내(재연결 안내), 그 외 실패는 기존 안내 유지
                _state.update { it.copy(loading = false, connected = false, notice = if (isAuthError(e)) TOKEN_INVALID_MSG else it.notice) }
            }
    }

    /** 안내 카드 닫기(상태 클리어) */
    fun clearNotice() = _state.update { it.copy(notice = null) }

    /** 현재 기기 상태만 즉시 갱신(저장된 목록 유지). */
    fun refresh() {
        val id = _state.value.selected?.id ?: return
        viewModelScope.launch { loadStatus(id) }
    }

    /** 기기 목록 + 선택·상태 재조회. 기기 등록 변경 시 반영. */
    fun refreshDevices() {
        // This uses the settings last applied to state, not a fresh read from the repository.
        viewModelScope.launch { loadDevices(); resolveSelectionAndStatus(_state.value.settings) }
    }

    /** 재연결 버튼 — 기기 목록 + 선택 기기 상태 재시도. 성공하면 연결경고가 자동 해제된다(connected 갱신). */
    fun retryConnection() {
        // Both are cleared before reloading: forcedWarning so that a successful status fetch can set
        // connected to true again, lastSelectedId so that the selected device's status is fetched.
        forcedWarning = false
        lastSelectedId = null
        viewModelScope.launch { loadDevices(); resolveSelectionAndStatus(_state.value.settings) }
    }

    /** 연결경고 ⓘ(설명) 닫기 — warningDismissed 켬. 다음 실제 끊김 시 재노출. */
    fun dismissWarning() = _state.update { it.copy(warningDismissed = true) }

    /** 개발용 미리보기 — 연결경고를 강제로 띄운다. */
    fun previewConnectionWarning() { forcedWarning = true; _state.update { it.copy(connected = false, warningDismissed = false) } }

    fun selectDevice(deviceId: String) {
        viewModelScope.launch {
            // Nothing is loaded here. The saved id comes back through settings, and applySettings
            // sees the changed selection.
            settingsRepo.setSelectedDevice(deviceId)
            // 저장 후 applySettings 경유로 상태 재조회(선택 기기가 바뀌었으므로 1회)
        }
    }

    fun togglePower(on: Boolean) {
        val id = _state.value.selected?.id ?: return
        viewModelScope.launch {
            runCatching { deviceRepo.setPower(id, on) }
                .onSuccess { _state.update { it.copy(notice = null) } }
                // 실패 시 즉시 연결끊김 반영. 명령/토큰 만료 분기.
                .onFailure { e -> _state.update { it.copy(connected = false, notice = commandFailMsg(e)) } }
            // Status is reloaded whether the command succeeded or failed. A successful reload sets
            // connected back to true but leaves the failure notice in place.
            loadStatus(id)
        }
    }

    fun runMacro() {
        val id = _state.value.selected?.id ?: return
        // Macros are keyed by device id. If the selected device has no macro, nothing is sent.
        val macro = _state.value.settings.deviceMacros[id] ?: return
        viewModelScope.launch {
            runCatching { deviceRepo.runMacro(id, macro.steps) }
                .onSuccess { _state.update { it.copy(notice = null) } }
                .onFailure { e -> _state.update { it.copy(connected = false, notice = commandFailMsg(e)) } }
            loadStatus(id)
        }
    }

    private fun commandFailMsg(e: Throwable): String =
        if (isAuthError(e)) TOKEN_INVALID_MSG
        else "명령을 보내지 못했어요. 잠시 후 다시 시도해 주세요."

    /* ===== 설정 변경 = 전부 settingsRepo 를 거쳐 저장(반영은 settings 수집으로 자동) ===== */

    fun setDeviceMacro(deviceId: String, macro: DeviceMacro) { viewModelScope.launch { settingsRepo.setDeviceMacro(deviceId, macro) } }
    fun setAppName(name: String) { viewModelScope.launch { settingsRepo.setAppName(name) } }
    fun setShowRemainingTime(value: Boolean) { viewModelScope.launch { settingsRepo.setShowRemainingTime(value) } }
    fun setShowReservation(value: Boolean) { viewModelScope.launch { settingsRepo.setShowReservation(value) } }
    fun setShowPowerControls(value: Boolean) { viewModelScope.launch { settingsRepo.setShowPowerControls(value) } }
    fun setConfirmBeforeAction(value: Boolean) { viewModelScope.launch { settingsRepo.setConfirmBeforeAction(value) } }
    fun setToken(token: String) { viewModelScope.launch { settingsRepo.setToken(token) } }
    fun setDeviceLabel(deviceId: String, label: String) { viewModelScope.launch { settingsRepo.setDeviceLabel(deviceId, label) } }
    fun setDeviceImage(deviceId: String, imageRef: String) { viewModelScope.launch { settingsRepo.setDeviceImage(deviceId, imageRef) } }
}
