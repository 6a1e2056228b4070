/*
 * Starts the AppsFlyer SDK with the dev key from AppConfig and keeps the latest parsed attribution
 * for other code to read. init registers the conversion listener before calling start. Results
 * arrive later through callbacks, so latestAttribution stays null until one of them runs.
 * Conversion success and non-empty app-open data overwrite it. Conversion failure replaces it with
 * an all-null record. Attribution failure fills it only when nothing has been set yet.
 */
package com.zenmelio.pribet

import android.app.Application
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib

object AppsFlyerManager {

    private const val LOG_TAG = "AppsFlyer"

    @Volatile
    var latestAttribution: AppsFlyerAttribution? = null
        private set

    fun init(application: Application) {
        val devKey = AppConfig.appsFlyerDevKey
        // SDK debug logging follows the same switch that guards logging of conversion data.
        AppsFlyerLib.getInstance().setDebugLog(AppConfig.LOG_SENSITIVE_APPSFLYER)

        val initializationStart = System.currentTimeMillis()

        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(LOG_TAG, "conversion data success: $conversionData")
                latestAttribution = AppsFlyerAttribution.fromConversionData(conversionData)
                if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(LOG_TAG, "parsed attribution: $latestAttribution")
            }

            override fun onConversionDataFail(errorMessage: String?) {
                Log.d(LOG_TAG, "conversion data failed: ${errorMessage ?: "unknown"}")
                // Unlike onAttributionFailure, this discards any earlier attribution.
                latestAttribution = AppsFlyerAttribution.fromConversionData(null)
                Log.d(LOG_TAG, "parsed attribution (fallback): $latestAttribution")
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(LOG_TAG, "app open attribution: $attributionData")
                if (attributionData != null && attributionData.isNotEmpty()) {
                    latestAttribution = AppsFlyerAttribution.fromConversionData(attributionData)
                    if (AppConfig.LOG_SENSITIVE_APPSFLYER) Log.d(LOG_TAG, "parsed attribution (app open): $latestAttribution")
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Log.d(LOG_TAG, "attribution failure: ${errorMessage ?: "unknown"}")
                if (latestAttribution == null) {
                    latestAttribution = AppsFlyerAttribution.fromConversionData(null)
                    Log.d(LOG_TAG, "parsed attribution (fallback): $latestAttribution")
                }
            }
        }

        AppsFlyerLib.getInstance().init(devKey, conversionListener, application)
        AppsFlyerLib.getInstance().start(application)

        // The measured time covers only the init and start calls, not the arrival of conversion
        // data.
        val elapsed = System.currentTimeMillis() - initializationStart
        Log.d(LOG_TAG, "sdk init complete in ${elapsed}ms")
    }
}
