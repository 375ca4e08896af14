package kr.belvirex.easyappliance.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kr.belvirex.easyappliance.data.DeviceImages
import kr.belvirex.easyappliance.data.DeviceMacro
import kr.belvirex.easyappliance.data.ImageStorage
import kr.belvirex.easyappliance.vm.HomeUiState
import kr.belvirex.easyappliance.vm.displayLabelFor
import kr.belvirex.easyappliance.vm.macroFor

/**
 * Hidden admin screen, opened by the corner gesture on the home screen. Every control saves
 * through its callback; the saved settings come back in [state].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminScreen(
    state: HomeUiState,
    onDeviceSelect: (String) -> Unit,
    onDevicesRefresh: () -> Unit,
    onAppNameChange: (String) -> Unit,
    onRemainingTimeVisibleChange: (Boolean) -> Unit,
    onReservationVisibleChange: (Boolean) -> Unit,
    onPowerControlsVisibleChange: (Boolean) -> Unit,
    onConfirmBeforeActionChange: (Boolean) -> Unit,
    onDeviceLabelChange: (String, String) -> Unit,
    onDeviceImageChange: (String, String) -> Unit,
    onTokenChange: (String) -> Unit,
    onDeviceMacroChange: (String, DeviceMacro) -> Unit,
    onPreviewWarning: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val settings = state.settings
    val selected = state.selected
    // The picked photo is copied into app storage; only a successful copy changes the image.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = selected?.id ?: return@rememberLauncherForActivityResult
        uri?.let { ImageStorage.saveDeviceImage(context, it, id) }?.let { onDeviceImageChange(id, it) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("관리자 화면", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)

        AdminSection("표시할 기기") {
            state.devices.forEach { device ->
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(selected = device.id == selected?.id, role = Role.RadioButton) { onDeviceSelect(device.id) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = device.id == selected?.id, onClick = null)
                    Spacer(Modifier.size(12.dp))
                    Text(state.displayLabelFor(device), style = MaterialTheme.typography.bodyLarge)
                }
            }
            OutlinedButton(onClick = onDevicesRefresh, modifier = Modifier.height(60.dp)) { Text("기기 목록 새로고침") }
        }

        AdminSection("앱 이름") {
            var name by remember(settings.appName) { mutableStateOf(settings.appName.orEmpty()) }
            OutlinedTextField(
                value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("앱 이름 (비우면 기본 이름)") }, singleLine = true,
            )
            Button(onClick = { onAppNameChange(name) }, modifier = Modifier.height(60.dp)) { Text("이름 저장") }
        }

        AdminSection("화면 표시") {
            SettingSwitch("남은 시간 표시", settings.showRemainingTime, onRemainingTimeVisibleChange)
            SettingSwitch("예약 표시", settings.showReservation, onReservationVisibleChange)
            SettingSwitch("전원 버튼 표시", settings.showPowerControls, onPowerControlsVisibleChange)
            SettingSwitch("동작 전 확인", settings.confirmBeforeAction, onConfirmBeforeActionChange)
        }

        if (selected != null) {
            AdminSection("${selected.label} 설정") {
                var alias by remember(selected.id, settings.labelOverrides) {
                    mutableStateOf(settings.labelOverrides[selected.id].orEmpty())
                }
                OutlinedTextField(
                    value = alias, onValueChange = { alias = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("홈 화면 이름 (비우면 기기 이름)") }, singleLine = true,
                )
                Button(onClick = { onDeviceLabelChange(selected.id, alias) }, modifier = Modifier.height(60.dp)) { Text("별칭 저장") }

                Text("기기 그림", style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DeviceImages.builtins.forEach { builtin ->
                        Column(
                            Modifier.clickable { onDeviceImageChange(selected.id, DeviceImages.refForKey(builtin.key)) }.padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            DeviceImage(imageRef = DeviceImages.refForKey(builtin.key), modifier = Modifier.size(72.dp))
                            Text(builtin.label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.height(60.dp)) { Text("사진에서 고르기") }
            }
            MacroEditor(
                device = selected,
                macro = state.macroFor(selected) ?: DeviceMacro(),
                onChange = { onDeviceMacroChange(selected.id, it) },
            )
        }

        AdminSection("SmartThings 연결") {
            Text(
                if (state.usingRealApi) "SmartThings 에 연결해 동작 중입니다." else "토큰이 없어 데모 기기로 동작 중입니다.",
                style = MaterialTheme.typography.bodyLarge,
            )
            var token by remember { mutableStateOf("") }
            OutlinedTextField(
                value = token, onValueChange = { token = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("토큰 (비우고 저장하면 삭제)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Button(onClick = { onTokenChange(token); token = "" }, modifier = Modifier.height(60.dp)) { Text("토큰 저장") }
        }

        OutlinedButton(onClick = onPreviewWarning, modifier = Modifier.fillMaxWidth().height(60.dp)) { Text("연결 경고 미리보기") }
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth().height(84.dp)) { Text("홈으로 돌아가기") }
    }
}

@Composable
private fun AdminSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
