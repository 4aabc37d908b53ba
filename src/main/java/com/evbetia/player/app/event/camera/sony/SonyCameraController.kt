/*
 * Decodes raw camera payloads (gzip or plain), parses them into a status, turns that status into
 * audience events and hands them to the events handler, all on one background thread. It also
 * drives the camera's edge app through the console REST API. Every remote command runs inside
 * withAitriosContext, which needs setCredentials to have been called first; it then fetches a
 * client-credentials token, picks a module id and passes all of these to the command as a Ctx.
 * Each configuration change reads the module's current configuration, deep-merges a partial JSON
 * onto it and sends the whole merged configuration back with PATCH.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.EventsHandler
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

private const val LOG_TAG = "AitriosController"

/**
 * Used by consoleBase whenever the shared store has no value or reading it throws.
 */
private const val DEFAULT_CONSOLE_BASE = "https://us.console.aitrios.sony-semicon.com/api/v2"
private const val DEFAULT_TOKEN_URL = "https://auth.aitrios.sony-semicon.com/oauth2/default/v1/token"
private const val DEFAULT_SCOPE = "system"

class SonyCameraController {

    data class Config(
        val clientId: String,
        val clientSecret: String,
        val deviceId: String
    )

    /**
     * Stays null until setCredentials runs; withAitriosContext throws IllegalStateException while
     * it is null.
     */
    private var cfg: Config? = null

    /**
     * A single worker thread, so payloads are parsed and dispatched one at a time, in the order
     * they were submitted.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The getter runs again on every access. The `!!` turns a null store value into an exception,
     * so both a null value and any failure give the default base.
     */
    private val consoleBase: String
        get() = try {
            AppContext.getInstance().sharedStore.sonyConsoleBase!!
        } catch (e: Throwable) {
            DEFAULT_CONSOLE_BASE
        }

    /**
     * Built fresh for each withAitriosContext call and shared by every request inside that one
     * call.
     */
    data class Ctx(
        val client: OkHttpClient,
        val cfg: Config,
        val token: String,
        val moduleId: String
    )

    private val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Returns at once and queues the work. Any failure is logged on the worker thread and never
     * reaches the caller.
     */
    fun handleRawPayloadBytes(sourceId: String, data: ByteArray, contentEncoding: String? = null) {
        exec.submit {
            // equals on a null receiver returns false, so a null contentEncoding means the data is
            // treated as not gzip.
            val isGz = contentEncoding.equals("gzip", ignoreCase = true)
            try {
                val work = if (isGz) ungzip(data) else data
                val sonyStatus: SonyCameraStatus = SonyParser().parse(ByteArrayInputStream(work))
                // A failure in event generation falls back to an empty list, so the payload is
                // still logged instead of being dropped silently.
                val audiences = try {
                    SonyAudienceProvider().generateEvents(sonyStatus)
                } catch (e: Throwable) {
                    AppContext.logger().warn(LOG_TAG, "generateEvents failed: ${e.message}", e);
                    emptyList()
                }
                try {
                    // The handler is only looked up and called when there are events. The info
                    // line below is written either way.
                    if (audiences.isNotEmpty()) {
                        val events = KoinJavaComponent.get<EventsHandler>(EventsHandler::class.java)
                        events.onEvent(audiences)
                    }
                    AppContext.logger().info(LOG_TAG, "source=$sourceId size=${work.size} path=${if (isGz) "gzip->parser" else "parser"} events=${audiences.joinToString(",")}")
                } catch (e: Throwable) {
                    AppContext.logger().warn(LOG_TAG, "Event dispatch failed: ${e.message}", e)
                }
            } catch (e: Throwable) {
                AppContext.logger().warn(LOG_TAG, "onRawPayload error (bytes=${data.size}, gzip=$isGz): ${e.message}", e)
            }
        }
    }

    /**
     * Any decompression failure returns the input unchanged, so data wrongly labelled gzip is
     * still passed to the parser.
     */
    private fun ungzip(data: ByteArray): ByteArray {
        return try {
            GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
        } catch (_: Throwable) {
            data // not gzip → pass through
        }
    }

    fun setCredentials(clientId: String, clientSecret: String, deviceId: String) {
        cfg = Config(clientId, clientSecret, deviceId)
    }

    @Throws(IOException::class)
    fun configureMetadataEndpoint(hostIp: String, port: Int, alsoStart: Boolean = false): Boolean {
        val endpoint = "http://$hostIp:$port"
        return withAitriosContext { ctx ->
            val ok = patchMetadataEndpoint(ctx, endpoint)
            if (!ok) return@withAitriosContext false
            logInfo("Updated metadata.endpoint -> $endpoint")
            if (alsoStart) setProcessState(ctx, 2) else true
        }
    }

    /**
     * The vendor check ignores case and the action is lowercased. Any throwable, including a token
     * failure, ends in false. "start" makes two separate context calls, the endpoint patch and
     * then start(), and each one fetches its own token and module id.
     */
    fun applyActionWithConfig(
        action: String,
        vendor: String,
        deviceId: String,
        clientId: String,
        clientSecret: String,
        hostIp: String,
        port: Int = 8080
    ): Boolean {
        if (!vendor.equals("Sony", true)) {
            logWarn("applyActionWithConfig ignored: unsupported vendor '$vendor'")
            return false
        }
        setCredentials(clientId, clientSecret, deviceId)
        try {
            return when (action.lowercase()) {
                "start" -> {
                    if (!configureMetadataEndpoint(hostIp, port, alsoStart = false)) false
                    else start()
                }
                "stop" -> stop()
                else -> {
                    logWarn("Unknown action '$action'")
                    false
                }
            }
        } catch (e: Throwable) {
            logWarn("applyActionWithConfig error: ${e.message}")
            return false
        }
    }

    @Throws(IOException::class)
    fun start(): Boolean = withAitriosContext { ctx -> setProcessState(ctx, 2) }
    @Throws(IOException::class)
    fun stop(): Boolean = withAitriosContext { ctx -> setProcessState(ctx, 1) }

    /**
     * Returns null on an HTTP error or when the body is not valid JSON, and an empty object when
     * the body is missing.
     */
    private fun getModuleProperty(c: Ctx): JSONObject? {
        // patchConfig sends its PATCH to this same property URL.
        val url = "$consoleBase/devices/${c.cfg.deviceId}/modules/${c.moduleId}/property"
        val get = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${c.token}")
            .get()
            .build()

        c.client.newCall(get).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read only so that it can be logged.
                logWarn("Get module property failed: HTTP ${resp.code} ${resp.body?.string()}")
                return null
            }
            val text = resp.body?.string() ?: return JSONObject()
            return try {
                JSONObject(text)
            } catch (_: Exception) {
                logWarn("Get module property failed: unparseable body")
                null
            }
        }
    }

    /**
     * A deep merge that leaves base untouched, because it works on a copy made by serialising base
     * and parsing it again. Keys that are objects on both sides are merged recursively, and every
     * other patch value replaces the old one. For example, base {"a":{"x":1,"y":2}} with patch
     * {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
     */
    private fun mergeJson(base: JSONObject, patch: JSONObject): JSONObject {
        val out = JSONObject(base.toString())
        val it = patch.keys()
        while (it.hasNext()) {
            val k = it.next()
            val pv = patch.opt(k)
            val bv = out.opt(k)
            if (pv is JSONObject && bv is JSONObject) {
                out.put(k, mergeJson(bv, pv))
            } else {
                out.put(k, pv)
            }
        }
        return out
    }

    /**
     * For example, with modules [$system, A (state false), B (state true)] this returns B. If no
     * module has state true it returns A, and if only $system is present it returns null.
     */
    private fun getActiveModuleId(client: OkHttpClient, cfg: Config, token: String): String? {
        val url = "$consoleBase/devices/${cfg.deviceId}"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                logWarn("GetDevice failed: HTTP ${r.code} ${r.message}")
                return null
            }
            // A missing body becomes an empty object, so there are no modules and the result is
            // null. A body that is not valid JSON throws, and the exception propagates out of
            // withAitriosContext.
            val root = JSONObject(r.body?.string() ?: "{}")
            val modules: JSONArray = root.optJSONArray("modules") ?: JSONArray()

            // Prefer the first non-system module with state=true
            for (i in 0 until modules.length()) {
                val m = modules.optJSONObject(i) ?: continue
                val mid = m.optString("module_id", "")
                if (mid == "\$system") continue // skip system
                val prop = m.optJSONObject("property")
                val state = prop?.optBoolean("state", false) ?: false
                if (state) return mid
            }
            // Otherwise first non-system module
            for (i in 0 until modules.length()) {
                val m = modules.optJSONObject(i) ?: continue
                val mid = m.optString("module_id", "")
                if (mid == "\$system") continue
                return mid
            }
            return null
        }
    }

    private fun patchConfig(c: Ctx, desiredConfig: JSONObject): Boolean {
        // Reads the current configuration and sends the merged whole, so keys not named in
        // desiredConfig are kept. If the read fails, nothing is sent and false is returned.
        val url = "$consoleBase/devices/${c.cfg.deviceId}/modules/${c.moduleId}/property"

        // 1) Get current full property
        val currentProp = getModuleProperty(c) ?: return false
        // When the module has no configuration yet, the merge starts from an empty object, so the
        // PATCH carries only desiredConfig.
        val currentCfg = currentProp.optJSONObject("configuration") ?: JSONObject()

        // 2) Merge desiredConfig onto current
        val mergedCfg = mergeJson(currentCfg, desiredConfig)

        // 3) Send only the merged { configuration: { ... } }
        val patch = JSONObject().put("configuration", mergedCfg)

        val req = Request.Builder()
            .url(url)
            .patch(RequestBody.create(JSON, patch.toString()))
            .header("Authorization", "Bearer ${c.token}")
            .build()

        // use closes the response. On success the body is ignored.
        c.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val body = r.body?.string()
                logWarn("UpdateModuleConfiguration failed: HTTP ${r.code} $body")
                return false
            }
        }
        return true
    }

    private fun patchMetadataEndpoint(c: Ctx, endpoint: String): Boolean {
        // Puts the endpoint at edge_app.common_settings.port_settings.metadata.endpoint. Because
        // patchConfig merges, the other common_settings keys, such as process_state, are kept.
        val partial = JSONObject().put("edge_app", JSONObject().put("common_settings",
            JSONObject().put("port_settings", JSONObject().put("metadata", JSONObject().put("endpoint", endpoint)))))
        return patchConfig(c, partial)
    }

    /**
     * A false result means either the configuration read failed or the PATCH was rejected.
     */
    private fun setProcessState(c: Ctx, state: Int): Boolean {
        val partial = JSONObject().put("edge_app", JSONObject().put("common_settings",
            JSONObject().put("process_state", state)))
        val ok = patchConfig(c, partial)
        if (!ok) logWarn("Setting process_state=$state failed")
        return ok
    }

    /**
     * Builds HTTP Basic credentials from base64 of "clientId:clientSecret" and posts a
     * client_credentials grant. It throws RuntimeException on an HTTP error and
     * IllegalStateException when access_token is missing or blank. The token URL is fixed, unlike
     * the console base.
     */
    private fun fetchAccessToken(client: OkHttpClient, cfg: Config): String {
        val basic = Base64.getEncoder()
            .encodeToString("${cfg.clientId}:${cfg.clientSecret}".toByteArray(Charsets.UTF_8))

        val headers = mapOf(
            "accept" to "application/json",
            "authorization" to "Basic $basic",
            "cache-control" to "no-cache",
            "content-type" to "application/x-www-form-urlencoded"
        )

        val form = FormBody.Builder()
            .add("grant_type", "client_credentials")
            .add("scope", DEFAULT_SCOPE)
            .build()

        val req = Request.Builder()
            .url(DEFAULT_TOKEN_URL)
            .post(form)
            .headers(headers.toHeaders())
            .build()

        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                throw RuntimeException("Token request failed: HTTP ${r.code} ${r.body?.string()}")
            }
            val jo = JSONObject(r.body?.string() ?: "{}")
            val tok = jo.optString("access_token", "")
            if (tok.isBlank()) throw IllegalStateException("No access_token in token response")
            return tok
        }
    }

    /**
     * Steps run in this order: credentials, client, token, module. If no module is found, the
     * block is skipped and false is returned. Exceptions from the token or device requests
     * propagate to the caller.
     */
    private fun withAitriosContext(block: (Ctx) -> Boolean): Boolean {
        val cfg = this.cfg ?: throw IllegalStateException("Call setCredentials() first")
        val client = httpClient()
        val token = fetchAccessToken(client, cfg)
        val moduleId = getActiveModuleId(client, cfg, token)
        if (moduleId == null) {
            logWarn("No active module found for device ${cfg.deviceId}")
            return false
        }
        return block(Ctx(client, cfg, token, moduleId))
    }

    /**
     * Each context gets a new client. callTimeout limits the whole call, from connecting to
     * reading the body, to 30 seconds.
     */
    private fun httpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(30L))
            .build()

    private fun logInfo(msg: String) = AppContext.logger().info(LOG_TAG, msg)
    private fun logWarn(msg: String) = AppContext.logger().warn(LOG_TAG, msg)
}
