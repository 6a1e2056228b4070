/*
 * Fetches a geo code and a JSON remote config over HTTP on the IO dispatcher, sharing one client.
 * Each fetch returns null on a non-success status or a blank body, and the config fetch also
 * returns null when the JSON cannot be parsed. Exceptions thrown by execute are not caught here
 * and reach the caller. The config's "af_prt" and "source" objects become the two-level maps of a
 * SourceMap, and its "update" object becomes an optional UpdateConfig.
 */
package com.zenmelio.pribet

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object RemoteConfigService {
    private const val LOG_TAG = "RemoteConfig"
    // The system properties remoteConfigUrl and geoUrl point the fetches at another server (a run's, a test's).
    private val remoteConfigUrl: String
        get() = System.getProperty("remoteConfigUrl") ?: "https://config.example/appsflyer/config.json"
    /**
     * Like remoteConfigUrl, this is re-read on every access, so a property set later is used by
     * the next fetch; without the property it falls back to AppConfig.GEO_URL.
     */
    private val geoUrl: String
        get() = System.getProperty("geoUrl") ?: AppConfig.GEO_URL

    /**
     * Both fetches share this client: connecting may take 10 s and each read 15 s, while the whole
     * call is capped at 20 s.
     */
    private val client = OkHttpClient
        .Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun fetchGeoCode(): String? = withContext(Dispatchers.IO) {
        val request = Request
            .Builder()
            .url(geoUrl)
            .get()
            .build()

        // use closes the response on every exit, including the early null returns inside the
        // block.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return@withContext null
            }
            val body = response.body?.string()?.takeIf { it.isNotBlank() } ?: return@withContext null
            // A body that is not a JSON object makes runCatching yield null instead of throwing.
            runCatching { JSONObject(body).optString("code", null) }.getOrNull()
        }
    }

    suspend fun fetchRemoteConfig(): RemoteConfig? = withContext(Dispatchers.IO) {
        Log.d(LOG_TAG, "fetching remote config url=$remoteConfigUrl")
        val request = Request
            .Builder()
            .url(remoteConfigUrl)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.d(LOG_TAG, "remote config request failed code=${response.code}")
                return@withContext null
            }

            // The body is read only once, and a blank body counts the same as a missing one.
            val body = response.body?.string()?.takeIf { it.isNotBlank() } ?: run {
                Log.d(LOG_TAG, "remote config response body empty")
                return@withContext null
            }
            // also only logs here; the parsed value, or null, is returned unchanged.
            parseRemoteConfig(body).also { config ->
                Log.d(
                    LOG_TAG,
                    "remote config parsed=${config != null} bodySize=${body.length}"
                )
                if (config != null) {
                    Log.d(
                        LOG_TAG,
                        "remote config summary af_prt=${config.sourceMap.afPrt.keys} " +
                            "source=${config.sourceMap.source.keys} update=${config.updateConfig != null}"
                    )
                }
            }
        }
    }

    /**
     * Absent sections are not errors: "{}" yields two empty maps and a null updateConfig. Only an
     * invalid top-level JSON object ends in the catch and returns null.
     */
    private fun parseRemoteConfig(rawJson: String): RemoteConfig? {
        return try {
            val json = JSONObject(rawJson)
            RemoteConfig(
                sourceMap = SourceMap(
                    afPrt = parseNestedMap(json.optJSONObject("af_prt")),
                    source = parseNestedMap(json.optJSONObject("source"))
                ),
                updateConfig = parseUpdateConfig(json.optJSONObject("update"))
            )
        } catch (_: Throwable) {
            null
        }.also { config ->
            if (config == null) {
                Log.d(LOG_TAG, "remote config parse failed")
            }
        }
    }

    /**
     * Both fields are required. A missing code defaults to -1, so
     * {"latestVersionCode":0,"downloadUrl":"x"} and {"downloadUrl":"x"} both return null.
     */
    private fun parseUpdateConfig(container: JSONObject?): UpdateConfig? {
        container ?: return null
        val latestVersionCode = container.optLong("latestVersionCode", -1L)
        val downloadUrl = container.optString("downloadUrl", "").ifBlank { null } ?: return null
        if (latestVersionCode <= 0L) {
            return null
        }
        return UpdateConfig(latestVersionCode, downloadUrl)
    }

    /**
     * Outer entries whose value is not an object are skipped, and blank inner values are dropped.
     * Outer keys left with nothing are omitted, so {"a":{"x":"","y":"t"},"b":5} becomes {a={y=t}}.
     */
    private fun parseNestedMap(root: JSONObject?): Map<String, Map<String, String>> {
        root ?: return emptyMap()

        val result = mutableMapOf<String, Map<String, String>>()
        root.keys().forEach { outerKey ->
            val innerJson = root.optJSONObject(outerKey) ?: return@forEach
            val innerMap = mutableMapOf<String, String>()
            innerJson.keys().forEach { innerKey ->
                val value = innerJson.optString(innerKey, "").ifBlank { null } ?: return@forEach
                innerMap[innerKey] = value
            }
            if (innerMap.isNotEmpty()) {
                result[outerKey] = innerMap
            }
        }
        return result
    }
}
