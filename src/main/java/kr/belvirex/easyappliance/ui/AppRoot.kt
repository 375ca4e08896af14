/*
 * Builds the app's top-level Compose UI from the AppViewModel state flow, switching between the
 * home and admin screens with a saveable screen value. It layers a connection warning and an
 * update dialog over the current screen. Side effects keep the data fresh: a refresh on each
 * resume, and a loop that retries the connection or refreshes on a timer. The app's custom name is
 * copied into the system task card. Two back handlers change what the back key does: on the admin
 * screen it returns home, and while the warning is shown it does nothing.
 */
package kr.belvirex.easyappliance.ui

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kr.belvirex.easyappliance.data.koreanLabel
import kr.belvirex.easyappliance.vm.AppViewModel
import kr.belvirex.easyappliance.vm.appDisplayName
import kr.belvirex.easyappliance.vm.displayLabelFor

// 연결 상태 자동 복구 폴링 간격. 끊겨 있으면 재연결 시도,
// 연결되어 있으면 주기적 새로고침을 유지한다.
private const val POLL_OFFLINE_MS = 5_000L
private const val POLL_OK_MS = 15_000L

/**
 * Unwraps the ContextWrapper chain through baseContext until it reaches a ComponentActivity. It
 * returns null as soon as a link in the chain is not a ContextWrapper, so callers must accept
 * having no activity.
 */
private fun findActivity(context: Context): ComponentActivity? {
    var c = context
    while (c !is ComponentActivity) {
        c = (c as? ContextWrapper)?.baseContext ?: return null
    }
    return c
}

@Composable
fun AppRoot() {
    // The view model is scoped to the nearest ViewModelStoreOwner, so its state survives
    // recomposition and configuration changes.
    val vm: AppViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // Saveable state keeps the open screen across configuration changes and starts on HOME.
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    val context = LocalContext.current

    // 커스터마이즈한 앱 이름을 시스템 최근 앱 목록/작업 카드에도 반영.
    val displayName = state.appDisplayName()
    // Keyed on the name, so the task description is set again only when the display name changes.
    // The label-only TaskDescription constructor is deprecated, which is why the warning is
    // suppressed.
    LaunchedEffect(displayName) {
        @Suppress("DEPRECATION")
        findActivity(context)?.setTaskDescription(ActivityManager.TaskDescription(displayName))
    }

    // 화면이 다시 보일 때(ON_RESUME) 최신 상태로 새로고침.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    // 자동 복구 polling — 끊겼으면 재연결 시도, 연결되어 있으면 새로고침
    LaunchedEffect(Unit) {
        // Runs for as long as AppRoot stays in composition and is cancelled with it. It reads
        // vm.state.value directly at each step, so the effect never has to restart when the state
        // changes.
        while (true) {
            // The interval is chosen from the state at the start of each wait, so a change in
            // connection only takes effect after the current delay ends.
            delay(if (vm.state.value.connected) POLL_OK_MS else POLL_OFFLINE_MS)
            // The connection is checked again after the wait. For example, while offline the loop
            // waits 5 s and retries; if that retry connects, the next wait is 15 s, followed by a
            // refresh.
            if (vm.state.value.connected) vm.refresh() else vm.retryConnection()
        }
    }

    // 관리자 화면에서 '홈으로 돌아가기' 대신 뒤로가기를 누르면
    // 시스템 종료가 아니라 일반 홈 화면으로 이동.
    BackHandler(enabled = screen == Screen.ADMIN) { screen = Screen.HOME }

    // 접속 끊김 경고가 떠 있을 땐 시스템 뒤로가기를 누를 수 없게 한다(앱 종료 방지).
    BackHandler(enabled = state.showConnectionWarning) {}

    Scaffold(modifier = Modifier.fillMaxSize()) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Only the chosen screen is composed, so the other leaves composition and loses any
            // state it did not save.
            when (screen) {
                Screen.HOME ->
                    HomeScreen(
                        state = state,
                        onTogglePower = vm::togglePower,
                        onRunMacro = vm::runMacro,
                        onClearNotice = vm::clearNotice,
                        // 홈 화면에서 관리자 화면으로 들어가는 잠금 해제 제스처
                        modifier = Modifier.fillMaxSize().adminUnlockGesture { screen = Screen.ADMIN },
                    )
                Screen.ADMIN ->
                    AdminScreen(
                        state = state,
                        onDeviceSelect = vm::selectDevice,
                        onDevicesRefresh = vm::refreshDevices,
                        onAppNameChange = vm::setAppName,
                        onRemainingTimeVisibleChange = vm::setShowRemainingTime,
                        onReservationVisibleChange = vm::setShowReservation,
                        onPowerControlsVisibleChange = vm::setShowPowerControls,
                        onConfirmBeforeActionChange = vm::setConfirmBeforeAction,
                        onDeviceLabelChange = vm::setDeviceLabel,
                        onDeviceImageChange = vm::setDeviceImage,
                        onTokenChange = vm::setToken,
                        onDeviceMacroChange = vm::setDeviceMacro,
                        onPreviewWarning = vm::previewConnectionWarning,
                        onBack = { screen = Screen.HOME },
                    )
            }

            // Both overlays are drawn after the screen inside the same Box, so they sit on top of
            // it and can appear at the same time.
            if (state.showConnectionWarning) {
                val dev = state.selected
                // The type label also falls back to "기기" when the selected device has no type.
                val typeLabel = dev?.type?.koreanLabel() ?: "기기"
                // Falls back to "기기" when no device is selected.
                val deviceName = if (dev != null) state.displayLabelFor(dev) else "기기"
                ConnectionWarning(
                    typeLabel = typeLabel,
                    deviceName = deviceName,
                    onRetry = vm::retryConnection,
                    onDismiss = vm::dismissWarning,
                )
            }

            // 새 업데이트가 있으면 업데이트 다이얼로그 표시.
            state.update?.let { info ->
                UpdateDialog(
                    info = info,
                    downloading = state.updateDownloading,
                    progressMessage = state.updateMessage,
                    onUpdate = vm::startUpdate,
                    onDismiss = vm::dismissUpdate,
                )
            }
        }
    }
}
