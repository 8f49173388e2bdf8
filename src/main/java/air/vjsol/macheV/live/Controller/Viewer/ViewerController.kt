/*
 * Connects the viewer screen, reached through the ViewerCallbacks listener, to the server calls in
 * MainApplication.volleyRequestHelper and to the parsed session data in the ViewerModel.
 * requestEnterBroadcast either reuses a ViewerModel cached in MainApplication.appData or joins
 * through the server. A successful join caches the model, starts the repeating heartbeat timer,
 * and either plays the stream at once or schedules it for the model's start time on a second
 * timer. Each heartbeat refreshes the model and can end viewing. The remaining requests read
 * vrcId, user ids and the stored talentId from that shared state and pass parsed results back to
 * the listener, so they depend on entering the broadcast first.
 */
package air.vjsol.macheV.live.Controller.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.ReviewManager
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel
import air.vjsol.macheV.live.Model.Viewer2.ViewerModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.Utility.Animation.GiftingAnimationHelper

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.repro.android.Repro

import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contains the business logic between the Viewer Activity and the Model
 */
class ViewerController(private val listener: ViewerCallbacks) {

    /**
     * Session state read by nearly every request. It is a var because requestEnterBroadcast can
     * replace it with the model cached in MainApplication.appData.
     */
    private var model: ViewerModel = ViewerModel()
    /**
     * Reused parser; each point-rate response goes through parsePointsResult and the resulting
     * list is handed to the listener.
     */
    private val ratesModel: PointRatesModel = PointRatesModel()
    private val blockListModel: BlockListModel = BlockListModel()
    private val talentProfileModel: TalentProfileModel = TalentProfileModel()

    /**
     * Heartbeat timer; startTimer replaces it and stopTimer clears it, so at most one heartbeat
     * schedule is held here.
     */
    private var timer: Timer? = null
    /**
     * One-shot timer for a delayed stream start. StartPlayStream and requesetLeaveBroacast cancel
     * it and set it to null.
     */
    private var streamTimer: Timer? = null
    /**
     * Empty until requestEnterBroadcast stores it. Messages, profile, gifting and sharing all send
     * this value.
     */
    private var talentId: String = ""
    /**
     * Incremented on each failed heartbeat and reset to 0 by any successful one.
     */
    private var heartbeatFails = 0
    /**
     * Milliseconds, so the default is 20 seconds. A join replaces it with model.heartbeatInterval
     * before startTimer runs, so the server value applies from the first tick.
     */
    private var heartBeatInterval = 20000L

    /**
     * Cancels any earlier timer before making a new one, so repeated calls never stack heartbeat
     * schedules. The first tick comes one full interval after the call, not at once: with 20000
     * the first heartbeat is at 20 s, then every 20 s.
     */
    fun startTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
        timer = Timer()
        timer!!.schedule(HeartBeatTask(), heartBeatInterval, heartBeatInterval)
    }

    /**
     * Does nothing when no timer exists. HeartBeatTask also calls it once the model reports no
     * success.
     */
    fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * Returns the wall-clock time of this call in milliseconds, taken before any join response
     * arrives.
     */
    fun requestEnterBroadcast(talentId: String, chatRoomId: String, broadcastId: String, isPointOk: Boolean): Long {
        this.talentId = talentId

        // A true isPointOk always forces a fresh server join, even when a cached model exists.
        if (MainApplication.appData.model == null || isPointOk){
            requestJoinBroadcast(talentId, chatRoomId, broadcastId, isPointOk)
        } else {
            // The cached branch makes no join request and does not call startTimer.
            model =  MainApplication.appData.model!!

            if (model.hasStartTime) {
                if (streamTimer != null) {
                    streamTimer!!.cancel()
                    streamTimer!!.purge()
                    streamTimer = null
                }

                // Elvis binds tighter than "<", so a null startCalendar gives 0 and counts as not
                // yet started. Example: start 10:00, now 10:05 gives a negative compareTo, so
                // playback starts now.
                if (model.startCalendar?.time?.compareTo(Date()) ?: 0 < 0) {
                    model.hasStartTime = false
                    streamTimer = null
                    startVideo()
                } else {
                    // The one-day period never repeats, because StartPlayStream cancels and drops
                    // streamTimer on its first run. A cancelled Timer throws IllegalStateException
                    // on schedule, so a new one is made here.
                    streamTimer = Timer()
                    streamTimer?.schedule(StartPlayStream(), model.startCalendar?.time, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
                }
            } else {
                startVideo()
            }
            // Views are filled one second later on the main thread in this branch. The join branch
            // fills them directly after parsing.
            Handler(Looper.getMainLooper()).postDelayed({ callInitialViews() }, 1000)
        }

        return System.currentTimeMillis()
    }

    /**
     * Plays only when the model reports success. For minute-billed broadcasts it also records in
     * appData that a minute broadcast was joined.
     */
    fun startVideo() {
        if (model.isSuccess) {
            listener.startVideo(model.streamUrl, model.isRadio, model.vrcId)
            if (model.isMinute)
                MainApplication.appData.isHasJoinedMinute = true
        }
    }

    /**
     * Chat logs are passed on only when the model holds some; dynamic views are always set.
     */
    private fun callInitialViews() {
        listener.setDynamicViews(model)
        if (model.chatLogs != null)
            listener.setChatLogs(model.chatLogs!!, model.talentMMId)
    }

    /**
     * The presence of the "is_success" key decides the path, not its boolean value. A response
     * without it ends viewing with "broadcast_ended".
     */
    private fun requestJoinBroadcast(talentId: String, chatRoomId: String, broadcastId: String, isPointOk: Boolean) {
        MainApplication.volleyRequestHelper.joinBroadcast(talentId, chatRoomId, broadcastId, isPointOk, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                if (result.has("is_success")) {
                    model.parseJoinBroadcast(result)

                    // Caching the model here lets a later requestEnterBroadcast with isPointOk
                    // false skip the server join.
                    MainApplication.appData.model = model
                    MainApplication.appData.isMuted = model.isMuted
                    heartBeatInterval = model.heartbeatInterval
                    startTimer()

                    // With a delayed start, the socket is started now and video waits for
                    // StartPlayStream. The immediate branch does not call startSocket here.
                    if (model.hasStartTime) {
                        streamTimer = Timer()
                        val calendar = model.startCalendar
                        streamTimer?.schedule(StartPlayStream(), calendar?.time, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
                        listener.startSocket()
                    } else {
                        startVideo()
                    }

                    callInitialViews()
                } else {
                    listener.endViewing("broadcast_ended")
                }

            }

            override fun error(error_code: String, errorMessage: String) {
                listener.communicationError()
            }
        })
    }

    /**
     * Cancelling streamTimer first keeps a pending delayed start from playing video after leaving.
     * The heartbeat timer is not stopped here.
     */
    fun requesetLeaveBroacast() {
        streamTimer?.cancel()
        streamTimer?.purge()
        streamTimer = null
        MainApplication.volleyRequestHelper.leaveBroadcast(model.vrcUserId, model.vrcAnonUserId)
    }

    /**
     * Fire-and-forget with no callback, so the tracking event is recorded whether or not the send
     * succeeds.
     */
    fun requestSendMesage(chat: String) {
        MainApplication.volleyRequestHelper.sendMessage(model.vrcId, talentId, false, chat)
        Repro.track("【タップ】コメント送信")
    }

    /**
     * When shouldContinue is true, the heartbeat data is pushed and deviceDenied can still end
     * viewing. When it is false, viewing ends only if the model has a reason; otherwise nothing
     * happens.
     */
    fun requestHeartBeat() {
        MainApplication.volleyRequestHelper.viewerHeartBeat(model.vrcId, model.vrcUserId, model.vrcAnonUserId, model.vebId, model.isMinute, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                heartbeatFails = 0
                model.parseHeartBeat(result)

                if (model.shouldContinue) {
                    listener.heartBeat(model.talentMemo, model.isMuted, model.bonusSmile50)
                    if (model.deviceDenied) {
                        listener.endViewing("device_denied")
                    }
                } else {
                    if (model.hasReason) {
                        listener.endViewing(model.reason)
                    }
                }
            }

            override fun error(error_code: String, errorMessage: String) {
                heartbeatFails++
            }

        })
    }

    /**
     * Parses the ranking payload into the model, then pushes the updated talent ranking.
     */
    fun addPointsToTalent(data: JSONArray) {
        model.parseRankingData(data)
        listener.setTalentRanking(model.talentRanking)
    }

    /**
     * Only updates the model; the listener is not notified.
     */
    fun changeReviewEnd(data:JSONObject){
        model.parseNewRankingEnd(data)
    }

    /**
     * The response's is_followed value sets the follow state, and a missing key counts as not
     * followed.
     */
    fun requestFollow(talentId: String) {
        MainApplication.volleyRequestHelper.followUnfollowTalent(talentId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                val isFollowed = result.optBoolean("is_followed", false)
                listener.setFollowed(isFollowed)

                if (isFollowed)
                    Repro.track("【タップ】フォロー")
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * A logged-out user gets no request and no callback.
     */
    fun requestBlockedList(showFragment: Boolean) {
        if (!MainApplication.preferencesManager.isUserLoggedIn) return
        MainApplication.volleyRequestHelper.getBlockedList(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                val list = blockListModel.createList(result)
                listener.setBlockList(list, showFragment)
            }

            override fun error(error_code: String, errorMessage: String) {

            }


        })
    }

    /**
     * Chats are removed only when the server answers with exactly the string "true"; any other
     * reply is ignored.
     */
    fun requestBlockUser(blockId: String) {
        if (!MainApplication.preferencesManager.isUserLoggedIn) return
        MainApplication.volleyRequestHelper.blockUser(blockId, object : VolleyRequestHelper.VolleyRequestCallbackString {
            override fun finishString(result: String) {
                if (result == "true") {
                    listener.removeChatsForMember(blockId)
                }

            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    fun requestUnblockUser(blockId: String) {
        if (!MainApplication.preferencesManager.isUserLoggedIn) return
        MainApplication.volleyRequestHelper.unblockUser(blockId, object : VolleyRequestHelper.VolleyRequestCallbackString {
            override fun finishString(result: String) {
                if (result == "true") {
                    listener.unblockChatsForMember(blockId)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * No network call; it returns the ranking already held in the model.
     */
    fun requestTalentRanking() {
        listener.setTalentRanking(model.talentRanking)
    }

    /**
     * With hideRanking set, an empty array is pushed and the server is not asked. A response
     * without the ranking array produces no callback.
     */
    fun requestUserRanking() {
        if (model.hideRanking) {
            listener.setUesrRanking(JSONArray())
            return
        }
        MainApplication.volleyRequestHelper.getUserRanking(model.vrcId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                val list = result?.optJSONArray("vcr_viewer_ranking")
                if (list != null) {
                    listener.setUesrRanking(list)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * A null response or one without the logs array produces no callback.
     */
    fun requestGiftingLogs() {
        MainApplication.volleyRequestHelper.getGiftingLogs(model.vrcId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                val list = result?.optJSONArray("vcr_gifting_logs")
                if (list != null) {
                    listener.setGiftingLogs(list)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * Uses the talentId stored on entry, not an argument.
     */
    fun requestTalentProfile(shouldShow: Boolean) {
        MainApplication.volleyRequestHelper.getTalentProfile(talentId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                // The follow state is copied into the session model before the profile is shown,
                // so later reads of model.isFollowed match the profile.
                if (result != null) {
                    talentProfileModel.parseTalentProfileResult(result)
                    model.isFollowed = talentProfileModel.isFollowed
                    listener.setTalentProfile(talentProfileModel, shouldShow)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }

        })
    }

    fun requestSendGift(model: GiftingModel, count: Int) {
        MainApplication.volleyRequestHelper.sendGifting(this.model.vrcId, this.model.vrcUserId, talentId, model.id, model.text, count, model.isSagawaDone, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                var sent = this@ViewerController.model.parseSendGift(result)
                listener.giftingSent(sent)
                // Handler() binds to the calling thread's Looper. On both success and error, the
                // animation and processing flags are cleared 2500 ms later, so gifting unlocks
                // either way.
                Handler().postDelayed({
                    GiftingAnimationHelper.removing = false
                    ViewerActivity2.processingSagawa = false },
                    2500)
                if (sent)
                    Repro.track("【タップ】ギフティング")
            }

            override fun error(error_code: String, errorMessage: String) {
                listener.giftingSent(false)
                Handler().postDelayed({
                    GiftingAnimationHelper.removing = false
                    ViewerActivity2.processingSagawa = false },
                    2500)
            }
        })
    }

    /**
     * The flag b is passed through unchanged to setPointRates. Errors are only logged.
     */
    fun requestPointPurchase(b: Boolean) {
        MainApplication.volleyRequestHelper.getPointRates(object: VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                val list = ratesModel.parsePointsResult(result)
                listener.setPointRates(list, b)
            }

            override fun error(error_code: String, errorMessage: String) {
                Log.d("TAG_RATES", "error: " + errorMessage)
            }

        } )
    }

    /**
     * The bonus callback fires only when the response has bonus_smiles_500 set to true. Other
     * results and errors produce no callback.
     */
    fun requestTwitterShare(message:String) {
        val token = MainApplication.preferencesManager.accessToken
        val secret = MainApplication.preferencesManager.accessTokenSecret
        MainApplication.volleyRequestHelper.twitterShare(token, secret, message,true, talentId, object: VolleyRequestHelper.VolleyRequestCallback{
            override fun finish(result: JSONObject?) {
                if(result != null){
                    if(result.optBoolean("bonus_smiles_500")){
                        listener.onTwitterShareResult() //show bonus popup
                    }
                }
            }

            override fun error(error_code: String, errorMessage: String) {
                Log.d("TAG_RATES", "error: " + errorMessage)
            }

        })
    }

    /**
     * Does nothing while the model has no success, and the activity stays open. Otherwise it
     * finishes the activity with RESULT_OK.
     */
    fun requestCheckForReview(activity:Activity, talentId: String) {
        if (!model.isSuccess) return

        val intent = Intent()
        intent.putExtra("canReview", model.canCallReview)
        // ReviewManager's id is overwritten with talentId only when there is no next live.
        // Otherwise the id already held there is sent.
        if (model.nextLive.isEmpty()) {
            ReviewManager.getInstance().id = talentId
        }
        intent.putExtra("talent_id", ReviewManager.getInstance().id)

        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    fun setHasVideo(b: Boolean) { model.hasVideo = b }

    /**
     * Runs on the Timer's own thread. It stops its own timer instead of sending heartbeats for a
     * session that never succeeded.
     */
    inner class HeartBeatTask : TimerTask() {
        override fun run() {
            if (model.isSuccess)
                requestHeartBeat()
            else
                stopTimer()
        }
    }

    /**
     * Timer tasks run off the main thread, so startVideo is posted to the main Looper before the
     * timer is cleared.
     */
    inner class StartPlayStream : TimerTask() {
        override fun run() {
            Handler(Looper.getMainLooper()).post(Runnable {
                startVideo()
            })
            streamTimer?.cancel()
            streamTimer?.purge()
            streamTimer = null
        }
    }

    /**
     * Implemented by the viewer screen. onTwitterShareResult has an empty default body, so
     * implementers may leave it out.
     */
    interface ViewerCallbacks {
        fun endViewing(reason: String)
        fun communicationError()
        fun heartBeat(memo: String, isMuted: Boolean, bonusSmile50: Boolean)
        fun setDynamicViews(model: ViewerModel)
        fun startVideo(videoUrl: String, isRadio: Boolean, vrcId: String)
        fun setChatLogs(logs: JSONArray, talentMMId: String)
        fun giftingSent(isSent: Boolean)
        fun setBlockList(list: ArrayList<BlockListModel>, showFragment: Boolean)
        fun setFollowed(optBoolean: Boolean)
        fun unblockChatsForMember(id: String)
        fun removeChatsForMember(id: String)
        fun setTalentRanking(list: JSONArray)
        fun setUesrRanking(list: JSONArray)
        fun setGiftingLogs(list: JSONArray)
        fun setTalentProfile(talentProfileModel: TalentProfileModel, shouldShow: Boolean)
        fun setPointRates(ratesModel: ArrayList<PointRatesModel>, b: Boolean)
        fun onTwitterShareResult() {}   //bonusSmiles popup
        fun startSocket()
    }

    companion object {
        const val MINUTE = "paid_minute_broadcast"
        const val TICKET = "paid_ticket_broadcast"
        const val NEXT_LIVE = "next_live"
    }
}
