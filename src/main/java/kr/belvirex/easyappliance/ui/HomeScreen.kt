/*
 * Renders the home screen for the selected appliance from a single HomeUiState snapshot and
 * reports user actions upward through callbacks instead of changing any state itself. HomeScreen
 * stacks these parts: an optional notice, the app name, the device image and label, a status card,
 * an optional options card, power or macro controls, and a last-checked time. Every power or macro
 * action passes through one confirm helper, which either runs the action at once or parks it in
 * local pending state until the confirmation dialog is answered. When no device is selected, only
 * the empty-state message is drawn. Layout adapts to the available width: the content column is
 * capped at 600dp, and a narrow mode below 340dp shrinks the image and stacks the power buttons.
 */
package kr.belvirex.easyappliance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.belvirex.easyappliance.data.DeviceType
import kr.belvirex.easyappliance.vm.HomeUiState
import kr.belvirex.easyappliance.vm.appDisplayName
import kr.belvirex.easyappliance.vm.displayLabelFor
import kr.belvirex.easyappliance.vm.imageRefFor
import kr.belvirex.easyappliance.vm.macroFor

/**
 * Shared height for the on/off buttons and the macro stop button, kept large for easy tapping; the
 * macro start button uses a taller 96dp instead.
 */
private val BigButtonHeight = 84.dp

@Composable
fun HomeScreen(
    state: HomeUiState,
    onTogglePower: (Boolean) -> Unit,
    onRunMacro: () -> Unit,
    onClearNotice: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Example: a 320dp-wide screen is narrow, so the image is 96dp and the on/off buttons
        // stack vertically; at 360dp the image is 128dp and the buttons sit side by side.
        val narrow = maxWidth < 340.dp
        // Caps the content at 600dp: an 800dp tablet gets a 600dp centered column, while a 360dp
        // phone uses its full width.
        val contentWidth = if (maxWidth < 600.dp) maxWidth else 600.dp
        val selected = state.selected

        // With no selected device there is nothing to describe, so the empty-state message
        // replaces the whole screen and nothing below this point is composed.
        if (selected == null) {
            EmptyState()
            return@BoxWithConstraints
        }

        // Holds the action that is waiting for confirmation; while it is non-null, the dialog at
        // the bottom of this block is shown.
        var pending by remember { mutableStateOf<PendingAction?>(null) }
        // Keyed on state so the lambda is rebuilt whenever the snapshot changes and always reads
        // the current confirmBeforeAction setting; when that setting is off, the action runs
        // immediately and no dialog appears.
        val confirm: (String, () -> Unit) -> Unit = remember(state) {
            { msg, act ->
                if (state.settings.confirmBeforeAction) pending = PendingAction(msg, act)
                else act()
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Inner column limited to contentWidth, so cards fill the width on phones but do not
            // stretch across wide screens.
            Column(Modifier.widthIn(max = contentWidth).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A notice appears only while state.notice is non-null; closing it just calls
                // onClearNotice, so it disappears once the caller clears the field.
                state.notice?.let {
                    NoticeCard(it, onClearNotice)
                    Spacer(Modifier.height(16.dp))
                }

                Text(
                    text = state.appDisplayName(),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))

                DeviceImage(
                    imageRef = state.imageRefFor(selected),
                    modifier = Modifier.size(if (narrow) 96.dp else 128.dp),
                    contentDescription = state.displayLabelFor(selected),
                )

                Spacer(Modifier.height(12.dp))
                Text(
                    text = state.displayLabelFor(selected),
                    style = MaterialTheme.typography.headlineLarge,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(20.dp))
                StatusCard(state)

                val macro = state.macroFor(selected)
                // The summary is non-null only for an enabled macro with at least one step; a
                // disabled or empty macro yields null here.
                val macroSummary = macro?.takeIf { it.enabled && it.steps.isNotEmpty() }?.summary()
                val currentSettings = state.status?.currentSettings
                // Chooses the options card. Running with non-blank current settings shows those
                // settings. Running with blank or null settings shows nothing. Stopped with a
                // usable macro summary shows the macro's start settings. Stopped without a summary
                // shows nothing. A stopped device never shows its current settings.
                if (state.status?.running == true && !currentSettings.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    SelectedOptionsCard("현재 작동 설정", currentSettings)
                } else if (state.status?.running == true || macroSummary == null) {
                    // No options card while running without current settings, or without a usable macro.
                } else {
                    Spacer(Modifier.height(16.dp))
                    SelectedOptionsCard("시작 설정", macroSummary)
                }

                if (state.settings.showPowerControls) {
                    Spacer(Modifier.height(28.dp))
                    // Picks the control set by the macro's enabled flag alone, so an enabled macro
                    // with no steps still gets start/stop controls even though no start-settings
                    // card is shown.
                    if (state.macroFor(selected)?.enabled == true) {
                        MacroControls(
                            powerOn = state.status?.powerOn == true,
                            onRun = { confirm("정말 시작할까요?", onRunMacro) },
                            onStop = { confirm("정말 끌까요?") { onTogglePower(false) } },
                        )
                    } else {
                        // Without an enabled macro, the plain on/off pair is used; each press is
                        // wrapped in confirm with a prompt that matches its direction.
                        PowerControls(
                            isOn = state.status?.powerOn == true,
                            compact = narrow,
                            onTogglePower = { on ->
                                confirm(if (on) "정말 켤까요?" else "정말 끌까요?") { onTogglePower(on) }
                            },
                        )
                    }
                }

                // Shown only after a first update time exists; when the state is not connected, an
                // offline marker is appended after the formatted time.
                state.lastUpdatedAt?.let {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = "마지막 확인 ${it.formatTime()}" + if (state.connected) "" else " · 오프라인",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Confirming clears pending before running the stored action, so the dialog closes even if
        // the action itself triggers recomposition; cancelling only clears it.
        pending?.let {
            ConfirmDialog(
                message = it.message,
                onConfirm = { pending = null; it.onConfirm() },
                onCancel = { pending = null },
            )
        }
    }
}

/**
 * Treats the receiver as epoch milliseconds and formats it in the device's default time zone as a
 * Korean AM/PM marker plus hour and minute; for example, 14:05 local time becomes the PM marker
 * followed by 2:05.
 */
private fun Long.formatTime(): String =
    SimpleDateFormat("a h:mm", Locale.KOREAN).format(Date(this))

/**
 * Shows a message in error-container colors; the text takes the leftover row width through
 * weight(1f), which keeps the close button at the trailing edge even for long messages.
 */
@Composable
private fun NoticeCard(message: String, onClose: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { Text("닫기") }
        }
    }
}

/**
 * Yes/no confirmation whose title is the question itself; tapping outside or pressing back goes to
 * onCancel, the same as pressing the no button.
 */
@Composable
private fun ConfirmDialog(message: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(onClick = onConfirm, modifier = Modifier.height(60.dp)) { Text("예") }
        },
        dismissButton = {
            TextButton(onClick = onCancel, modifier = Modifier.height(60.dp)) { Text("아니요") }
        },
        title = { Text(text = message, style = MaterialTheme.typography.headlineMedium) },
    )
}

@Composable
private fun StatusCard(state: HomeUiState) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner appears only on the first load; a refresh that runs while an earlier
            // status exists keeps showing that status instead.
            if (state.loading && state.status == null) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text("불러오는 중...", style = MaterialTheme.typography.bodyLarge)
                return@Card
            }

            val status = state.status
            val powerOn = status?.powerOn == true

            // Shows the device-reported operating state when present and otherwise falls back to
            // an on/off word; a null status counts as off.
            Text(
                text = status?.operatingState ?: (if (powerOn) "켜짐" else "꺼짐"),
                style = MaterialTheme.typography.displayLarge,
                color = if (powerOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            status?.jobPhase?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                )
            }

            // Each of the following detail lines appears only when its value is non-null, and the
            // remaining-time and reservation lines also need their display settings turned on.
            if (state.settings.showRemainingTime) {
                status?.remainingMinutes?.let { minutes ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "남은 시간 약 ${minutes}분",
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // The temperature line is limited to air conditioners with a known current
            // temperature; the target is appended only if reported, so 24 with target 22 shows
            // both numbers, and 24 with no target shows only the current one.
            if (state.selected?.type == DeviceType.AIRCONDITIONER) {
                status?.currentTemperature?.let { current ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "현재 ${current}도${status.targetTemperature?.let { " · 설정 ${it}도" } ?: ""}",
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            if (state.settings.showReservation) {
                status?.reservation?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "예약: $it",
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Titled card used by HomeScreen both for the settings the device is running now and for the
 * macro's start settings.
 */
@Composable
private fun SelectedOptionsCard(title: String, summary: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = summary,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Each button is enabled only when it would change the state: turning on is disabled while on,
 * turning off is disabled while off, and an unknown status counts as off.
 */
@Composable
private fun PowerControls(
    isOn: Boolean,
    compact: Boolean,
    onTogglePower: (Boolean) -> Unit,
) {
    // Compact mode stacks full-width buttons vertically; otherwise the two buttons split the row
    // equally through weight(1f).
    if (compact) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Button(
                onClick = { onTogglePower(true) }, enabled = !isOn,
                modifier = Modifier.fillMaxWidth().height(BigButtonHeight),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary, contentColor = Color.White),
            ) { Text("켜기") }
            Button(
                onClick = { onTogglePower(false) }, enabled = isOn,
                modifier = Modifier.fillMaxWidth().height(BigButtonHeight),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = Color.White),
            ) { Text("끄기") }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = { onTogglePower(true) }, enabled = !isOn,
                modifier = Modifier.weight(1f).height(BigButtonHeight),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary, contentColor = Color.White),
            ) { Text("켜기") }
            Button(
                onClick = { onTogglePower(false) }, enabled = isOn,
                modifier = Modifier.weight(1f).height(BigButtonHeight),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = Color.White),
            ) { Text("끄기") }
        }
    }
}

/**
 * The start button is always enabled, so a macro can be started again while the device is on; the
 * stop button is enabled only while power is reported on.
 */
@Composable
private fun MacroControls(
    powerOn: Boolean,
    onRun: () -> Unit,
    onStop: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = onRun,
            modifier = Modifier.fillMaxWidth().height(96.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary, contentColor = Color.White),
        ) { Text("시작") }
        Button(
            onClick = onStop, enabled = powerOn,
            modifier = Modifier.fillMaxWidth().height(BigButtonHeight),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = Color.White),
        ) { Text("끄기") }
    }
}

/**
 * Shown in place of the whole home screen when no device is selected, with a hint line explaining
 * how to choose one.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "등록된 기기가 없습니다",
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "관리자 화면에서 기기를 선택해 주세요.\n(화면 위쪽 양쪽 모서리를 동시에 길게 누르세요)",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
