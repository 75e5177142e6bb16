/*
 * Checks that Json.defaultJson decodes polymorphic domain models by a discriminator field and
 * turns unknown discriminators into a fallback object. Start-page parts are chosen by component,
 * while banner targets and statistics modules are chosen by type. Unknown values become the
 * StartPagePartEmpty, BannerTargetEmpty and UnknownStatisticsModule singletons, which is why
 * assertSame is used for them. StartPagePart.fromName builds a part from a name and a plain
 * parameter map.
 */
package se.synenia.prenly.domain.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import se.synenia.prenly.domain.model.startpage.StartPagePart
import se.synenia.prenly.domain.model.startpage.StartPagePartBanner
import se.synenia.prenly.domain.model.startpage.StartPagePartCarousel
import se.synenia.prenly.domain.model.startpage.StartPagePartEmpty
import se.synenia.prenly.domain.model.startpage.banner.BannerTarget
import se.synenia.prenly.domain.model.startpage.banner.BannerTargetEmpty
import se.synenia.prenly.domain.model.startpage.banner.BannerTargetIssue
import se.synenia.prenly.domain.model.startpage.banner.BannerTargetLink
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.storage.model.appconfig.PrenlyticsStatisticsModule
import se.synenia.storage.model.appconfig.StatisticsModule
import se.synenia.storage.model.appconfig.UnknownStatisticsModule

class DomainJsonTest {
    private val json = Json.defaultJson

    /**
     * Decodes a JSON array into start-page parts using the shared configuration.
     */
    private fun parts(text: String) = json.decodeFromString<List<StartPagePart>>(text)

    @Test
    fun startPagePartsDecodeByComponentAndUnknownOnesFallBackToEmpty() {
        // params.titles becomes titleIds and params.limit becomes issueLimit; the unknown
        // component decodes without error even though it has params of its own.
        val decoded = parts(
            """[{"component":"carousel","id":3,"params":{"titles":[1,2],"limit":4}},
                {"component":"future-widget","id":9,"params":{"x":1}}]"""
        )
        val carousel = decoded[0] as StartPagePartCarousel
        assertEquals(3, carousel.id)
        assertEquals(listOf(1, 2), carousel.titleIds)
        assertEquals(4, carousel.issueLimit)
        assertSame(StartPagePartEmpty, decoded[1])
    }

    @Test
    fun partBuiltFromNameTakesItsParamsFromTheMap() {
        // Parameters arrive as plain Kotlin values: the Long limit 2 becomes issueLimit 2. An
        // unknown name gives null rather than an empty part.
        val part = StartPagePart.fromName("carousel", mapOf("titles" to listOf(7), "limit" to 2L))
        assertEquals(listOf(7), part!!.titleIds)
        assertEquals(2, part.issueLimit)
        assertEquals(null, StartPagePart.fromName("no-such-part", null))
    }

    @Test
    fun bannerTargetsDecodeByTypeAndUnknownOnesFallBackToEmpty() {
        val banner = parts(
            """[{"component":"banner","id":1,"params":{"images":[],"image_alt_text":null,
                "target":{"type":"issue","data":{"title":5,"issue":"abc"}}}}]"""
        ).single() as StartPagePartBanner
        // The target's data fields title 5 and issue abc become IssueIdentifier(5, "abc"), and
        // targetName repeats the type issue.
        val issue = banner.params!!.target as BannerTargetIssue
        assertEquals(IssueIdentifier(5, "abc"), issue.issueIdentifier)
        assertEquals("issue", issue.targetName)

        val link = json.decodeFromString<BannerTarget>("""{"type":"link","data":{"url":"https://x.test"}}""")
        assertEquals("https://x.test", (link as BannerTargetLink).data!!.url)
        // An unknown type decodes to the empty target, whose targetName is empty.
        val unknown = json.decodeFromString<BannerTarget>("""{"type":"hologram","data":{"k":1}}""")
        assertSame(BannerTargetEmpty, unknown)
        assertTrue(unknown.targetName == "empty")
    }

    @Test
    fun statisticsModulesDecodeByTypeAndUnknownOnesFallBackToUnknown() {
        // The prenlytics entry decodes its snake_case config fields; the second entry's type has
        // no mapping and becomes the unknown module.
        val modules = json.decodeFromString<List<StatisticsModule>>(
            """[{"type":"prenlytics","config":{"url":"https://c.test/e","api_key":"k","max_batch_size":5,"visit_id_timeout_secs":60}},
                {"type":"pulse","config":{"provider_id":"x"}}]"""
        )
        assertEquals("https://c.test/e", (modules[0] as PrenlyticsStatisticsModule).config!!.url)
        assertSame(UnknownStatisticsModule, modules[1])
    }
}
