/*
 * Plain JVM tests, with no Robolectric runner, of the feed rules: the schema checks in
 * NewsFeed.parse and NewsItem.parse, audienceUrl's link normalizing, and the order mixItems gives.
 * item and feed build JSON that passes by default, so each failing case changes just one field.
 */
package app.elvotor.pixelnews

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private fun item(id: String = "a", topics: List<String> = listOf("t"), url: String = "https://reader.example/a", headline: String = "Headline") = JSONObject()
        .put("id", id).put("topicIds", JSONArray(topics)).put("headline", headline).put("summary", "Summary").put("url", url).put("source", "Desk").put("publishedAt", "2026-08-01")
    private fun feed(version: Int = 1, topics: List<String> = listOf("t"), items: List<JSONObject> = listOf(item())) = JSONObject().put("schemaVersion", version)
        .put("topics", JSONArray(topics.map { JSONObject().put("id", it).put("name", it.uppercase()) })).put("items", JSONArray(items)).toString()
    /**
     * Every broken rule must surface as IllegalArgumentException and not as another exception
     * type.
     */
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }
    /**
     * news builds items directly, without parse, and reuses the id as headline and summary.
     */
    private fun news(id: String, vararg topics: String) = NewsItem(id, topics.toList(), id, id, "https://reader.example/$id", "Desk", "2026-08-01")

    @Test fun feedParseKeepsTheSchemaRules() {
        // Topics and items keep their input order, and an item may list its topics in any order.
        val parsed = NewsFeed.parse(feed(topics = listOf("t", "u"), items = listOf(item(), item("b", listOf("u", "t")))))
        assertEquals(listOf(Topic("t", "T"), Topic("u", "U")), parsed.topics)
        assertEquals(listOf("a", "b"), parsed.items.map { it.id })
        // Each case breaks one rule: a schemaVersion other than 1, no topics, 21 topics, a
        // repeated topic id, 201 items, a repeated item id, and an item naming a topic the feed
        // does not declare.
        fails { NewsFeed.parse(feed(version = 2)) }
        fails { NewsFeed.parse(feed(topics = emptyList(), items = emptyList())) }
        fails { NewsFeed.parse(feed(topics = List(21) { "t$it" }, items = emptyList())) }
        fails { NewsFeed.parse(feed(topics = listOf("t", "t"))) }
        fails { NewsFeed.parse(feed(items = List(201) { item("i$it") })) }
        fails { NewsFeed.parse(feed(items = listOf(item(), item()))) }
        fails { NewsFeed.parse(feed(items = listOf(item(topics = listOf("t", "x"))))) }
    }

    @Test fun itemParseAndAudienceUrlAcceptPlainHttpsAndNormalizeReddit() {
        assertEquals("https://www.reddit.com/r/AynThor/comments/x1/?sort=top", NewsItem.parse(item(url = "https://m.reddit.com/r/aynthor/comments/x1?sort=top")).url)
        assertEquals("https://www.reddit.com/r/EmulationOnAndroid/", audienceUrl("https://reddit.com/r/EMULATIONONANDROID/"))
        // Links on other hosts pass unchanged, query and fragment included.
        assertEquals("https://reader.example/a/?q=1#top", audienceUrl("https://reader.example/a/?q=1#top"))
        // Plain http, a user part and an explicit port are each rejected.
        listOf("http://reader.example/a", "https://me@reader.example/a", "https://reader.example:8443/a").forEach { url -> fails { NewsItem.parse(item(url = url)) } }
        // A headline may be 1 to 160 characters long.
        assertEquals(160, NewsItem.parse(item(headline = "h".repeat(160))).headline.length)
        fails { NewsItem.parse(item(headline = "h".repeat(161))) }
        fails { NewsItem.parse(item(headline = "")) }
    }

    @Test fun mixItemsTakesTheChosenTopicsRoundRobinAndShowsEachItemOnce() {
        val items = listOf(news("a1", "a"), news("a2", "a", "b"), news("a3", "a"), news("b1", "b"), news("c1", "c"))
        // Topics a, b and c take turns. a gives a1, b gives a2 as its first unshown item, and c
        // gives c1. In the next round a skips the shown a2 and gives a3, b gives b1, and c has
        // nothing left.
        assertEquals(listOf("a1", "a2", "c1", "a3", "b1"), mixItems(items, listOf("a", "b", "c"), emptySet()).map { it.id })
        // With only b and c chosen, items that are only in a drop out: b gives a2, c gives c1,
        // then b gives b1.
        assertEquals(listOf("a2", "c1", "b1"), mixItems(items, listOf("a", "b", "c"), setOf("b", "c")).map { it.id })
        val loose = listOf(news("a1", "a"), news("a2", "a"), news("n1"))
        // An item with no topics joins the rotation after the topics when none is chosen, and is
        // left out once a topic is chosen.
        assertEquals(listOf("a1", "n1", "a2"), mixItems(loose, listOf("a"), emptySet()).map { it.id })
        assertEquals(listOf("a1", "a2"), mixItems(loose, listOf("a"), setOf("a")).map { it.id })
    }
}
