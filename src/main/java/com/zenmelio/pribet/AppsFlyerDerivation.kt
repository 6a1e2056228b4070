/*
 * Derives a launch target and a query suffix from an attribution. A first launch gives "reg" and
 * any other launch gives "home". Values are URL-encoded into &varN=value pairs.
 */
package com.zenmelio.pribet

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AppsFlyerDerivation {
    fun deriveLaunchTargetAndVars(af: AppsFlyerAttribution): DeriveResult {
        val launchTarget = if (af.isFirstLaunch) "reg" else "home"

        val vars = mutableListOf<String>()
        // non-blank subs are forwarded as var1..var5
        af.afSubs.forEachIndexed { idx, sub ->
            if (!sub.isNullOrBlank()) vars.add("&var${idx + 1}=${enc(sub)}")
        }

        var affiliate: String? = null
        var source: String? = null

        // Only the first non-blank value among afPrt, mediaSource and afStatus sets var6. For
        // example, afPrt "x" gives &var6=AF-x and leaves source null. If all three are blank,
        // there is no var6 and both affiliate and source are null.
        when {
            !af.afPrt.isNullOrBlank() -> {
                affiliate = af.afPrt
                vars.add("&var6=${enc("AF-$affiliate")}")
            }
            !af.mediaSource.isNullOrBlank() -> {
                source = af.mediaSource
                vars.add("&var6=${enc("AF-SRC-$source")}")
            }
            !af.afStatus.isNullOrBlank() -> {
                source = af.afStatus
                vars.add("&var6=${enc("AF-$source")}")
            }
        }

        return DeriveResult(launchTarget, vars.joinToString(""), affiliate, source)
    }

    private fun enc(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
}
