/*
 * Reads the "videos" array of a result object into MacheTVModel items, returning an empty list
 * when the result is null or lacks that key. The duration and thumbnail getters replace empty
 * values only when read, so the setters store whatever the JSON gave.
 */
package air.vjsol.macheV.live.Model.Top

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class MacheTVModel  {

    var videoId = ""
    var title = ""

    var duration = "00:00"
    get() {
        // A stored "" or "null" reads as "00:00", while a value such as "03:15" passes through
        // unchanged.
        if (field.isEmpty() || field =="null") return "00:00"
        return field
    }


    var thumbnail = ""
        get(){
            // An empty thumbnail reads as the literal "notEmpty", so this getter never returns an
            // empty string.
            if (field.isEmpty()) {
                return "notEmpty"
            }
            return field
        }

    fun createArrayVideos(result : JSONObject?) : ArrayList<MacheTVModel>{
        val videos : JSONArray? = if (result?.has("videos") == true) result?.optJSONArray("videos")
        else null
        val arrayOfVideos = ArrayList<MacheTVModel>()
        if (videos != null) {
            val l = videos.length()
            for (i in 0 until l){
                val item = videos.optJSONObject(i)
                val video = MacheTVModel()
                video.videoId = item.optString("video_id")
                video.thumbnail = item.optString("video_thumbnail")
                video.title = item.optString("title")
                video.duration = item.optString("duration")
                arrayOfVideos.add(video)
            }
        }

        return arrayOfVideos
    }

}
