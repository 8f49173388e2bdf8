/*
 * Parses a server result holding a "gallery" array into a list of Gallery entries plus image
 * approval flags and counts. parserGallery is the entry point: it builds a throwaway Gallery only
 * to call createGalleryList, then replaces list and every flag from the same result. When
 * "gallery" is absent, nothing changes, so earlier values stay.
 */
package air.vjsol.macheV.live.Model.Menu

import org.json.JSONArray
import org.json.JSONObject

class TalentEditProfileGalleryModel {

    var list = ArrayList<Gallery>()
    var isApproved = false
    var isDenied = false
    var isAllApproved = false
    var isAllDenied = false
    var isSomeApproved = false
    var isSomeDenied = false
    var approvedCount = 0
    var deniedCount = 0

    inner class Gallery {

        var imageId = ""
        var imageUrl: String = ""
            get() = if (field != "null" && field != "") field else ""
        var isPending = false
        var isDenied = false

        fun createGalleryList(array: JSONArray): ArrayList<Gallery> {
            val galleryList = ArrayList<Gallery>()
            for (i in 0 until array.length()) {
                val galleryObj = array.optJSONObject(i)
                val data = Gallery()
                data.imageId = galleryObj.optString("id")
                data.imageUrl = galleryObj.optString("url")
                // upload_status sets at most one of two flags; any other value, including a
                // missing one, leaves both false.
                data.isPending = galleryObj.optString("upload_status") == "pending"
                data.isDenied = galleryObj.optString("upload_status") == "denied"
                galleryList.add(data)
            }
            return galleryList
        }

    }

    fun parserGallery(result: JSONObject) {
        val array = result.optJSONArray("gallery")
        if (array != null) {
            val galleryList = Gallery().createGalleryList(array)
            list = galleryList
            isApproved = result.optString("is_img_approved") == "1"
            isDenied = result.optString("is_img_denied") == "1"
            isAllApproved = result.optString("is_all_img_approved") == "1"
            isAllDenied = result.optString("is_all_img_denied") == "1"
            isSomeApproved = result.optString("is_some_img_approved") == "1"
            isSomeDenied = result.optString("is_some_img_denied") == "1"
            // Both counts fall back to 0 when their keys are missing or not numeric.
            approvedCount = result.optInt("approved_cnt", 0)
            deniedCount = result.optInt("denied_cnt", 0)
        }
    }

}
