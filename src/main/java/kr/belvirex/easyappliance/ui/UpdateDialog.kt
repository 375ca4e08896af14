package kr.belvirex.easyappliance.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.belvirex.easyappliance.data.update.UpdateInfo

/**
 * New-version offer in ConfirmDialog's style. 업데이트 can't be pressed while the APK downloads;
 * 나중에 and dismissing both call [onDismiss].
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloading: Boolean,
    progressMessage: String?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onUpdate, enabled = !downloading, modifier = Modifier.height(60.dp)) { Text("업데이트") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.height(60.dp)) { Text("나중에") }
        },
        title = { Text(text = "새 버전 ${info.versionName}", style = MaterialTheme.typography.headlineMedium) },
        text = {
            Column {
                Text(text = info.notes, style = MaterialTheme.typography.bodyLarge)
                progressMessage?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(text = it, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                }
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    Text(text = "내려받는 중...", style = MaterialTheme.typography.bodyLarge)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        },
    )
}
