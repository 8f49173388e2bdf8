/*
 * Loads and saves the signed-in user's own profile through the shared Volley helper. A fetched
 * profile is parsed into a UserProfileModel and its fields are passed to the listener one by one,
 * and a save reports back only through dataSaved.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.UserProfileModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper.VolleyRequestCallback

import org.json.JSONObject

class UserProfileController(private val listener: UserProfileListener) {
    private val model: UserProfileModel

    interface UserProfileListener {
        fun setData(status: String, imageUrl: String, name: String, intro: String, hairColor: String, skinColor: String, clothesColor: String)
        fun dataSaved()
    }

    init {
        model = UserProfileModel()
    }

    fun requestUserProfile() {
        MainApplication.volleyRequestHelper.requestUserProfile(object : VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseUserProfileData(result)
                // The model's outerColor field fills the listener's clothesColor parameter.
                listener.setData(model.status, model.imgUrl, model.userName, model.selfIntro, model.hairColor, model.skinColor, model.outerColor)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    fun requestSaveUserProfile(newImgId : String, newName: String, newInfo: String, newHairColor: String, newSkinColor: String, newClothesColor: String) {
        MainApplication.volleyRequestHelper.requestSaveUserProfile(newImgId, newName, newInfo, newHairColor, newSkinColor, newClothesColor,object : VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // Any successful response counts as saved, since the result JSON is not read.
                listener.dataSaved()
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }
}
