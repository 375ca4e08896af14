/*
 * Renders an editable card for a device's macro and reports every edit as a new DeviceMacro
 * through onChange, never changing the one it was given. The switch gates the rest: when it is on,
 * washers and air conditioners get rows of preset buttons, followed by the current step list with
 * delete buttons and a free-form adder. Preset buttons and the adder both go through upsert, which
 * keeps one step per capability and appends the new step last, while delete buttons go through
 * removeStep. The caller owns the macro state and must pass the updated value back in before the
 * card shows any change.
 */
package kr.belvirex.easyappliance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kr.belvirex.easyappliance.data.Device
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.DeviceType
import kr.belvirex.easyappliance.data.MacroStep

/** 프리셋 값과 화면 표시용 라벨. */
private data class Preset(val value: String, val label: String)

/**
 * Each group pairs a command with the capability it is keyed on; PresetGroup uses the capability
 * both to find which preset is selected and, through upsert, to decide which existing step a press
 * replaces.
 */
private const val TEMP_CMD = "setWasherWaterTemperature"
private const val TEMP_CAP = "custom.washerWaterTemperature"
/**
 * A preset's value becomes the step's only string arg, while its label is used only on the button
 * and in the step label.
 */
private val TEMP_PRESETS = listOf(
    Preset("cold", "냉수"), Preset("20", "20도"), Preset("30", "30도"),
    Preset("40", "40도"), Preset("60", "60도"), Preset("90", "90도"),
)

private const val SPIN_CMD = "setWasherSpinLevel"
private const val SPIN_CAP = "custom.washerSpinLevel"
private val SPIN_PRESETS = listOf(
    Preset("noSpin", "탈수없음"), Preset("low", "약"), Preset("medium", "중"),
    Preset("high", "강"), Preset("extraHigh", "최강"),
)

private const val RINSE_CMD = "setWasherRinseCycles"
private const val RINSE_CAP = "custom.washerRinseCycles"
private val RINSE_PRESETS = listOf(
    Preset("1", "1회"), Preset("2", "2회"), Preset("3", "3회"),
    Preset("4", "4회"), Preset("5", "5회"),
)

// 에어컨 전용 프리셋.
private const val AC_MODE_CMD = "setAirConditionerMode"
private const val AC_MODE_CAP = "airConditionerMode"
private val AC_MODE_PRESETS = listOf(
    Preset("cool", "냉방"), Preset("dry", "제습"), Preset("wind", "송풍"),
    Preset("aIComfort", "AI쾌적"),
)

private const val AC_TEMP_CMD = "setCoolingSetpoint"
private const val AC_TEMP_CAP = "thermostatCoolingSetpoint"
private val AC_TEMP_PRESETS = listOf(
    Preset("18", "18도"), Preset("20", "20도"), Preset("22", "22도"),
    Preset("24", "24도"), Preset("26", "26도"), Preset("28", "28도"),
)

private const val AC_FAN_CMD = "setFanMode"
private const val AC_FAN_CAP = "airConditionerFanMode"
private val AC_FAN_PRESETS = listOf(
    Preset("auto", "자동"), Preset("1", "1단"), Preset("2", "2단"),
    Preset("3", "3단"), Preset("4", "4단"), Preset("max", "최대"),
)

/**
 * Only the device's type is read here; macro is the current value, and onChange receives a
 * complete replacement macro on every edit.
 */
@Composable
fun MacroEditor(
    device: Device,
    macro: DeviceMacro,
    onChange: (DeviceMacro) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "매크로 사용 (시작 시 자동 설정)",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Toggling copies the macro with only enabled changed, so the steps survive being
                // switched off and come back when it is switched on again.
                Switch(
                    checked = macro.enabled,
                    onCheckedChange = { onChange(macro.copy(enabled = it)) },
                )
            }

            // While disabled, everything below is hidden, so the steps cannot be edited then,
            // though they stay in the macro.
            if (macro.enabled) {
                // Washer and air conditioner are checked separately; any other device type gets no
                // presets and goes straight to the step list and the free-form adder.
                if (device.type == DeviceType.WASHER) {
                    // 세탁기 전용 프리셋
                    PresetGroup(
                        title = "물 온도",
                        capability = TEMP_CAP,
                        command = TEMP_CMD,
                        shortTitle = "물 온도",
                        presets = TEMP_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    PresetGroup(
                        title = "탈수 세기",
                        capability = SPIN_CAP,
                        command = SPIN_CMD,
                        shortTitle = "탈수",
                        presets = SPIN_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    PresetGroup(
                        title = "헹굼 횟수",
                        capability = RINSE_CAP,
                        command = RINSE_CMD,
                        shortTitle = "헹굼",
                        presets = RINSE_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "※ 연결된 세탁기가 실제로 지원하는 설정입니다. 물높이(수위)는 " +
                            "세탁기가 자동으로 맞추므로 직접 설정하지 않습니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The mode group passes an empty shortTitle, so its step label is the preset label
                // alone, while the temperature and fan groups produce labels in the form
                // "shortTitle: label".
                if (device.type == DeviceType.AIRCONDITIONER) {
                    // 에어컨 전용 기본 설정 — 운전 모드/설정 온도/바람 세기만 노출한다.
                    PresetGroup(
                        title = "운전 모드",
                        capability = AC_MODE_CAP,
                        command = AC_MODE_CMD,
                        shortTitle = "",
                        presets = AC_MODE_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    PresetGroup(
                        title = "설정 온도",
                        capability = AC_TEMP_CAP,
                        command = AC_TEMP_CMD,
                        shortTitle = "설정 온도",
                        presets = AC_TEMP_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    PresetGroup(
                        title = "바람 세기",
                        capability = AC_FAN_CAP,
                        command = AC_FAN_CMD,
                        shortTitle = "바람 세기",
                        presets = AC_FAN_PRESETS,
                        macro = macro,
                        onChange = onChange,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "※ 연결된 에어컨이 실제로 지원하는 설정입니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(12.dp))

                Text(
                    text = "현재 매크로 동작",
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (macro.steps.isEmpty()) {
                    Text(
                        text = "설정된 동작이 없습니다. 시작 시 전원만 켜집니다.",
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Rows follow list order, which upsert changes: for example, [temperature
                    // cold, spin low] becomes [spin low, temperature 40] after the 40 preset is
                    // pressed, because the replaced step is re-added at the end.
                    macro.steps.forEach { step ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A blank label falls back to "capability · command" so every row
                            // shows some text; args are not shown in that fallback.
                            val label = step.label.ifBlank {
                                "${step.capability} · ${step.command}"
                            }
                            Text(
                                text = label,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // Deletion matches on capability, command and args rather than on
                            // identity or label, so every other step equal in those three fields
                            // is removed along with this one.
                            IconButton(onClick = { onChange(macro.removeStep(step)) }) {
                                Icon(Icons.Default.Delete, contentDescription = "삭제")
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The adder uses the same upsert, so a custom step whose capability matches a
                // preset group's replaces that group's step, and a later preset press replaces the
                // custom step in turn.
                AdvancedStepAdder(onAdd = { onChange(macro.upsert(it)) })
            }
        }
    }
}

/** 프리셋 버튼 그룹. 누르면 해당 capability의 동작을 매크로에 넣거나 교체한다. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PresetGroup(
    title: String,
    capability: String,
    command: String,
    shortTitle: String,
    presets: List<Preset>,
    macro: DeviceMacro,
    onChange: (DeviceMacro) -> Unit,
) {
    Spacer(Modifier.height(8.dp))
    Text(text = title, style = MaterialTheme.typography.bodyMedium)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A button is highlighted when the first step with this group's capability has this
        // preset's value as its first arg; a step with no args, or one whose value matches no
        // preset, highlights no button.
        presets.forEach { preset ->
            val selected = macro.steps.firstOrNull { it.capability == capability }
                ?.args?.firstOrNull() == preset.value
            // Each press builds a step whose only arg is the preset value; pressing the already
            // selected button rebuilds the same step and still moves it to the end of the list.
            OutlinedButton(
                onClick = {
                    val step = MacroStep(
                        capability = capability,
                        command = command,
                        args = listOf(preset.value),
                        label = if (shortTitle.isNotEmpty()) "$shortTitle: ${preset.label}"
                            else preset.label,
                    )
                    onChange(macro.upsert(step))
                },
                border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                    else ButtonDefaults.outlinedButtonBorder,
            ) {
                Text(preset.label)
            }
        }
    }
}

/** 프리셋이 커버하지 않는 capability도 직접 추가하길 원하는 사용자를 위한 탈출구. */
@Composable
private fun AdvancedStepAdder(onAdd: (MacroStep) -> Unit) {
    // Draft text lives in remembered state local to this composable, so it survives recomposition
    // but not leaving the composition, and the parent never sees it until the add button is
    // pressed.
    var capability by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var args by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = "직접 추가 (고급)", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = capability,
            onValueChange = { capability = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("capability (예: custom.washerSpinLevel)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = command,
            onValueChange = { command = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("command (예: setWasherSpinLevel)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = args,
            onValueChange = { args = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("args (없으면 비움)") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // The button is always enabled; a press with a blank capability or command does nothing
        // and keeps the typed text, and any other press sends the step and clears all three
        // fields.
        Button(
            onClick = {
                if (capability.isNotBlank() && command.isNotBlank()) {
                    // The whole args field becomes at most one arg, trimmed but not split, so "a
                    // b" yields the single arg "a b", and blank input yields an empty list.
                    val withArgs = if (args.isBlank()) emptyList() else listOf(args.trim())
                    onAdd(
                        MacroStep(
                            capability = capability.trim(),
                            command = command.trim(),
                            args = withArgs,
                            label = "${capability} · ${command}",
                        ),
                    )
                    capability = ""
                    command = ""
                    args = ""
                }
            },
            modifier = Modifier.height(52.dp),
        ) { Text("추가") }
    }
}

/**
 * Replaces by capability alone: every existing step with that capability is dropped whatever its
 * command or args, and the new step is appended last, so afterwards the macro holds exactly one
 * step for that capability. Upserting into an empty list yields a one-step list.
 */
private fun DeviceMacro.upsert(step: MacroStep): DeviceMacro {
    val others = steps.filterNot { it.capability == step.capability }
    return copy(steps = others + step)
}

/**
 * Returns a copy without the matching steps; the label takes no part in the match, and a step that
 * is not present leaves the list unchanged.
 */
private fun DeviceMacro.removeStep(step: MacroStep): DeviceMacro = copy(
    steps = steps.filterNot {
        it.capability == step.capability &&
            it.command == step.command &&
            it.args == step.args
    },
)
