// A stand-in, for this machine only, for the app's backend (NetworkClient, every call in
// network/ApiaryApiService.kt) and for the Open-Meteo forecast (MeteoApiService): neither can be had here.
// In-memory, one store per start, optionally loaded from a JSON data file. Real work: apiaries, hives,
// inspections, queens (a status PATCH moves her and her hives), batches, tasks, master/execute, export. Stand-ins:
// speech/assistant processing (a QUESTION record's outcome answer becomes its apiary's latest question),
// sign-in, billing (always unpaid), weather. Start: main(port [data.json] [versionCode]); tests: StubServer.shared.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.dhatim.fastexcel.Workbook
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sign
import kotlin.random.Random

/** The secret NetworkClient sends in X-Internal-Secret (the same setting, norsavia.internal.secret). */
val SECRET: String get() = System.getProperty("norsavia.internal.secret", "YOUR_INTERNAL_SECRET")
private val gson = Gson()
private val KINDS = listOf("apiaries", "hives", "inspections", "queens", "batches", "tasks", "questions")
private val JSON_FIELDS = listOf("observations", "observationQuotes", "doneTasks", "plannedTasks", "materials", "plannedMaterials")

private class Reply(val code: Int, val json: JsonElement? = null, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

private fun j(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> add(k, v as? JsonElement ?: gson.toJsonTree(v)) } }
private fun ok(vararg p: Pair<String, Any?>) = Reply(200, j("success" to true, *p))
private fun fail(code: Int, msg: String) = Reply(code, j("success" to false, "error" to msg, "message" to msg))
private fun text(s: String) = Reply(200, bytes = s.toByteArray(), type = "text/plain; charset=utf-8")
private val notFound get() = fail(404, "Не найдено")
private fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
private fun now() = Instant.now().toString()
private fun uuid() = UUID.randomUUID().toString()

/** Copies the non-null fields of [from]; JSON fields sent as text (InspectionPatchRequest) are stored as JSON. */
private fun JsonObject.merge(from: JsonObject) = apply {
    from.entrySet().forEach { (k, v) ->
        if (!v.isJsonNull && k != "action" && k != "force") add(k, if (k in JSON_FIELDS && v.isJsonPrimitive) JsonParser.parseString(v.asString) else v)
    }
}

class StubServer(port: Int = 0, data: JsonObject = JsonObject(), private val version: Int = 200) {
    private val store = KINDS.associateWith { k -> data.getAsJsonArray(k)?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf() }
    private val planner = data.getAsJsonObject("planner") ?: JsonObject()
    private val partner = data.getAsJsonObject("partner") ?: JsonObject()
    /** Per record mode, the outcomes the next records of that mode get: {"status", "answer", "transcript"}. */
    private val outcomes = data.getAsJsonObject("outcomes") ?: JsonObject()
    private val users = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val resetCodes = HashMap<String, String>()
    private val records = HashMap<String, JsonObject>()
    private val pending = HashMap<String, JsonObject>()
    private val clientIds = HashMap<String, String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val root get() = "http://127.0.0.1:${http.address.port}/"
    val apiUrl get() = "${root}api/"

    init {
        http.createContext("/") { ex ->
            try {
                send(ex, synchronized(this) { try { handle(ex) } catch (e: Exception) { fail(400, "Некорректный запрос: ${e.message}") } })
            } finally { ex.close() }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun send(ex: HttpExchange, r: Reply) {
        val b = r.bytes ?: gson.toJson(r.json ?: JsonNull.INSTANCE).toByteArray()
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }

    private fun handle(ex: HttpExchange): Reply {
        val m = ex.requestMethod
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        println("$m ${ex.requestURI}")
        if (path == "/v1/forecast") return forecast(q)
        if (path.startsWith("/pay/")) return text("Оплата через этот сервер не проводится.")
        if (path.startsWith("/download/")) return text("Сборок приложения на этом сервере нет.")
        if (!path.startsWith("/api/")) return notFound
        val p = path.removePrefix("/api/").trim('/').split('/')
        val h = ex.requestHeaders
        val bearer = h.getFirst("Authorization")?.removePrefix("Bearer ")
        if (h.getFirst("X-Internal-Secret") != SECRET) return fail(401, "Нет доступа")
        if (p[0] !in listOf("auth", "health", "version") && tokens[bearer ?: ""] == null) return fail(401, "Требуется вход")
        val body = if (raw.isEmpty() || h.getFirst("Content-Type")?.startsWith("multipart") == true) JsonObject() else JsonParser.parseString(String(raw))
        val b = body as? JsonObject ?: JsonObject()
        return when (p[0]) {
            "auth" -> auth(p.getOrNull(1), b, bearer)
            "health" -> ok("status" to "ok", "timestamp" to now())
            "version" -> (q["versionCode"]?.toIntOrNull() ?: 0).let { vc ->
                ok("hasUpdate" to (version > vc), "latestVersionCode" to version, "latestVersionName" to "$version",
                    "downloadUrl" to "${root}download/app-$version.apk", "isMandatory" to false)
            }
            "apiaries" -> apiaries(m, p.drop(1), b)
            "master" -> master(b)
            "records" -> records(m, p.drop(1), b, raw, h)
            "payments" -> payments(p.drop(1).joinToString("/"), b)
            "telemetry", "feedback" -> { println("${p.joinToString("/")}: $body"); ok("message" to "Принято") }
            else -> notFound
        }
    }

    private fun auth(op: String?, b: JsonObject, bearer: String?): Reply {
        val email = b.s("email")
        fun issue(e: String) = uuid().let { tokens[it] = e; ok("token" to it, "apiaryId" to store["apiaries"]!!.firstOrNull()?.s("id")) }
        return when (op) {
            "register" -> when {
                email.isNullOrBlank() || b.s("password").isNullOrBlank() -> fail(400, "Некорректные данные")
                email in users -> fail(409, "Пользователь с таким email уже зарегистрирован")
                else -> { users[email] = b.s("password")!!; issue(email) }
            }
            "login" -> if (email != null && users[email] != null && users[email] == b.s("password")) issue(email) else fail(401, "Неверный email или пароль")
            "refresh" -> tokens.remove(bearer ?: "")?.let { issue(it) } ?: fail(401, "Сессия истекла")
            "forgot-password" -> {
                if (email != null && email in users) "%06d".format(Random.nextInt(1_000_000)).let { resetCodes[email] = it; println("reset code for $email: $it") }
                ok("message" to "Код для сброса пароля отправлен")
            }
            "reset-password" -> if (email != null && resetCodes[email] != null && resetCodes[email] == b.s("otp") && !b.s("newPassword").isNullOrBlank()) {
                users[email] = b.s("newPassword")!!; resetCodes.remove(email); ok("message" to "Пароль изменён")
            } else fail(400, "Неверный код")
            else -> notFound
        }
    }

    private fun rows(kind: String, a: String) = store[kind]!!.filter { it.s("apiaryId") == a }
    private fun find(kind: String, a: String?, id: String) = store[kind]!!.find { it.s("id") == id && (a == null || it.s("apiaryId") == a) }
    private fun hive(a: String, n: Int) = rows("hives", a).find { it.get("hiveNumber")?.asInt == n }
    private fun done(id: String?) = ok("id" to id, "message" to "Готово")
    private fun deleteApiary(a: String) = store["apiaries"]!!.removeIf { it.s("id") == a }
        .also { store.values.forEach { l -> l.removeIf { it.s("apiaryId") == a } }; planner.remove(a) }

    private fun apiaries(m: String, p: List<String>, b: JsonObject): Reply {
        val a = p.getOrNull(0) ?: return when (m) {
            "GET" -> ok("data" to store["apiaries"])
            "POST" -> (b.s("id") ?: uuid()).let { id ->
                val ap = find("apiaries", null, id) ?: j("id" to id).also { store["apiaries"]!! += it }
                ok("data" to ap.merge(b).merge(j("updatedAt" to now())))
            }
            else -> notFound
        }
        if (p.size == 1) return when (m) {
            "PATCH" -> find("apiaries", null, a)?.let { it.merge(b).merge(j("updatedAt" to now())); done(a) } ?: notFound
            "DELETE" -> if (deleteApiary(a)) done(a) else notFound
            else -> notFound
        }
        val kind = p[1]
        val id = p.getOrNull(2)
        return when {
            kind == "latest-question" -> ok("data" to rows("questions", a).lastOrNull())
            kind == "planner" -> planner.get(a)?.let { ok("data" to it) } ?: fail(404, "План пока не составлен")
            kind == "questions" && p.getOrNull(3) == "read" -> find("questions", a, id!!)?.let { it.addProperty("status", "READ"); done(id) } ?: notFound
            kind == "export" -> xlsx(KINDS.drop(1).associateWith { rows(it, a) })
            kind == "hives" && p.getOrNull(3) == "export" -> id!!.toInt().let { n ->
                xlsx(listOf("hives", "inspections", "queens").associateWith { k -> rows(k, a).filter { it.get("hiveNumber")?.asInt == n } })
            }
            id == null && m == "GET" && kind in KINDS -> ok("data" to rows(kind, a))
            id == null && m == "POST" && kind == "batches" -> (b.s("id") ?: uuid()).let { bid ->
                store["batches"]!!.removeIf { it.s("id") == bid }
                store["batches"]!! += j("id" to bid).merge(b).merge(j("apiaryId" to a, "updated_at" to now())); done(bid)
            }
            id != null && p.size == 3 && kind in listOf("queens", "inspections", "batches") -> {
                val row = find(kind, a, id)
                when {
                    m == "DELETE" && kind != "queens" -> row?.let { store[kind]!!.remove(it); done(id) } ?: notFound
                    m == "PUT" && kind != "inspections" -> (row ?: j("id" to id).also { store[kind]!! += it })
                        .merge(b).merge(j("apiaryId" to a, "updated_at" to now())).let { done(id) }
                    m == "PATCH" && kind == "queens" -> row?.let { patchQueen(a, it, b); done(id) } ?: notFound
                    m == "PATCH" && kind != "batches" -> row?.let { it.merge(b); done(id) } ?: notFound
                    else -> notFound
                }
            }
            else -> notFound
        }
    }

    /** As the app's updateQueenStatus: banked or lost with no hive leaves her hive RED/MISSING; laying or virgin in a hive makes it GREEN/LAYING. */
    private fun patchQueen(a: String, queen: JsonObject, b: JsonObject) {
        val oldHive = queen.get("hiveNumber")?.takeUnless { it.isJsonNull }?.asInt
        val newHive = b.get("hiveNumber")?.takeUnless { it.isJsonNull }?.asInt
        queen.merge(b)
        when (b.s("status")) {
            "BANKED", "LOST_DEAD" -> if (newHive == null) {
                queen.remove("hiveNumber"); queen.remove("hiveId")
                oldHive?.let { hive(a, it) }?.merge(j("status" to "RED", "queenStatus" to "MISSING"))
            }
            "LAYING", "VIRGIN" -> if (newHive != null) {
                queen.addProperty("hiveId", "${a}_$newHive")
                hive(a, newHive)?.merge(j("status" to "GREEN", "queenStatus" to "LAYING"))
            }
        }
    }

    /** Carries out the assistant's commands, all or none: an overwrite without force is a conflict. */
    private fun master(b: JsonObject): Reply {
        val a = b.s("apiaryId") ?: return fail(400, "Не указана пасека")
        val cmds = b.getAsJsonArray("commands")?.map { it.asJsonObject } ?: emptyList()
        for (c in cmds) {
            val n = c.get("hiveNumber")?.asInt
            when (c.s("action")) {
                "CREATE_HIVE" -> when {
                    n == null -> return fail(400, "Не указан номер улья")
                    hive(a, n) != null && c.get("force")?.asBoolean != true ->
                        return Reply(200, j("id" to b.s("historyRecordId"), "conflict" to true, "message" to "Улей №$n уже есть на пасеке", "commands" to cmds))
                }
                "UPDATE_HIVE", "CREATE_INSPECTION" -> if (n == null) return fail(400, "Не указан номер улья")
                "DELETE_APIARY" -> {}
                else -> return fail(400, "Неизвестная команда: ${c.s("action")}")
            }
        }
        for (c in cmds) {
            val n = c.get("hiveNumber")?.asInt ?: 0
            when (c.s("action")) {
                "CREATE_HIVE" -> { hive(a, n)?.let { store["hives"]!!.remove(it) }
                    store["hives"]!! += j("id" to "${a}_$n", "apiaryId" to a, "hiveNumber" to n, "status" to "GREEN", "queenStatus" to "UNKNOWN").merge(c) }
                "UPDATE_HIVE" -> (hive(a, n) ?: j("id" to "${a}_$n", "apiaryId" to a).also { store["hives"]!! += it }).merge(c)
                "CREATE_INSPECTION" -> {
                    val ts = c.s("localTimestamp") ?: now()
                    store["inspections"]!! += j("id" to uuid(), "apiaryId" to a, "hiveNumber" to n, "timestamp" to ts, "transcription" to (c.s("transcript") ?: ""))
                        .apply { JSON_FIELDS.forEach { k -> c.get(k)?.let { add(k, it) } } }
                    hive(a, n)?.addProperty("lastInspectionDate", ts)
                }
                "DELETE_APIARY" -> deleteApiary(c.s("name")?.let { nm -> store["apiaries"]!!.find { it.s("name").equals(nm, true) }?.s("id") } ?: a)
            }
        }
        return Reply(200, j("id" to b.s("historyRecordId"), "message" to "Выполнено команд: ${cmds.size}"))
    }

    private fun newRecord(mode: String?, apiaryId: String?, ts: String?, context: String?, transcript: String?): Reply {
        if (mode == null || apiaryId == null) return fail(400, "Некорректные данные")
        val r = j("id" to uuid(), "status" to "PROCESSING", "transcript" to transcript, "mode" to mode, "apiaryId" to apiaryId, "localTimestamp" to ts, "context" to context)
        records[r.s("id")!!] = r
        outcomes.getAsJsonArray(mode)?.takeIf { it.size() > 0 }?.let { pending[r.s("id")!!] = it.remove(0).asJsonObject }
        return ok("recordId" to r.s("id"), "mode" to mode)
    }

    /** Speech recognition and the assistant are stand-ins: a record ends DONE, or as the data file's outcome says. */
    private fun records(m: String, p: List<String>, b: JsonObject, raw: ByteArray, h: Headers): Reply {
        val id = p.getOrNull(0)
        val rec = id?.let { records[it] }
        return when {
            id == null && m == "POST" -> {
                val f = multipart(raw, h.getFirst("Content-Type"))
                if ("audio" !in f) return fail(400, "Нет аудио")
                val cid = h.getFirst("X-Client-Record-Id")
                cid?.let { clientIds[it] }?.let { old -> return ok("recordId" to old, "mode" to records[old]!!.s("mode")) }
                newRecord(f["mode"], f["apiary_id"], f["local_timestamp"] ?: h.getFirst("X-Local-Timestamp"), f["context"], "").also { r ->
                    (r.json as JsonObject).s("recordId")?.let { if (cid != null) clientIds[cid] = it }
                }
            }
            id == "text" && m == "POST" -> newRecord(b.s("mode"), b.s("apiaryId"), b.s("localTimestamp"), b.s("context"), b.s("transcript"))
            rec == null -> notFound
            p.size == 1 && m == "GET" -> {
                if (rec.s("status") == "PROCESSING") {
                    val o = pending.remove(id)
                    rec.addProperty("status", o?.s("status") ?: "DONE")
                    o?.get("transcript")?.let { rec.add("transcript", it) }
                    o?.get("answer")?.let { rec.addProperty("answer", if (it.isJsonPrimitive) it.asString else it.toString()) }
                    // As the backend does: a QUESTION record's answer becomes its apiary's latest question, unread.
                    if (rec.s("mode") == "QUESTION" && rec.s("status") == "DONE" && o?.get("answer") != null) store["questions"]!! +=
                        j("id" to uuid(), "apiaryId" to rec.s("apiaryId"), "question" to rec.s("transcript"), "answer" to rec.s("answer"), "status" to "UNREAD")
                }
                ok("data" to rec)
            }
            p.getOrNull(1) == "retry" && m == "POST" -> { rec.addProperty("status", "PROCESSING"); ok("message" to "Запись отправлена на повторную обработку") }
            else -> notFound
        }
    }

    private fun multipart(raw: ByteArray, type: String?): Map<String, String> {
        val boundary = type?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    /** Billing stand-in: nothing is ever paid; promo codes are refused; partner data as the store holds it. */
    private fun payments(op: String, b: JsonObject): Reply {
        val partnerData = j("isPartner" to false, "referralBalanceRub" to 0).merge(partner)
        return when (op) {
            "subscription-status" -> ok("hasActiveSubscription" to false, "isVip" to false,
                "referralCode" to partner.s("referralCode"), "referralLink" to partner.s("referralLink"))
            "create" -> uuid().let { ok("paymentId" to it, "confirmationUrl" to "${root}pay/$it") }
            "validate-promo" -> ok("valid" to false, "promoCode" to b.s("promoCode"), "message" to "Промокод не найден")
            "partner-info" -> Reply(200, j("success" to true, "isVip" to false).merge(partnerData).merge(j("partner" to partnerData)))
            "partner/request-withdrawal" -> if (partnerData.get("referralBalanceRub").asInt <= 0) fail(400, "Недостаточно средств для вывода")
                else { println("withdrawal request: $b"); partner.addProperty("referralBalanceRub", 0); ok("message" to "Заявка на вывод принята") }
            else -> notFound
        }
    }

    private fun xlsx(sheets: Map<String, List<JsonObject>>): Reply {
        val out = ByteArrayOutputStream()
        val wb = Workbook(out, "stubs", "1.0")
        sheets.forEach { (name, rows) ->
            val ws = wb.newWorksheet(name)
            val cols = rows.flatMap { it.keySet() }.distinct()
            cols.forEachIndexed { c, k -> ws.value(0, c, k) }
            rows.forEachIndexed { r, o ->
                cols.forEachIndexed { c, k ->
                    o.get(k)?.takeUnless { it.isJsonNull }?.let { v ->
                        if (v.isJsonPrimitive && v.asJsonPrimitive.isNumber) ws.value(r + 1, c, v.asNumber) else ws.value(r + 1, c, if (v.isJsonPrimitive) v.asString else v.toString())
                    }
                }
            }
        }
        wb.finish()
        return Reply(200, bytes = out.toByteArray(), type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    }

    /** Weather stand-in: a smooth seasonal curve from latitude and date, not a real forecast. */
    private fun forecast(q: Map<String, String>): Reply {
        // A missing or unreadable coordinate gets this server's usual success-false body, unlike
        // Open-Meteo, which replies 400 with error and reason fields.
        val lat = q["latitude"]?.toDoubleOrNull() ?: return fail(400, "latitude")
        val lon = q["longitude"]?.toDoubleOrNull() ?: return fail(400, "longitude")
        fun temp(d: LocalDate, shift: Int = 0) = Math.round((30 - abs(lat) * 0.45 + shift + 10 * sign(lat) * cos(2 * PI * (d.dayOfYear - 200) / 365.0)) * 10) / 10.0
        fun code(d: LocalDate) = listOf(0, 1, 2, 3, 61, 80)[abs((lat * 7 + lon * 3).toInt() + d.dayOfYear) % 6]
        // Always seven days from the machine's local date: forecast_days, past_days and timezone
        // are ignored, whereas Open-Meteo honours them, although seven days is also its default.
        val days = (0L until 7L).map { LocalDate.now().plusDays(it) }
        val t = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0).toString()
        // Only current_weather and the presence of daily are read: daily always gets weathercode
        // and the two temperature series, whatever variables it names, while Open-Meteo returns
        // exactly the requested ones. Open-Meteo also adds fields left out here, such as units,
        // timezone, elevation, and wind in current_weather.
        return Reply(200, j("latitude" to lat, "longitude" to lon,
            "current_weather" to if (q["current_weather"] == "true") j("temperature" to temp(days[0]), "weathercode" to code(days[0]), "time" to t) else null,
            "daily" to if (q["daily"] == null) null else j("time" to days.map { it.toString() }, "weathercode" to days.map(::code),
                "temperature_2m_max" to days.map { temp(it, 4) }, "temperature_2m_min" to days.map { temp(it, -6) })))
    }

    companion object {
        /** One server for a test JVM, started on first use, with the app's two base-URL settings pointed at it. */
        val shared by lazy {
            StubServer().also { System.setProperty("norsavia.api.url", it.apiUrl); System.setProperty("norsavia.weather.url", it.root) }
        }
    }
}

/** Args: port (0 = any free one), optional data file (JSON: the store's lists, planner, partner, outcomes), optional version code. */
fun main(args: Array<String>) {
    val data = args.getOrNull(1)?.let { JsonParser.parseString(File(it).readText()).asJsonObject } ?: JsonObject()
    val s = StubServer(args.getOrNull(0)?.toInt() ?: 8080, data, args.getOrNull(2)?.toInt() ?: 200)
    println("Stub server on ${s.root}: run the app with -Dnorsavia.api.url=${s.apiUrl} -Dnorsavia.weather.url=${s.root}")
}
