package com.norsavia.ui.components

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider

import com.norsavia.network.ApiaryApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

/**
 * Скачивает выгрузку пасеки в Excel с сервера, сохраняет её и открывает меню "Поделиться"
 * (файл сохраняется так же, как в [HiveExporter]).
 */
object ExcelExporter {

    private const val MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    fun exportApiary(context: Context, scope: CoroutineScope, api: ApiaryApiService, apiaryId: String) {
        scope.launch(Dispatchers.Main) {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    val response = api.downloadApiaryExcel(apiaryId)
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code()}")
                    response.body()?.bytes() ?: throw Exception("пустой ответ")
                }
                val fileName = "Пасека_${System.currentTimeMillis() / 1000}.xlsx"
                val uri = withContext(Dispatchers.IO) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val values = ContentValues().apply {
                            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                            put(MediaStore.Downloads.MIME_TYPE, MIME_XLSX)
                            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Apiary")
                        }
                        val contentUri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw Exception("не удалось создать файл")
                        context.contentResolver.openOutputStream(contentUri)?.use { it.write(bytes) }
                        contentUri
                    } else {
                        val outFile = File(File(context.cacheDir, "exports").apply { mkdirs() }, fileName)
                        outFile.writeBytes(bytes)
                        FileProvider.getUriForFile(context, "${context.packageName}.provider", outFile)
                    }
                }
                Toast.makeText(context, "Сохранено в Загрузки/Apiary/$fileName", Toast.LENGTH_LONG).show()
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = MIME_XLSX
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "Поделиться выгрузкой пасеки"))
            } catch (e: Exception) {
                Toast.makeText(context, "Ошибка экспорта: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
