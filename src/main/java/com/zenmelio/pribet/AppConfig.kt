package com.zenmelio.pribet

// Remote sources and gating flags
object AppConfig {
    const val BASE_URL = "https://redirect.example/promoRedirect?key="
    const val GEO_URL = "https://geo.example/geo.php"
    const val SOURCES_URL = "https://config.example/appsflyer/app.json"

    // Feature gates
    const val IS_GEO_GATING_ENABLED = false
    const val IS_AGE_GATE_ENABLED = false

    // Default target fallback
    const val DEFAULT_TARGET = "ej0xNDc5MzU2OSZsPTAmcD01MjYzNQ%3D%3D"

    const val UPDATE_URL = "https://config.example/appsflyer/app.json"

    // AppsFlyer dev key, read reflectively from BuildConfig; empty if absent
    val appsFlyerDevKey: String
        get() = runCatching {
            // Reflection avoids a compile-time dependency on BuildConfig. A missing class or
            // field, or a non-String value, yields an empty key.
            Class.forName("com.zenmelio.pribet.BuildConfig")
                .getField("APPSFLYER_DEV_KEY")
                .get(null) as? String
        }.getOrNull().orEmpty()

    // Whether sensitive AppsFlyer-derived values may be logged; keep false in release
    const val LOG_SENSITIVE_APPSFLYER = false
}
