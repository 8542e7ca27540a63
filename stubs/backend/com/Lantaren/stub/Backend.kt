// Stand-in for the mobile API server (BuildConfig.MOBILE_API_BASE_URL), which can't be had here: a JDK HttpServer
// on 127.0.0.1 that checks logins against data/users.json, lists users, validates and stores each report kind under
// its endpoint and answers the version check from data/version.json. Tests read what it stored with stored(endpoint).
package com.Lantaren.stub

import com.Lantaren.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Backend {
    private val base = URI(BuildConfig.MOBILE_API_BASE_URL)
    private val dataDir = File("stubs/backend/data")
    private const val SERVER_KEY = "com.Lantaren.stub.Backend.server" // one server per JVM, shared by all Robolectric sandboxes

    /** Required keys of each report endpoint and their JSON types: s text, n number, b boolean, a array; "?" = may be null. */
    private val reportRules = mapOf(
        "guard_scan_submit.php" to "report_id:s qr_content:s qr_id:s guard_id:s guard_name:s username:s role:s timestamp:s latitude:n longitude:n accuracy:n is_mock:s",
        "app_traffic_reports.php" to "report_id:s full_name:s national_code:s? phone:s? qr_content:s username:s guard_name:s role:s system_date:s system_time:s latitude:n longitude:n is_mock_location:b",
        "app_incidents.php" to "report_id:s incident_types:a description:s shift:s timestamp:s guard_id:s guard_name:s username:s role:s latitude:n longitude:n accuracy:n delivery_status:s?",
        "app_services.php" to "report_id:s streetName:s serviceType:s description:s shift:s timestamp:s username:s role:s guardId:s guardName:s latitude:n longitude:n",
        "app_well_reports.php" to "report_id:s well1_status:s well2_status:s water_level_percent:n well1_description:s well2_description:s well1_on_time:s? well1_off_time:s? well2_on_time:s? well2_off_time:s? shift:s general_description:s guard_id:s username:s role:s",
        "app_manager_report.php" to "report_id:s entry_time:s exit_time:s duration_minutes:s correspondence_count:s visit_count:s meeting_count:s followup_count:s inspection_count:s visitor_count:s timestamp:s username:s role:s",
    )

    /** Logic checks after validation: a non-null message refuses the report with HTTP 200 {"status":"error"}. */
    private val logicRules = mapOf<String, (JSONObject) -> String?>(
        "app_traffic_reports.php" to { if (Regex("\\d{10}").matches(it.optString("national_code"))) null else "کد ملی باید ۱۰ رقم باشد" },
    )

    private val reports = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private var users = JSONArray()
    private var versionInfo = JSONObject()
    private var server: HttpServer? = null

    /** What the version check answers as "ورژن". */
    @Volatile var latestVersion = "1.0.0"

    @Synchronized fun start() {
        val props = System.getProperties()
        if (server != null && props[SERVER_KEY] === server) return
        (props[SERVER_KEY] as? HttpServer)?.stop(0) // left by another sandbox's copy of this class
        server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", base.port), 0)
        } catch (e: java.net.BindException) {
            throw IllegalStateException("port ${base.port} is taken (another test run?); pick a free one with -Dmobile.api.base.url=", e)
        }.apply {
            createContext(base.path) { handle(it) }
            start()
        }
        props[SERVER_KEY] = server
    }

    fun reset() {
        reports.clear()
        users = JSONArray(File(dataDir, "users.json").readText())
        versionInfo = JSONObject(File(dataDir, "version.json").readText())
        latestVersion = versionInfo.getString("ورژن")
    }

    fun stored(endpoint: String): List<JSONObject> = reports[endpoint].orEmpty().toList()

    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix(base.path)
        val (code, reply) = try {
            200 to answer(endpoint, exchange.requestMethod, exchange.requestURI.query, exchange.requestBody.readBytes().decodeToString())
        } catch (e: Refusal) {
            e.code to error(e.message!!)
        }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(endpoint: String, method: String, query: String?, text: String): String {
        val expected = if (endpoint == "app_check") "GET" else "POST"
        if (method != expected) throw Refusal(405, "روش درخواست نادرست است")
        return when (endpoint) {
            "app_check" -> {
                if (query != "action=get_update_info") throw Refusal(400, "عملیات نامعتبر است")
                JSONObject(versionInfo.toString()).put("ورژن", latestVersion).toString()
            }
            "app_auth.php" -> {
                val body = validate(text, "username:s password:s")
                val user = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull {
                    it.getString("username") == body.getString("username") && it.getString("password") == body.getString("password")
                } ?: return error("نام کاربری یا رمز عبور اشتباه است")
                val profile = JSONObject()
                for (key in listOf("username", "role", "guard_id", "guard_name")) profile.put(key, user.getString(key))
                success().put("data", JSONObject().put("user", profile).put("app_token", UUID.randomUUID().toString())).toString()
            }
            "app_users/list" -> {
                validate(text, "action:s")
                users.toString()
            }
            in reportRules -> {
                val body = validate(text, reportRules.getValue(endpoint))
                logicRules[endpoint]?.invoke(body)?.let { return error(it) }
                reports.getOrPut(endpoint) { CopyOnWriteArrayList() }.add(body)
                success().put("message", "گزارش ثبت شد").put("report_id", body.getString("report_id")).toString()
            }
            else -> throw Refusal(404, "مسیر ناشناخته: $endpoint")
        }
    }

    /** Parses [text] and checks every "key:type" of [spec]; a missing or ill-typed key is HTTP 400. */
    private fun validate(text: String, spec: String): JSONObject {
        val body = try { JSONObject(text) } catch (e: JSONException) { throw Refusal(400, "بدنه درخواست JSON معتبر نیست") }
        for ((key, type) in spec.split(" ").map { it.split(":") }) {
            val value = body.opt(key)
            val ok = when (type.removeSuffix("?")) {
                "s" -> value is String
                "n" -> value is Number
                "b" -> value is Boolean
                else -> value is JSONArray
            }
            if (!ok && !(type.endsWith("?") && value == JSONObject.NULL)) throw Refusal(400, "فیلد $key ناموجود یا نامعتبر است")
        }
        return body
    }

    private fun success() = JSONObject().put("status", "success")

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message).toString()
}
