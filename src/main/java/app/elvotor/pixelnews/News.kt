package app.elvotor.pixelnews

import org.json.JSONArray
import org.json.JSONException
import java.net.URI

// Accepts only plain https URLs; Reddit links are normalized to www.reddit.com with canonical subreddit casing.
fun audienceUrl(input:String):String{val uri=URI(input);require(uri.scheme=="https"&&uri.host!=null&&uri.userInfo==null&&uri.port==-1)
    val host=uri.host
    // Other hosts keep the input string unchanged, fragment included.
    if(host !in setOf("redlib.catsarch.com","reddit.com","old.reddit.com","m.reddit.com","www.reddit.com"))return input
    val path=uri.rawPath.replace(Regex("^/r/aynthor(?=/|$)",RegexOption.IGNORE_CASE),"/r/AynThor").replace(Regex("^/r/emulationonandroid(?=/|$)",RegexOption.IGNORE_CASE),"/r/EmulationOnAndroid").trimEnd('/')
    val query=uri.rawQuery?.let{"?$it"}.orEmpty()
    return "https://www.reddit.com$path/$query"
}

@Throws(JSONException::class)
fun strings(array:JSONArray)=List(array.length(),array::getString)

// Round-robin over the active topics, taking one not-yet-shown item from each per pass.
fun mixItems(items:List<NewsItem>,topics:List<String>,selected:Set<String>):List<NewsItem>{
    // An empty selection means every topic, and items without a topic take a queue of their own.
    val topicsToMix=topics.filter{selected.isEmpty()||it in selected}
    val queues=topicsToMix.map{ topic->ArrayDeque(items.filter{topic in it.topicIds}) }+if(selected.isEmpty())listOf(ArrayDeque(items.filter{it.topicIds.isEmpty()}))else emptyList()
    val shownIds=linkedSetOf<String>();val result=mutableListOf<NewsItem>()
    while(queues.any{it.isNotEmpty()}){
        // Breaks after one unseen item. An item already shown under another topic is skipped.
        for(queue in queues){while(queue.isNotEmpty()){val item=queue.removeFirst();if(shownIds.add(item.id)){result+=item;break}}}
    }
    return result
}
