/*
 * Lets WebView page script log AppsFlyer events through recordEvent. Calls with a blank name are
 * dropped. For all other calls the parsed value map goes to the SDK with the stored context.
 */
package com.zenmelio.pribet

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import org.json.JSONObject

/**
 * JavaScript → Native bridge exposing AppsFlyer event logging to the WebView content.
 *
 * Values are passed as a JSON object string; null values are dropped.
 */
class AppsFlyerJsBridge(private val context: Context) {

    private val logTag = "AppsFlyer"

    @JavascriptInterface
    fun recordEvent(name: String?, json: String?) {
        if (name.isNullOrBlank()) {
            return
        }

        val parsedValues = parseValues(json)
        Log.d(logTag, "js event: $name values=$parsedValues")
        AppsFlyerLib.getInstance().logEvent(context, name, parsedValues)
    }

    private fun parseValues(raw: String?): Map<String, Any> {
        if (raw.isNullOrBlank()) {
            return emptyMap()
        }

        // Malformed JSON, or JSON that is not an object, gives an empty map instead of an error.
        // The event is then still logged, without values.
        return try {
            val json = JSONObject(raw)
            val values = linkedMapOf<String, Any>()
            json.keys().forEach { key ->
                val value = json.opt(key)
                if (value == null || value == JSONObject.NULL) {
                    return@forEach
                }
                // Nested objects and arrays are stored as JSONObject or JSONArray instances and
                // are not converted to maps.
                values[key] = value
            }
            values
        } catch (throwable: Throwable) {
            emptyMap()
        }
    }
}
