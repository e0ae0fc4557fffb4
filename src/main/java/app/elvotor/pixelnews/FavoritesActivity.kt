/*
 * Lists the saved stories from NewsStore with headline, summary, source and date, plus buttons to
 * open each story or remove it; removing toggles the story in the store and redraws the list by
 * calling showSaved again.
 */
package app.elvotor.pixelnews

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

class FavoritesActivity : SimpleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showSaved()
    }

    private fun showSaved() {
        page("Favorites")
        val store = NewsStore(this)
        val saved = store.favorites()
        if (saved.isEmpty()) column.addView(label("No favorites yet. Tap the heart on a story to save it here."))
        saved.forEach { item ->
            column.addView(label(item.headline, 23f).apply { setOnClickListener { openArticle(item) } })
            column.addView(label(item.summary))
            // take(10) keeps at most the first ten characters of publishedAt; a shorter value is
            // shown whole.
            column.addView(label("${item.source} · ${item.publishedAt.take(10)}", 13f))
            val actions = LinearLayout(this)
            actions.addView(Button(this).apply { text = "Read source"; setOnClickListener { openArticle(item) } })
            actions.addView(Button(this).apply { text = "Remove"; setOnClickListener { store.toggle(item); showSaved() } })
            column.addView(actions)
        }
    }
}
