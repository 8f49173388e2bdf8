/*
 * Parses a gifting list in which each gift carries a name, an image and the male members it
 * applies to, and each member has ids, a status and request texts. Parsing runs downward:
 * createGiftingList calls User.createUserList for each gift, which calls
 * RequestText.createRequestTexts for each member. Each of these calls goes through a throwaway
 * instance used only as a factory. Every string getter maps the literal "null" to a fallback
 * value.
 */
package air.vjsol.macheV.live.Model.Menu

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GiftingSubModel {
    var giftname = ""
        get() = if (field == "null") "" else field
    var image = ""
        get() = if (field == "null") "" else field

    var userList = ArrayList<User>()

    fun createGiftingList(array: JSONArray): ArrayList<GiftingSubModel>
    {
        val list = ArrayList<GiftingSubModel>()

        val user = User()
        // An empty entry is always placed at index 0, so a two-item array gives a three-item list.
        val dummy = GiftingSubModel()
        list.add(dummy)

        for (i in 0 until array.length())
        {
            array.optJSONObject(i).apply {
                val data = GiftingSubModel()
                data.giftname = optString("gifting_name")
                data.image = optString("image_url")
                data.userList = user.createUserList(optJSONArray("male_members") ?: JSONArray())
                list.add(data)
            }
        }

        return list
    }

    class User
    {
        var mmId = ""
            get() = if (field == "null") "" else field
        var vecbId = ""
            get() = if (field == "null") "" else field
        var dcId = ""
            get() = if (field == "null") "" else field
        var lcId = ""
            get() = if (field == "null") "" else field
        var diId = ""
            get() = if (field == "null") "" else field
        // A "null" status is reported as "not_yet" rather than as an empty string.
        var status = ""
            get() = if (field == "null") "not_yet" else field
        var name = ""
            get() = if (field == "null") "" else field
        var image = ""
            get() = if (field == "null") "" else field
        var requests = ArrayList<RequestText>()

        // Picks the first non-blank id in the fixed order vecbId, dcId, lcId, diId and returns its
        // JSON key. getParam follows the same order, so the two results stay matched: for example,
        // a blank vecbId with dcId "12" gives "download_c_id" and "12". Both return an empty
        // string when all four ids are blank.
        fun getField() : String
        {
            return when {
                vecbId.isNotBlank() -> "variety_ecb_id"
                dcId.isNotBlank() -> "download_c_id"
                lcId.isNotBlank() -> "link_content_id"
                diId.isNotBlank() -> "download_image_id"
                else -> ""
            }
        }
        fun getParam() : String
        {
            return when {
                vecbId.isNotBlank() -> vecbId
                dcId.isNotBlank() -> dcId
                lcId.isNotBlank() -> lcId
                diId.isNotBlank() -> diId
                else -> ""
            }
        }
        fun createUserList(array: JSONArray): ArrayList<User>
        {
            val list = ArrayList<User>()
            val text = RequestText()

            for (i in 0 until array.length())
            {
                array.optJSONObject(i).apply {
                    val data = User()
                    data.mmId = optString("mm_id")
                    data.vecbId = optString("variety_ecb_id")
                    data.dcId = optString("download_c_id")
                    data.lcId = optString("link_content_id")
                    data.diId = optString("download_image_id")
                    data.status = optString("app_status")
                    data.name = optString("nick_name")
                    data.image = optString("profile_image_url")
                    // A missing request array yields an empty list, not null.
                    data.requests = text.createRequestTexts(optJSONArray("request") ?: JSONArray())
                    list.add(data)
                }
            }

            return list
        }
    }
    class RequestText
    {
        var text = ""
            get() = if (field == "null") "" else field

        fun createRequestTexts(array: JSONArray): ArrayList<RequestText>
        {
            val list = ArrayList<RequestText>()

            for (i in 0 until array.length())
            {
                val data = RequestText()
                // Elements are read as strings, so a JSON null element becomes "null", which the
                // text getter then turns into an empty string.
                data.text = array.optString(i) ?: ""
                list.add(data)
            }

            return list
        }
    }
}
