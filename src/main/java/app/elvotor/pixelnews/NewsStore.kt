/*
 * Persists the chosen topic ids and a favorites list, stored as a JSON array, in private
 * SharedPreferences.
 */
package app.elvotor.pixelnews

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

class NewsStore(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("pixelnews", Context.MODE_PRIVATE)
    var selected: Set<String> get() = preferences.getStringSet("topics", emptySet())!!.toSet()
        set(value) { preferences.edit().putStringSet("topics", value).apply() }
    /**
     * Any parse error yields an empty list.
     */
    fun favorites(): List<NewsItem> = try { val array = JSONArray(preferences.getString("favorites", "[]")); (0 until array.length()).map { NewsItem.parse(array.getJSONObject(it)) } } catch (_: Exception) { emptyList() }
    fun toggle(item: NewsItem): Boolean {
        // Matches by id; a new favorite goes first and a known one is removed. Returns true when
        // added.
        val list = favorites().toMutableList(); val index = list.indexOfFirst { it.id == item.id }; val added = index < 0
        if (added) list.add(0, item) else list.removeAt(index)
        preferences.edit().putString("favorites", JSONArray(list.map { it.json() }).toString()).apply(); return added
    }
}
