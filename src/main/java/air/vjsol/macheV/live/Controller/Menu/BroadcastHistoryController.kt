/*
 * Fetches the current talent's broadcast history, fetches user rankings for one room and sends
 * thank-you messages through the shared Volley helper. Results go to the listener. One model
 * instance is reused for every request, and its fields are passed to the listener right after each
 * parse.
 */
package air.vjsol.macheV.live.Controller.Menu

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.BroadcastHistoryModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class BroadcastHistoryController(private val listener: BroadcastHistoryController.BroadcastHistoryListener) {

    private val model: BroadcastHistoryModel = BroadcastHistoryModel()
    /**
     * Read once in init, so a talent id stored in preferences later is not seen by this instance.
     */
    private val id: String

    init {
        id = MainApplication.preferencesManager.getTalentId()
    }

    /**
     * The same page number goes to the request and, unchanged, to setData along with the parsed
     * list.
     */
    fun requestBroadcastHistory(page: Int) {

        MainApplication.volleyRequestHelper.requestBroadcastHistory(id, page, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseBroadcastHistory(result)
                listener.setData(model.list, page)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })

    }

    /**
     * The parameter shadows the talent id field, so the caller's id is sent. No callback is
     * passed, so the listener is never told of the result.
     */
    fun requestUpdateReadFlag(id: String) {
        MainApplication.volleyRequestHelper.updateHistoryReadFlag(id)
    }

    fun requestUserRankings(id: String) {
        MainApplication.volleyRequestHelper.requestChatRoomUserRanking(id, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseUserRanking(result)
                listener.setUserRanking(model.userArray)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    /**
     * On success only refreshAfterSend is called, and the response body is not parsed.
     */
    fun requestSendMessage(ids: JSONArray, vcrId: String, message: String) {
        MainApplication.volleyRequestHelper.requestThankYouMessage(ids, vcrId, message, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                listener.refreshAfterSend()
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }


    interface BroadcastHistoryListener {
        fun refreshAfterSend()
        fun setData(list: ArrayList<BroadcastHistoryModel>, page: Int)
        fun setUserRanking(list: JSONArray)
    }
}
