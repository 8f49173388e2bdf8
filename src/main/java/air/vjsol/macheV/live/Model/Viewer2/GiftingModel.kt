/*
 * Holds one gift entry and builds a list of them from a JSON array, copying each object's fields
 * onto a new instance, plus its animation settings when an animate_info object is present.
 * createGiftings is called on any instance; it neither reads nor changes the receiver's own
 * fields. Two getters rewrite stored values on read, so what callers see can differ from what was
 * stored.
 */
package air.vjsol.macheV.live.Model.Viewer2

import org.json.JSONArray
import org.json.JSONObject

class   GiftingModel {

    var id = ""
    var name = ""
    var mmName = ""
    var mmImgUrl = ""
        get(){return if ((field).isBlank()) "notempty" else field}
    var note = ""
    var unit = ""
    var imgUrl = ""
    var price = ""
    var count = 1
    var text = ""
    var label = ""
    var inputLimit = 0
    var isText = false
    var isSmile = false
    var isSagawa = false
    var isSagawaDone = false
    var mmId = ""
    var isOneShot = false
    //animation props
    var animType = ""
    var animPosition = ""
    var animScaleRatio = 0.0
    var animFramesUrl = ""
        get() = if (field == "null") "" else field
    var animFrameWidth = 0
    var animFrameHeight = 0
    var animDuration = 0
    var animTotalDuration = 0
    var animFadeInDuration = 0
    var animFadeOutDuration = 0

    fun createGiftings(logs: JSONArray, isSmile: Boolean): ArrayList<GiftingModel> {
        val items: ArrayList<GiftingModel> = ArrayList()
        val length = logs.length()
        for (i in 0 until length) {
            val data = logs.optJSONObject(i)
            val thank = GiftingModel()
            thank.id = data.optString("id")
            thank.name = data.optString("name")
            thank.note = data.optString("note")
            thank.unit = data.optString("unit")
            thank.imgUrl = data.optString("img_url")
            thank.price = data.optString("spend_point")
            thank.isSmile = isSmile
            thank.isSagawa = data.optBoolean("has_sagawa_confirmation", false)
            // Only the exact string "1" sets this flag (and isOneShot below); a missing key, "0"
            // or any other value leaves it false.
            thank.isText = data.optString("text_input_flag").equals("1")
            thank.text = data.optString("inputted_text")
            thank.label = data.optString("text_input_label")
            thank.inputLimit = data.optInt("text_input_length")
            // Defaults to 1 when the key is missing or not a number, matching the field's initial
            // value.
            thank.count = data.optInt("count",1)
            thank.mmId = data.optString("male_member_id")
            thank.mmName = data.optString("mm_name")
            thank.mmImgUrl = data.optString("mm_img_url")
            thank.isOneShot = data.optString("one_shot_flag").equals("1")

            var animObj = data.optJSONObject("animate_info")

            // Without animate_info, the animation fields keep their defaults of empty strings and
            // zeros.
            if(animObj != null){
                thank.animType = animObj.optString("type")
                thank.animPosition = animObj.optString("position")
                // A missing or non-numeric scaling_ratio gives NaN here, not 0.0.
                thank.animScaleRatio = animObj.optDouble("scaling_ratio")
                thank.animFramesUrl = animObj.optString("frames_url")
                thank.animFrameWidth = animObj.optInt("frame_width")
                thank.animFrameHeight = animObj.optInt("frame_height")
                thank.animDuration = animObj.optInt("frame_durations")
                thank.animTotalDuration = animObj.optInt("total_duration")
                thank.animFadeInDuration = animObj.optInt("fade_in_duration")
                thank.animFadeOutDuration = animObj.optInt("fade_out_duration")
            }

            items.add(thank)
        }
        return items
    }
}
