/*
 * Holds a feed's topics and items and builds one from JSON text. parse reads each topic and item,
 * then checks the counts, id uniqueness and topic references with require, so a bad document
 * throws instead of returning a partial feed. selected passes all items, the declared topic ids in
 * order and the chosen set to mixItems.
 */
package app.elvotor.pixelnews

import org.json.JSONObject

data class Topic(val id: String, val name: String)

data class NewsFeed(val topics: List<Topic>, val items: List<NewsItem>) {
    fun selected(selected: Set<String>): List<NewsItem> =
        mixItems(items, topics.map { it.id }, selected)

    companion object {
        fun parse(text: String): NewsFeed {
            val json = JSONObject(text)
            // Only schemaVersion 1 is accepted; a missing key makes getInt throw.
            require(json.getInt("schemaVersion") == 1)
            val topicArray = json.getJSONArray("topics")
            val topics = (0 until topicArray.length()).map { index ->
                val value = topicArray.getJSONObject(index)
                Topic(value.getString("id"), value.getString("name"))
            }
            // Topics must number from 1 to 20 with distinct ids, and items at most 200 with
            // distinct ids.
            require(topics.size in 1..20)
            require(topics.map(Topic::id).distinct().size == topics.size)
            val itemArray = json.getJSONArray("items")
            require(itemArray.length() <= 200)
            val items = (0 until itemArray.length()).map { index ->
                NewsItem.parse(itemArray.getJSONObject(index))
            }
            require(items.map(NewsItem::id).distinct().size == items.size)
            // Every topic an item refers to must be one of the declared topics
            require(items.all { item ->
                item.topicIds.isEmpty() || item.topicIds.all { topicId -> topics.any { it.id == topicId } }
            })
            return NewsFeed(topics, items)
        }
    }
}
