package com.norsavia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.norsavia.network.ApiaryApi
import com.norsavia.network.VersionCheckRequest
import com.norsavia.network.VersionCheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun primarySettingsContent(scope: CoroutineScope, isLoading: MutableState<Boolean>, updateMsg: MutableState<String?>, versionInfo: MutableState<VersionCheckResponse?>, context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        // ── VERSION CHECK ──────────────────────────────────────────────────
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("🔄 ОБНОВЛЕНИЕ ПРИЛОЖЕНИЯ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, color = AppColors.primary)
                Text("Версия 2.0.2 (Текущая)", style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
            }
            // The old message is cleared before the request so stale text is not shown beside a
            // fresh result.
            val onUpdateClick: () -> Unit = {
                isLoading.setLoading(true)
                updateMsg.setUpdateMsg(null)
                scope.launch {
                    // The version sent here must match the label shown above, since both are
                    // written out separately.
                    val response = ApiaryApi.service.checkVersion(VersionCheckRequest(currentVersion = "2.0.2", platform = "android"))
                    if (response.isSuccessful) {
                        versionInfo.setVersionInfo(response.body())
                        // Only an explicit false sets the up-to-date text. A null body leaves
                        // versionInfo null and sets no message, so nothing appears below the row.
                        if (versionInfo.value?.hasUpdate == false) {
                            updateMsg.setUpdateMsg("У вас актуальная версия приложения.")
                        }
                    } else {
                        updateMsg.setUpdateMsg("Не удалось подключиться к серверу обновлений.")
                    }
                    // Runs after either branch, re-enabling the button and swapping the spinner
                    // back to the label.
                    isLoading.setLoading(false)
                }
            }
            Button(
                onClick = onUpdateClick,
                enabled = !isLoading.value,
                shape = RoundedCornerShape(cornerSmall),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.primary.copy(alpha = 0.15f),
                    contentColor = AppColors.primary),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AppColors.primary, strokeWidth = 2.dp)
                } else {
                    Text("ПРОВЕРИТЬ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // The text shows only while no update banner is up. `!= true` also lets it show when
        // versionInfo is still null, as after a failed request.
        if (updateMsg.value != null && versionInfo.value?.hasUpdate != true) {
            Spacer(Modifier.height(8.dp))
            Text(updateMsg.value!!, style = MaterialTheme.typography.bodySmall, color = AppColors.textMuted)
        }

        // updateContent dereferences versionInfo.value with `!!`, so it must only be called inside
        // this non-null, hasUpdate branch.
        if (versionInfo.value != null && versionInfo.value!!.hasUpdate) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerSmall),
                color = Color(0xFF4CAF50).copy(alpha = 0.12f)
            ) {
                updateContent(context, versionInfo)
            }
        }
    }
}

private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }

private fun MutableState<String?>.setUpdateMsg(v: String?) { value = v }

private fun MutableState<VersionCheckResponse?>.setVersionInfo(v: VersionCheckResponse?) { value = v }

@Composable
private fun updateContent(context: Context, versionInfo: MutableState<VersionCheckResponse?>) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            "✨ ДОСТУПНА НОВАЯ ВЕРСИЯ: ${versionInfo.value!!.latestVersion}",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
            color = Color(0xFF2E7D32)
        )

        // An empty changelog drops both the text and its spacer.
        if (versionInfo.value!!.changelog.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                versionInfo.value!!.changelog,
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textPrimary.copy(alpha = 0.9f)
            )
        }

        // This check is what makes the `!!` on downloadUrl below hold. A null or blank URL hides
        // the download button entirely.
        if (!versionInfo.value!!.downloadUrl.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            val downloadIntent = remember(versionInfo) {
                Intent(
                    Intent.ACTION_VIEW,
                    versionInfo.value!!.downloadUrl!!.toUri()
                )
            }
            val updateButtonColors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            val onUpdateSelect = { context.startActivity(downloadIntent) }
            Button(
                onClick = onUpdateSelect,
                shape = RoundedCornerShape(cornerSmall),
                colors = updateButtonColors,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("СКАЧАТЬ ОБНОВЛЕНИЕ", fontWeight = FontWeight.ExtraBold, color = Color.White)
            }
        }
    }
}
