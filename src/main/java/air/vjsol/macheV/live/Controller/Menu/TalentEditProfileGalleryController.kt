/*
 * Loads the talent's gallery together with its approval summary, and deletes single gallery items,
 * reporting both through the listener. After each gallery parse, the model's list, approval and
 * denial flags, and counts go to setData in one call.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import java.util.ArrayList

import org.json.JSONObject

class TalentEditProfileGalleryController(private val listener: TalentEditProfileGalleryListener) {

    private val model: TalentEditProfileGalleryModel = TalentEditProfileGalleryModel()

    fun requestGallery() {
        MainApplication.volleyRequestHelper.requestTalentGallery(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parserGallery(result)
                // The arguments must follow the interface's order. Six Booleans come in a row,
                // then approvedCount before deniedCount. Because they are positional, swapping two
                // of them still compiles.
                listener.setData(model.list, model.isApproved, model.isDenied, model.isAllApproved, model.isAllDenied, model.isSomeApproved, model.isSomeDenied, model.approvedCount, model.deniedCount)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    /**
     * showDialog and saveCancelled are never sent to the server. They are passed back unchanged
     * through dataSaved once the delete succeeds, and saveCancelled defaults to false.
     */
    fun requestDeleteItem(id: String, showDialog: Boolean, saveCancelled: Boolean = false) {
        MainApplication.volleyRequestHelper.requestGalleryItemDelete(id, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                listener.dataSaved(showDialog, saveCancelled)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }

        })
    }

    interface TalentEditProfileGalleryListener {
        fun setData(list: ArrayList<TalentEditProfileGalleryModel.Gallery>, approved: Boolean, denied: Boolean, allApproved: Boolean, allDenied: Boolean, someApproved: Boolean, someDenied: Boolean, approvedCount: Int, deniedCount: Int)
        fun dataSaved(showDialog: Boolean, saveCancelled: Boolean)
    }
}
