/*
 * Checks, without UI, the pure rules the launch URL rests on: parsing attribution data, deriving
 * the target and query variables, choosing a config key, and turning fetched JSON into config. The
 * config check points remoteConfigUrl at its own MockWebServer and calls the suspend fetch inside
 * runBlocking.
 */
package com.zenmelio.pribet

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the launch URL rests on: attribution, derivation, mapping and the config. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun attribution(vararg data: Pair<String, Any>) = AppsFlyerAttribution.fromConversionData(mapOf(*data))

    @Test
    fun attributionParsesFirstLaunchAndDropsBlanks() {
        // Null data gives a launch that is not the first, three null fields and five null af_sub
        // slots.
        assertEquals(AppsFlyerAttribution(false, null, null, null, List(5) { null }), AppsFlyerAttribution.fromConversionData(null))
        // true, a non-zero number and "TRUE" count as a first launch, while false, 0 and "yes" do
        // not.
        for (first in listOf(true, 2, "TRUE")) assertEquals(true, attribution("is_first_launch" to first).isFirstLaunch)
        for (notFirst in listOf(false, 0, "yes")) assertEquals(false, attribution("is_first_launch" to notFirst).isFirstLaunch)
        // A blank media_source becomes null, the number 7 becomes "7", and an empty af_sub5 is
        // dropped.
        val parsed = attribution("media_source" to " ", "af_status" to 7, "af_sub2" to "b", "af_sub5" to "")
        assertNull(parsed.mediaSource)
        assertEquals("7", parsed.afStatus)
        assertEquals(listOf(null, "b", null, null, null), parsed.afSubs)
    }

    @Test
    fun derivationPicksTheTargetAndTheFirstSourceOfVar6() {
        val subs = listOf("a", null, "b c", null, null)
        val first = AppsFlyerDerivation.deriveLaunchTargetAndVars(AppsFlyerAttribution(true, "fb", "x", "Organic", subs))
        // A first launch targets reg. The non-null subs become var1 and var3, with "b c" encoded
        // as "b+c", and var6 uses afPrt because it is checked first.
        assertEquals(DeriveResult("reg", "&var1=a&var3=b+c&var6=AF-x", "x", null), first)
        // A blank afPrt falls through to the media source, giving AF-SRC-fb; a launch that is not
        // the first targets home.
        val media = AppsFlyerDerivation.deriveLaunchTargetAndVars(AppsFlyerAttribution(false, "fb", " ", "Organic", List(5) { null }))
        assertEquals(DeriveResult("home", "&var6=AF-SRC-fb", null, "fb"), media)
        // With neither afPrt nor a media source, var6 comes from afStatus.
        val status = AppsFlyerDerivation.deriveLaunchTargetAndVars(AppsFlyerAttribution(false, null, null, "Organic", List(5) { null }))
        assertEquals(DeriveResult("home", "&var6=AF-Organic", null, "Organic"), status)
    }

    @Test
    fun mappingFollowsItsPriorityAndSkipsAnOrganicTestTarget() {
        val map = SourceMap(
            afPrt = mapOf("p" to mapOf("reg" to "P"), "test" to mapOf("reg" to "O")),
            source = mapOf("fb" to mapOf("reg" to "F"), "Organic" to mapOf("reg" to "O", "home" to "H"))
        )
        fun choose(affiliate: String?, source: String?, target: String = "reg") =
            SourceMapping.chooseTarget(map, affiliate, source, target, "D")
        // A known affiliate wins over the source.
        assertEquals("P", choose("p", "fb"))
        // An unknown affiliate falls back to the source's key.
        assertEquals("F", choose("q", "fb"))
        // An unknown source is expected to give "O".
        assertEquals("O", choose("q", "tiktok"))
        // With neither value, reg is expected to give the default "D", even though Organic's reg
        // is "O".
        assertEquals("D", choose(null, null))
        // Home is expected to give Organic's "H".
        assertEquals("H", choose(null, null, "home"))
        // A null map always gives the default.
        assertEquals("D", SourceMapping.chooseTarget(null, "p", null, "reg", "D"))
    }

    @Test
    fun remoteConfigKeepsTwoLevelsAndAWholeUpdateEntryOnly() = runBlocking {
        val server = MockWebServer()
        System.setProperty("remoteConfigUrl", server.url("/config.json").toString())
        server.enqueue(MockResponse().setBody(
            """{"af_prt":{"p":{"reg":"R","home":" "},"e":{"reg":""},"n":5},"source":{"Organic":{"home":"H"}},""" +
                """"update":{"latestVersionCode":3,"downloadUrl":"https://dl.example/a.apk"}}"""
        ))
        val config = RemoteConfigService.fetchRemoteConfig()
        // Under af_prt, the blank home of "p" is dropped, "e" with only an empty value disappears,
        // and the non-object "n" is skipped.
        assertEquals(SourceMap(mapOf("p" to mapOf("reg" to "R")), mapOf("Organic" to mapOf("home" to "H"))), config?.sourceMap)
        assertEquals(UpdateConfig(3, "https://dl.example/a.apk"), config?.updateConfig)
        // An update entry with latestVersionCode 0 or with no downloadUrl gives no update config,
        // and empty maps.
        for (update in listOf("""{"latestVersionCode":0,"downloadUrl":"u"}""", """{"latestVersionCode":3}""")) {
            server.enqueue(MockResponse().setBody("""{"update":$update}"""))
            assertEquals(RemoteConfig(SourceMap(emptyMap(), emptyMap()), null), RemoteConfigService.fetchRemoteConfig())
        }
        // A 404, a blank body and a top-level JSON array each give no config at all.
        for (answer in listOf(MockResponse().setResponseCode(404), MockResponse().setBody(" "), MockResponse().setBody("[1]"))) {
            server.enqueue(answer)
            assertNull(RemoteConfigService.fetchRemoteConfig())
        }
        server.shutdown()
    }
}
