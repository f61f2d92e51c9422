/*
 * Runs the in-app update check and writes its outcome into three Compose states that the caller
 * owns.
 */
package com.norsavia.ui

import androidx.compose.runtime.MutableState

import com.norsavia.network.VersionCheckResponse
import com.norsavia.utils.InAppUpdater

internal suspend fun checkForUpdate(
    isCheckingUpdate: MutableState<Boolean>,
    updateInfo: MutableState<VersionCheckResponse?>,
    updateCheckStatus: MutableState<String?>
) {
    val result = InAppUpdater.checkUpdate()
    // Cleared before branching, so the indicator stops on every outcome; a null result sets only
    // the error status.
    isCheckingUpdate.value = false
    if (result != null) {
        updateInfo.value = result
        if (!result.hasUpdate) {
            updateCheckStatus.value = "У вас установлена последняя версия"
        }
    } else {
        updateCheckStatus.value = "Ошибка соединения с сервером"
    }
}
