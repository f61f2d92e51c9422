/*
 * Turns English data tokens into Russian display text through fixed lookup maps, and turns
 * timestamp strings into Russian calendar dates. translateKey reads only keysRu. translateValue
 * uppercases its input and then tries valuesRu, queenStatuses and queenBreeds in that order. The
 * other maps are plain public lookups that neither method reads. formatRussianDate normalises and
 * parses the string in several ways, converts it to the device's time zone and formats it. It
 * falls back to the raw input rather than throwing.
 */
package com.norsavia.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Russian Dictionary mapping English JSON tokens to beekeeper-friendly human text.
 */
object Dictionary {

    // 1. Field Keys (Key Labels)
    val keysRu = mapOf(
        "repro.eggs_present" to "Засев (яйца)",
        "queen.laying_status" to "Статус яйцекладки матки",
        "queen.visual_status" to "Матка (визуально)",
        "brood.pattern_quality" to "Качество расплода",
        "brood.frames_eggs" to "Рамок с засевом",
        "brood.frames_open" to "Рамок с открытым расплодом",
        "brood.frames_capped" to "Рамок с печатным расплодом",
        "swarm.queen_cells" to "Маточники",
        "swarm.risk_level" to "Роевой риск",
        "swarm.last_action" to "Действие с маточниками",
        "stores.level" to "Запасы кормов",
        "stores.honey_supers" to "Залито магазинов",
        "stores.flow" to "Взяток",
        "stores.protein" to "Белковый корм",
        "varroa.level" to "Клещ (варроа)",
        "colony.strength" to "Сила семьи",
        "colony.temperament" to "Темперамент",
        "colony.behavior_signal" to "Сигнал поведения",
        "hive.hygiene" to "Состояние дна/гигиены",
        "hive.space_status" to "Заполнение гнезда",
        "action.next_step" to "Требуется действие",
        "FEED" to "Сироп",
        "TREAT" to "Обработка от клеща",
        "ADD_SPACE" to "Расширение",
        "HARVEST" to "Откачка меда",
        "REPLACE_QUEEN" to "Сменить матку",
        "MAKE_SPLIT" to "Сделать отводок"
    )

    // 2. Queen Statuses
    val queenStatuses = mapOf(
        "QUEEN_CELL" to "Маточник",
        "VIRGIN" to "Неплодная",
        "LAYING" to "Плодная",
        "BANKED" to "В банке",
        "SOLD" to "Продана",
        "LOST_DEAD" to "Пропала/Погибла",
        "REPLACED" to "Заменена"
    )

    // 3. Queen Breeds
    val queenBreeds = mapOf(
        "CARNICA" to "Карника",
        "BUCKFAST" to "Бакфаст",
        "CARPATHIAN" to "Карпатка",
        "MELLIFERA" to "Среднерусская",
        "CAUCASIAN" to "Кавказская",
        "LIGUSTICA" to "Итальянка",
        "LOCAL" to "Местная",
        "UNKNOWN" to "Неизвестно"
    )

    // 4. Queen Markers / Colors
    val queenColors = mapOf(
        "WHITE" to "Белый",
        "YELLOW" to "Жёлтый",
        "RED" to "Красный",
        "GREEN" to "Зелёный",
        "BLUE" to "Синий",
        "NONE" to "Без метки"
    )

    // 5. General Values, Units, and Materials
    val valuesRu = mapOf(
        // Laying & Pattern
        "LAYING" to "Сеет",
        "NOT_LAYING" to "Не сеет",
        "DRONE_LAYER" to "Трутовка",
        "UNKNOWN" to "Неизвестно",
        "SEEN_MARKED" to "Меченая",
        "SEEN_UNMARKED" to "Немеченая",
        "VIRGIN" to "Неплодная",
        "NOT_SEEN" to "Не видел",
        "MISSING" to "Нет матки",
        "GOOD" to "Ровный",
        "POOR" to "Пёстрый",
        "NONE" to "Нет",
        "OPEN" to "Открытые",
        "CAPPED" to "Печатные",
        "SUSPECT" to "Подозрение",
        "HIGH" to "Высокий",
        // Swarms
        "POST_SWARM" to "После роя",
        "DESTROYED" to "Удалены",
        "LEFT_ONE" to "Оставлен один",
        "USED_FOR_SPLIT" to "В отводок",
        // Stores
        "STARVATION" to "Голод",
        "LOW" to "Низкий",
        "OK" to "Норма",
        "PLENTY" to "Много",
        "WEAK" to "Слабая",
        "STRONG" to "Сильная",
        "ROBBING" to "Воровство",
        // Flow
        "SCARCE" to "Дефицит",
        "AVERAGE" to "Средняя",
        "OVERFLOWING" to "Очень сильная",
        // Temperament
        "CALM" to "Спокойные",
        "NERVOUS" to "Нервные",
        "AGGRESSIVE" to "Злые",
        "EXTREME" to "Очень злые",
        // Defensive
        "NORMAL" to "Норма",
        "ALARM" to "Тревога",
        // Hygiene
        "HEAT_OR_TIGHT" to "Жара/тесно",
        "CLEAN" to "Чисто",
        "DIRTY" to "Грязно",
        "WET_OR_MOLD" to "Сырость/плесень",
        // Space
        "CRAMPED" to "Тесно",
        "ADEQUATE" to "Норма",
        "EXCESS" to "Пусто",
        // Action Types
        "ADD_SPACE" to "Расширение",
        "HARVEST" to "Откачка",
        "FEED" to "Сироп",
        "TREAT" to "Обработка от клеща",
        "REPLACE_QUEEN" to "Смена матки",
        "MAKE_SPLIT" to "Отводок",
        // Treatments
        "FEED.SYRUP" to "Сироп 50%",
        "FEED.CANDY" to "Канди",
        "PARTS.FRAME_FOUNDATION" to "Вощина (2 рамки)",
        "MED.STRIPS" to "Апидез (полоски)",
        "MED.LIQUID" to "Бипин",
        // Materials
        "PARTS.FRAME_DRAWN" to "Сушь",
        // Generic Units & Materials
        "SYRUP" to "Сироп",
        "CANDY" to "Канди",
        "FOUNDATION" to "Вощина",
        "STRIPS" to "Полоски",
        "LITERS" to "л",
        "KG" to "кг",
        "PIECES" to "шт",
        "DOSES" to "доз"
    )

    // 6. Work Categories
    val workCategoriesRu = mapOf(
        "ADD_SPACE" to "Расширение",
        "HARVEST" to "Откачка меда",
        "FEED" to "Подкормка",
        "TREAT" to "Лечение",
        "REPLACE_QUEEN" to "Смена матки",
        "MAKE_SPLIT" to "Отводок"
    )

    // 7. Materials
    val materialsRu = mapOf(
        "FEED.SYRUP" to "Сироп",
        "FEED.CANDY" to "Канди",
        "MED.STRIPS" to "Апидез (полоски)",
        "MED.LIQUID" to "Бипин",
        "PARTS.FRAME_FOUNDATION" to "Вощина",
        "PARTS.FRAME_DRAWN" to "Сушь"
    )

    /**
     * Holds the same four unit entries as the end of valuesRu, so a unit token gives the same text
     * here as through translateValue.
     */
    val unitsRu = mapOf(
        "LITERS" to "л",
        "KG" to "кг",
        "PIECES" to "шт",
        "DOSES" to "доз"
    )

    /**
     * Translates a field key like "repro.eggs_present" to "Засев (яйца)".
     */
    fun translateKey(key: String): String {
        // The lookup is case-sensitive and returns unknown keys unchanged, so "repro.other" comes
        // back as "repro.other" while "REPRO.EGGS_PRESENT" misses too.
        return keysRu[key] ?: key
    }

    /**
     * Translates an internal English status, enum, or category value to Russian.
     */
    fun translateValue(value: String): String {
        // Kotlin's uppercase() is locale-independent, so "laying" matches "LAYING" and
        // "feed.syrup" matches "FEED.SYRUP" on any device locale.
        val v = value.uppercase()
        // The order decides shared tokens: "LAYING", "VIRGIN" and "UNKNOWN" also appear in
        // queenStatuses or queenBreeds, but valuesRu answers first. A total miss returns the
        // caller's original casing, not the uppercased form.
        return valuesRu[v] ?: queenStatuses[v] ?: queenBreeds[v] ?: value
    }

    /**
     * Parses an ISO timestamp and formats it into a human-friendly
     * Russian date string (e.g., "5 апреля 2024").
     */
    fun formatRussianDate(dateStr: String?): String {
        // Null, empty and whitespace-only input all get the same placeholder without any parsing.
        if (dateStr.isNullOrBlank()) return "Нет данных"
        try {
            // This only rewrites strings with no "T", so "2024-04-05 10:30:00" becomes the ISO
            // form "2024-04-05T10:30:00". Strings already in ISO form pass through untouched.
            val formatted = if (dateStr.contains(" ") && !dateStr.contains("T")) {
                 dateStr.replace(" ", "T")
            } else {
                 dateStr
            }
            // Any local/zoned parse failure falls back to parsing the original string as an Instant
            val parsed = try {
                 // A local date-time has no "Z", "+" or "-" after the "T": "2024-04-05T10:30:00"
                 // and "2024-04-05T10:30:00.123" are local, anything with an offset or zone goes to
                 // ZonedDateTime.
                 if (formatted.length <= 19 || formatted.substringAfter('T').none { it in "Z+-" }) {
                     // A local date-time has no zone, so it is read as wall-clock time in the
                     // device's default zone. The printed date is then the same day as the input.
                     LocalDateTime.parse(formatted).atZone(ZoneId.systemDefault())
                 } else {
                     // An offset time is shifted into the device zone, which can change the day.
                     // For example, "2024-04-05T23:30:00Z" on a UTC+3 device becomes 02:30 on 6
                     // April.
                     ZonedDateTime.parse(formatted).withZoneSameInstant(ZoneId.systemDefault())
                 }
            } catch (e: Exception) {
                 // This parses the original dateStr, not the normalised string, and accepts only
                 // UTC instants such as "2024-04-05T10:30:00Z". If this also throws, the outer
                 // catch handles it.
                 Instant.parse(dateStr).atZone(ZoneId.systemDefault())
            }
            // The pattern prints the day without a leading zero (5, not 05), then the full month
            // name and a four-digit year.
            val pattern = "d MMMM yyyy"
            // The Russian locale supplies Russian month names. Because the zone conversion is
            // already done, the date printed is the device-local calendar day.
            return parsed.format(DateTimeFormatter.ofPattern(pattern, Locale("ru")))
        } catch (e: Exception) {
             // Any parse or format failure returns the input unchanged, so callers always get a
             // non-null string. A date-only value such as "2024-04-05" fails every parse and ends
             // up here.
             return dateStr
        }
    }
}
