/*
 * Drives gifting management in three ways: it pages through broadcast history that carries gifting
 * state, loads one chat room's gifting entries, and updates a gifting request's status. Each
 * success parses into one shared model, then passes that model's fields to the listener. A status
 * update chains into a fresh gifting fetch, so the listener is refreshed from the second response,
 * not from the update response.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.Model.Menu.GiftingManagementModel
import air.vjsol.macheV.live.Model.Menu.GiftingSubModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GiftingManagementController(private val listener: GiftingManagementController.GiftingManagementListener) {

    private val model: GiftingManagementModel = GiftingManagementModel()
    /**
     * Read once at construction. Methods that take an id parameter shadow this field and send
     * their own argument instead.
     */
    private val id: String

    init {
        id = MainApplication.preferencesManager.getTalentId()
    }

    fun requestBroadcastHistory(page: Int) {

        MainApplication.volleyRequestHelper.requestBroadcastHistoryWithGifting(id, page, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // The page is given to the parser as well as to setData. hasNotYet and notYetCount
                // are read from the model only after this parse.
                model.parseBroadcastHistory(result, page)
                listener.setData(model.list, page, model.hasNotYet, model.notYetCount)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })

    }


    fun requestChatRoomGifting(id: String, broadcastId: String, type: String) {
        MainApplication.volleyRequestHelper.requestChatRoomGifting(id, broadcastId, type, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseChatRoomGifting(result)
                listener.setGifting(model.giftingArray, model.detailNotYetCount)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }


    /**
     * The request body comes from the item's getParam and getField. The caller's id, broadcastId
     * and type are used only to repeat the gifting fetch after success.
     */
    fun requestUpdateRequestStatus(item: GiftingSubModel.User, id: String, broadcastId: String, type: String) {
        MainApplication.volleyRequestHelper.requestUpdateRequestStatus(item.getParam(), item.getField(), object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseChatRoomGifting(result)
                // setGifting is reached only through this follow-up fetch, once it has parsed its
                // own response.
                requestChatRoomGifting(id, broadcastId, type)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    interface GiftingManagementListener {
        fun setData(list: ArrayList<BroadcastHistoryModel>, page: Int, hasNotYet: Boolean, notYetCount: Int)
        fun setGifting(array: JSONArray, detailNotYetCount: Int)
    }
}
