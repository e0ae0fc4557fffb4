/*
 * Holds one news entry and converts it to and from a JSONObject: json writes the same keys that
 * parse reads, while parse checks the url through audienceUrl and may rewrite it.
 */
package app.elvotor.pixelnews

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NewsItem(val id:String,val topicIds:List<String>,val headline:String,val summary:String,val url:String,val source:String,val publishedAt:String){
    fun json():JSONObject=JSONObject().put("id",id).put("topicIds",JSONArray(topicIds)).put("headline",headline).put("summary",summary).put("url",url).put("source",source).put("publishedAt",publishedAt)
    /**
     * A missing or mistyped key throws JSONException, and a headline outside 1..160 or a summary
     * outside 1..350 characters fails require with IllegalArgumentException, as does a url that
     * fails audienceUrl's check.
     */
    companion object{@Throws(JSONException::class) fun parse(o:JSONObject):NewsItem{val url=audienceUrl(o.getString("url"));val headline=o.getString("headline");val summary=o.getString("summary");require(headline.length in 1..160&&summary.length in 1..350)
        return NewsItem(o.getString("id"),strings(o.getJSONArray("topicIds")),headline,summary,url,o.getString("source"),o.getString("publishedAt"))}}
}
