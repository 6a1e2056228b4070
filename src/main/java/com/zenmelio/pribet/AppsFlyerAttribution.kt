/*
 * Turns an AppsFlyer conversion or attribution map into a typed record, with any absent or blank
 * entry becoming null. A null map yields a record with every field null and isFirstLaunch false.
 */
package com.zenmelio.pribet

data class AppsFlyerAttribution(
    val isFirstLaunch: Boolean,
    val mediaSource: String?,
    val afPrt: String?,
    val afStatus: String?,
    val afSubs: List<String?>
) {
    companion object {
        fun fromConversionData(data: Map<String, Any>?): AppsFlyerAttribution {
            // Booleans pass through and numbers count as true when nonzero, so 2 gives true.
            // Strings must equal "true" in any case. Anything else, including null, is false.
            fun parseBoolean(value: Any?): Boolean = when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.lowercase() == "true"
                else -> false
            }
            val isFirst = parseBoolean(data?.get("is_first_launch"))
            val mediaSource = data?.get("media_source")?.toString()?.takeIf { it.isNotBlank() }
            val afPrt = data?.get("af_prt")?.toString()?.takeIf { it.isNotBlank() }
            val afStatus = data?.get("af_status")?.toString()?.takeIf { it.isNotBlank() }
            // This always has five entries in order, so list index 0 holds af_sub1.
            val subs = (1..5).map { idx ->
                data?.get("af_sub$idx")?.toString()?.takeIf { it.isNotBlank() }
            }
            return AppsFlyerAttribution(
                isFirstLaunch = isFirst,
                mediaSource = mediaSource,
                afPrt = afPrt,
                afStatus = afStatus,
                afSubs = subs
            )
        }
    }
}
