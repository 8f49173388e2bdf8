/*
 * Holds one talent's profile read from a JSON response, along with its gallery images.
 * parseTalentProfileResult copies the "vcr_talent_profile" object into the fields, then passes its
 * "galleries" array to a ProfileGallery instance, which builds the list. Most text getters return
 * "" when the stored value is the literal string "null", and the image URL getters return
 * "notEmpty" when the stored value is empty, so callers never see either raw value. ProfileGallery
 * is an inner class, so each gallery item keeps a reference to the model that created it.
 */
package air.vjsol.macheV.live.Model.Viewer2

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class TalentProfileModel {

    var talentId =  ""
    var talentCode =  ""
    var name = ""
        get() {
            // Only the exact text "null" is mapped to "". Other values, including whitespace, pass
            // through unchanged.
            return if (field=="null") "" else field
        }
    var nameFurigana = ""
        get() {
            return if (field=="null") "" else field
        }
    var imgUrl = ""
        get() {
            // An empty URL is replaced by the placeholder "notEmpty", so the getter never returns
            // an empty string.
            return if (field.isEmpty()) "notEmpty" else field
        }
    /**
     * The counts are stored as strings and are not filtered. After parsing, a missing key leaves
     * "" in place of the "0" default, because optString returns "" for a missing key.
     */
    var followersCount=  "0"
    var followingCount =  "0"
    var catchPhrase = ""
        get() {
            return if (field=="null") "" else field
        }
    var birthPlace = ""
        get() {
            return if (field=="null") "" else field
        }
    var height = ""
        get() {
            return if (field=="null") "" else field
        }
    var threeSizes = ""
        get() {
            return if (field=="null") "" else field
        }
    var shoeSize = ""
        get() {
            return if (field=="null") "" else field
        }
    var clothesSize = ""
        get() {
            return if (field=="null") "" else field
        }
    var bloodType = ""
        get() {
            return if (field=="null") "" else field
        }
    var birthdate = ""
        get() {
            return if (field=="null") "" else field
        }
    var specialSkill = ""
        get() {
            return if (field=="null") "" else field
        }
    var hobby = ""
        get() {
            return if (field=="null") "" else field
        }
    var career = ""
        get() {
            return if (field=="null") "" else field
        }
    var galleriers = ArrayList<ProfileGallery>()
    var isFollowed = false

    /**
     * Fields are assigned only when "vcr_talent_profile" is present. Otherwise every earlier
     * value, including galleriers, stays as it was.
     */
    fun parseTalentProfileResult(result: JSONObject) {

        val profile = result.optJSONObject("vcr_talent_profile")
        // This instance is used only to call createProfileGallery. It never appears in the
        // resulting list.
        val gallery = ProfileGallery()

        if(profile != null) {
            talentId = profile.optString("talent_id")
            talentCode = profile.optString("talent_code")
            name = profile.optString("name")
            nameFurigana = profile.optString("name_furigana")
            imgUrl = profile.optString("img_url")
            followersCount = profile.optString("followers_count")
            followingCount = profile.optString("following_count")
            isFollowed = profile.optBoolean("is_followed", false)
            catchPhrase = profile.optString("catchphrase")
            birthPlace = profile.optString("birthplace")
            height = profile.optString("height")
            threeSizes = profile.optString("three_sizes")
            shoeSize = profile.optString("shoe_size")
            clothesSize = profile.optString("clothes_size")
            bloodType = profile.optString("blood_type")
            birthdate = profile.optString("birthdate")
            specialSkill = profile.optString("special_skill")
            hobby = profile.optString("hobby")
            career = profile.optString("career")

            val array = profile.optJSONArray("galleries")

            // If there is no "galleries" array, an empty array is passed instead, so galleriers
            // holds just the filler entry.
            galleriers = gallery.createProfileGallery(array ?: JSONArray())
        }
    }

    inner class ProfileGallery {

        var imageId = ""
        var imageUrl = ""
            get() {
                return if (field.isEmpty()) "notEmpty" else field
            }
        var isFiller = false;

        /**
         * The list always starts with one filler item that has an empty id and URL. For example,
         * two JSON entries give a list of size 3, with the real images at indices 1 and 2.
         */
        fun createProfileGallery(list: JSONArray) : ArrayList<ProfileGallery>{

            val data = ArrayList<ProfileGallery>()

            val blank = ProfileGallery()

            blank.isFiller = true
            data.add(blank)

            for(i in 0..< list.length()) {

                val obj = list.optJSONObject(i)
                val res = ProfileGallery()
                res.imageId = obj.optString("id")
                res.imageUrl = obj.optString("url")
                res.isFiller = false
                data.add(res)

            }

            return data

        }

        /**
         * Unlike createProfileGallery, this reads the "image_url" key and adds no filler, so list
         * index i matches JSON index i.
         */
        fun createProfileGalleryForMenu(list: JSONArray) : ArrayList<ProfileGallery>{

            val data = ArrayList<ProfileGallery>()

            for(i in 0..<list.length()) {

                val obj = list.optJSONObject(i)
                val res = ProfileGallery()
                res.imageId = obj.optString("id")
                res.imageUrl = obj.optString("image_url")
                res.isFiller = false
                data.add(res)

            }

            return data

        }

    }

}
