/*
 * Picks the target for launchTarget by priority: the affiliate's af_prt entry, then the source's
 * entry, then source["Organic"], then defaultTarget. A missing or blank value at any step falls
 * through to the next step. A null map returns defaultTarget at once, and each decision is logged.
 */
package com.zenmelio.pribet

import android.util.Log

object SourceMapping {
    private const val LOG_TAG = "AppsFlyer"

    fun chooseTarget(
        sourceMap: SourceMap?,
        affiliate: String?,
        source: String?,
        launchTarget: String,
        defaultTarget: String
    ): String {
        sourceMap ?: run {
            Log.d(LOG_TAG, "mapping: sourceMap=null using defaultTarget=$defaultTarget")
            return defaultTarget
        }
        Log.d(
            LOG_TAG,
            "mapping inputs affiliate=$affiliate source=$source launchTarget=$launchTarget " +
                "af_prtKeys=${sourceMap.afPrt.keys} sourceKeys=${sourceMap.source.keys}"
        )
        // Both lookups are keyed by the attribution value first and by launchTarget second.
        if (!affiliate.isNullOrBlank()) {
            val afPrtTarget = sourceMap.afPrt[affiliate]?.get(launchTarget)
            if (!afPrtTarget.isNullOrBlank()) {
                Log.d(LOG_TAG, "mapping picked af_prt[$affiliate][$launchTarget]=$afPrtTarget")
                return afPrtTarget
            }
        }

        if (!source.isNullOrBlank()) {
            val sourceTarget = sourceMap.source[source]?.get(launchTarget)
            if (!sourceTarget.isNullOrBlank()) {
                Log.d(LOG_TAG, "mapping picked source[$source][$launchTarget]=$sourceTarget")
                return sourceTarget
            }
        }

        // Organic is also used when an affiliate or source is present but has no mapping for
        // launchTarget.
        val organicTarget = sourceMap.source["Organic"]?.get(launchTarget)
        if (!organicTarget.isNullOrBlank()) {
            // Example: with no affiliate or source and Organic[x] = test[x] = "A", this returns
            // defaultTarget. If the affiliate is "p" but unmapped, the same values return "A".
            val testAffiliateTarget = sourceMap.afPrt["test"]?.get(launchTarget)
            // Without attribution, an organic target equal to the test affiliate's target is ignored
            if (affiliate.isNullOrBlank() && source.isNullOrBlank() && !testAffiliateTarget.isNullOrBlank() && organicTarget == testAffiliateTarget) {
                Log.d(
                    LOG_TAG,
                    "mapping skipped source[Organic][$launchTarget] because it matches af_prt[test]"
                )
            } else {
                Log.d(LOG_TAG, "mapping picked source[Organic][$launchTarget]=$organicTarget")
                return organicTarget
            }
        }

        Log.d(LOG_TAG, "mapping fallback to defaultTarget=$defaultTarget")
        return defaultTarget
    }
}
