/*
 * Builds a self-contained HTML report of one hive, its queen and its inspections, saves it to
 * storage and opens a share chooser for it. exportAndShare first renders the page through
 * generateHtml, then picks a storage path by API level. On Android 10 and later it creates a
 * Downloads entry through MediaStore; on older versions it writes into the app cache and exposes
 * the file through a FileProvider. generateHtml turns status and mark codes into Russian labels
 * and passes free inspection text through escapeHtml. Nothing is kept between calls, and failures
 * are reported only as toasts.
 */
package com.norsavia.ui.components

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.norsavia.data.Dictionary
import com.norsavia.data.HiveEntity
import com.norsavia.data.QueenEntity
import com.norsavia.ui.InspectionUiModel

import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Экспортирует данные улья в HTML-файл и открывает системное меню "Поделиться".
 */
object HiveExporter {

    /**
     * The context must be able to show toasts and start activities. Any Exception thrown while
     * writing, resolving the URI or starting the chooser is caught below, so callers only ever see
     * a toast.
     */
    fun exportAndShare(
        context: Context,
        hive: HiveEntity,
        queen: QueenEntity?,
        inspections: List<InspectionUiModel>
    ) {
        val html = generateHtml(hive, queen, inspections)
        // The timestamp is in whole seconds, so hive 5 exported at 1700000000123 ms gets
        // "Улей_№5_1700000000.html". Two exports of the same hive within one second produce the
        // same name.
        val fileName = "Улей_№${hive.hiveNumber}_${System.currentTimeMillis() / 1000}.html"

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29+ — сохраняем в MediaStore напрямую (без FileProvider)
                val values = android.content.ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/html")
                    // The relative path puts the file in the public Download/Apiary folder, which
                    // is the folder the toast below names.
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Apiary")
                }

                // insert returns null when no row can be created. In that case nothing is written
                // and the method ends with no toast and no chooser.
                val contentUri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (contentUri != null) {
                    // If no stream can be opened, the write is skipped but the toast and chooser
                    // still run. toByteArray encodes as UTF-8, which matches the page's charset
                    // meta tag.
                    context.contentResolver.openOutputStream(contentUri)?.use { out ->
                        out.write(html.toByteArray())
                    }
                    // Показываем уведомление о сохранении
                    android.widget.Toast.makeText(context,
                        "Сохранено в Загрузки/Apiary/$fileName", android.widget.Toast.LENGTH_LONG).show()

                    // Открываем диалог "Поделиться" с URI файла
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/html"
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                        // Without this flag, the app picked in the chooser could not read a
                        // content URI that this app owns.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(
                        Intent.createChooser(shareIntent, "Поделиться историей улья")
                    )
                }
            } else {
                // API < 29 — старый способ через FileProvider
                val exportDir = File(context.cacheDir, "exports")
                // The result is ignored because mkdirs returns false when the folder already
                // exists. A real failure shows up when writeText throws.
                exportDir.mkdirs()
                val outFile = File(exportDir, fileName)
                outFile.writeText(html)
                android.widget.Toast.makeText(context,
                    "Файл подготовлен для отправки", android.widget.Toast.LENGTH_LONG).show()

                // The authority must match a FileProvider declared for this app whose paths cover
                // cache/exports. If it does not, getUriForFile throws, and the catch below turns
                // that into the error toast.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.provider", outFile
                )

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/html"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                context.startActivity(
                    Intent.createChooser(shareIntent, "Поделиться историей улья")
                )
            }
        } catch (e: Exception) {
            // When the exception has no message, the toast ends with the text "null".
            android.widget.Toast.makeText(context,
                "Ошибка экспорта: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns the complete document as one string. Hive data, queen data and the inspection cards
     * are spliced into a fixed template with inline CSS.
     */
    private fun generateHtml(
        hive: HiveEntity,
        queen: QueenEntity?,
        inspections: List<InspectionUiModel>
    ): String {
        // The pattern uses only digits, so the locale does not change the output. If formatting
        // fails, the header shows an empty export time.
        val date = try {
            ZonedDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale("ru")))
        } catch (e: Exception) { "" }

        // Статус улья
        val statusText = when(hive.status) {
            "GREEN" -> "🟢 Хорошее"
            "YELLOW" -> "🟡 Внимание"
            "RED" -> "🔴 Критическое"
            "MERGED" -> "📦 Объединён"
            else -> hive.status
        }

        // Статус матки
        val queenStatusText = when(queen?.status) {
            "LAYING" -> "👑 Плодная"
            "VIRGIN" -> "✈️ Неплодная"
            "QUEEN_CELL" -> "🥚 Маточник"
            "BANKED" -> "📦 В банке"
            // This branch covers both a missing queen and a queen whose status is null. Unknown
            // codes fall through to else and are printed raw.
            null -> "❌ Отсутствует"
            else -> queen?.status
        }

        // Преобразуем код породы в русский
        val breedText = queen?.breed?.let { Dictionary.translateValue(it) } ?: "—"

        // Осмотры
        val inspectionsHtml = buildString {
            // An entry counts as a merge or split only when its transcription is blank and some
            // task mentions merging or splitting. Such entries get an amber background, border and
            // badge. Other entries alternate by index: index 0 is white, index 1 is #F8FAFC, and
            // so on.
            inspections.forEachIndexed { index, item ->
                val isMergeOrSplit = item.transcription.isBlank() &&
                    item.completedTasks.any { it.contains("Объединение") || it.contains("Разделение") }
                val rowBg = when {
                    isMergeOrSplit -> "#FEF3C7"
                    index % 2 == 0 -> "#FFFFFF"
                    else -> "#F8FAFC"
                }
                val borderColor = if (isMergeOrSplit) "#F59E0B" else "#3B82F6"
                val typeBadge = if (isMergeOrSplit) "<span style='color:#D97706;font-weight:bold'>🔀 РЕОРГ</span>" else ""

                // The card's outer div is opened here and left open so the optional sections below
                // land inside it. The append at the end of the loop closes it.
                append("""
                <div style="background:$rowBg; border-radius:8px; padding:14px; margin-bottom:10px; border-left:3px solid $borderColor">
                    <div style="display:flex; justify-content:space-between; align-items:center">
                        <strong style="color:#3B82F6">${item.date}</strong>
                        <span style="color:#94A3B8; font-size:13px">${item.time} $typeBadge</span>
                    </div>
                """)

                // A blank transcription adds no quote paragraph, so merge or split entries show
                // only their tasks.
                if (item.transcription.isNotBlank()) {
                    append("""
                    <p style="color:#64748B; font-style:italic; margin:6px 0 4px">«${escapeHtml(item.transcription)}»</p>
                    """)
                }

                // The list tags are written only when there are observations, so no empty ul ever
                // appears.
                if (item.observations.isNotEmpty()) {
                    append("<ul style='margin:4px 0; padding-left:18px'>")
                    item.observations.forEach { obs ->
                        append("<li style='color:#334155; font-size:14px'>${escapeHtml(obs)}</li>")
                    }
                    append("</ul>")
                }

                if (item.completedTasks.isNotEmpty()) {
                    item.completedTasks.forEach { task ->
                        append("<div style=\"color:#059669; font-size:14px; margin:2px 0\">✅ ${escapeHtml(task)}</div>")
                    }
                }

                append("</div>")
            }
        }

        // lastInspectionDate.take(10) keeps the first ten characters, so a value like
        // YYYY-MM-DDTHH:MM shows as YYYY-MM-DD, and shorter strings are shown whole. The year row
        // appears only when queen.year is non-null. The mark row appears only when markColor is
        // non-null and is not "NONE". An empty inspection list adds a "Нет записей" line, and the
        // count in the heading and footer is then 0.
        return """<!DOCTYPE html>
<html lang="ru">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>Улей №${hive.hiveNumber} — История</title>
    <style>
        * { margin: 0; padding: 0; box-sizing: border-box; }
        body {
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            background: #F1F5F9;
            color: #1E293B;
            padding: 20px;
            max-width: 800px;
            margin: 0 auto;
        }
        .header {
            background: linear-gradient(135deg, #1E3A5F, #2563EB);
            color: white;
            padding: 24px;
            border-radius: 12px;
            margin-bottom: 20px;
        }
        .header h1 { font-size: 28px; margin-bottom: 8px; }
        .header .meta { opacity: 0.8; font-size: 14px; }
        .card {
            background: white;
            border-radius: 12px;
            padding: 20px;
            margin-bottom: 16px;
            box-shadow: 0 1px 3px rgba(0,0,0,0.08);
        }
        .card h2 {
            font-size: 13px;
            text-transform: uppercase;
            letter-spacing: 1px;
            color: #94A3B8;
            margin-bottom: 12px;
        }
        .stat-row {
            display: flex;
            justify-content: space-between;
            padding: 8px 0;
            border-bottom: 1px solid #F1F5F9;
        }
        .stat-row:last-child { border-bottom: none; }
        .stat-label { color: #64748B; }
        .stat-value { font-weight: 600; }
        .footer {
            text-align: center;
            color: #94A3B8;
            font-size: 12px;
            margin-top: 24px;
            padding: 16px;
        }
    </style>
</head>
<body>
    <div class="header">
        <h1>🐝 Улей №${hive.hiveNumber}</h1>
        <div class="meta">Экспортировано: $date | NorsaVia</div>
    </div>

    <div class="card">
        <h2>Общая информация</h2>
        <div class="stat-row">
            <span class="stat-label">Состояние</span>
            <span class="stat-value">$statusText</span>
        </div>
        <div class="stat-row">
            <span class="stat-label">Последний осмотр</span>
            <span class="stat-value">${hive.lastInspectionDate.take(10)}</span>
        </div>
    </div>

    <div class="card">
        <h2>Матка</h2>
        <div class="stat-row">
            <span class="stat-label">Статус</span>
            <span class="stat-value">$queenStatusText</span>
        </div>
        <div class="stat-row">
            <span class="stat-label">Порода</span>
            <span class="stat-value">$breedText</span>
        </div>
        ${queen?.year?.let { """
        <div class="stat-row">
            <span class="stat-label">Год</span>
            <span class="stat-value">$it</span>
        </div>""" } ?: ""}
        ${queen?.markColor?.let { if (it == "NONE") "" else """
        <div class="stat-row">
            <span class="stat-label">Метка</span>
            <span class="stat-value">${translateMarkColor(it)}</span>
        </div>"""} ?: ""}
    </div>

    <div class="card">
        <h2>История осмотров (${inspections.size})</h2>
        $inspectionsHtml
        ${if (inspections.isEmpty()) "<p style='color:#94A3B8;text-align:center;padding:20px'>Нет записей</p>" else ""}
    </div>

    <div class="footer">
        Сгенерировано приложением NorsaVia<br>
        Улей №${hive.hiveNumber} • ${inspections.size} записей
    </div>
</body>
</html>"""
    }

    /**
     * "&" is replaced first so the ampersands produced by the later replacements are not escaped a
     * second time. For example, "<" becomes "&lt;" and not "&amp;lt;".
     */
    private fun escapeHtml(text: String): String {
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    /**
     * Known colour codes map to an emoji and a Russian name. Any other code is shown exactly as
     * stored, and null becomes a dash.
     */
    private fun translateMarkColor(color: String?): String = when (color) {
        "YELLOW" -> "🟡 Жёлтая"
        "RED" -> "🔴 Красная"
        "BLUE" -> "🔵 Синяя"
        "GREEN" -> "🟢 Зелёная"
        "WHITE" -> "⚪ Белая"
        null -> "—"
        else -> "$color"
    }
}
