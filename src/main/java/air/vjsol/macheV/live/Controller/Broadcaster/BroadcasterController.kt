/*
 * Runs the broadcaster's side of a live session. It keeps a BroadcastModel and pushes its state to
 * the screen through the BroadcastCallbacks listener. setStartBroadcastResult must run first: it
 * fills or restores the model (shared through MainApplication.appData), starts a repeating
 * heartbeat Timer, starts or schedules the video, and opens the socket. Heartbeat replies update
 * the model and can raise curfew warnings or end viewing. The other request methods pass user
 * actions to VolleyRequestHelper and hand parsed replies to the listener, while activityDestroyed
 * cancels both timers and every pending handler post.
 */
package air.vjsol.macheV.live.Controller.Broadcaster

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Broadcaster.BroadcastModel
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every UI-facing result goes through listener; StartVideoTask calls it from a java.util.Timer
 * background thread rather than the main thread.
 */
class BroadcasterController(internal val listener: BroadcastCallbacks) {

    interface BroadcastCallbacks {
        fun setDynamicViews(eventName: String, memo: String, bgUrl: String, radioBg: String, radio: Boolean)

        fun startVideo(streamHost: String, port: Int, streamName: String, applicationName: String, isRadio: Boolean)

        fun communicationError()

        fun endViewing(reason: String)

        fun curfewWarning(age: String)

        fun startSocket(vrcId: String)

        fun setUserCount(count: String, userCountInt: Int)

        fun setUserList(list: ArrayList<BlockListModel>, toShow: Boolean)

        fun removeChatsForMember(id: String)

        fun unblockChatsForMember(id: String)

        fun setBlockList(createList: ArrayList<BlockListModel>, showFragment: Boolean)

        fun setChatLogs(logs: JSONArray)

        fun setTalentRanking(list: JSONArray)

        fun setUserRanking(list: JSONArray)

        fun setGiftingLogs(list: JSONArray)
    }

    private var timer: Timer? = null
    private var startVideoTimer: Timer? = null
    /**
     * Heartbeat delay and period in milliseconds, 20000 (20 s) by default; it is replaced only
     * when setStartBroadcastResult parses a fresh bundle.
     */
    private var heartBeatInterval = 20000.toLong()
    internal var model: BroadcastModel = BroadcastModel()
    internal val blockListModel = BlockListModel()
    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, and
     * all delayed posts run there.
     */
    internal val handler = Handler()

    /**
     * The old Timer is cancelled before a new one is made, so two heartbeat loops never run at
     * once. With the default interval the first beat fires after 20 s, then every 20 s.
     */
    private fun startTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
        timer = Timer()
        timer?.schedule(HeartBeatTask(), heartBeatInterval, heartBeatInterval)
    }

    fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * A fresh bundle is parsed only when no model is stored globally. Otherwise the stored model
     * is reused and heartBeatInterval keeps its current value.
     */
    fun setStartBroadcastResult(bundle: Bundle) {
        if (MainApplication.appData.broadcastModel == null) {
            model.parseStartBroadcastresult(bundle)
            heartBeatInterval = model.heartbeatInterval
        } else {
            model = MainApplication.appData.broadcastModel
        }
        startTimer()
        // Any earlier start timer is dropped, so repeated calls do not stack daily video starts.
        startVideoTimer?.cancel()
        startVideoTimer = null
        if (model.hasStartTime) {
            val startCalendar = model.startCalendar
            // starts the video at the scheduled start time, repeating daily
            startVideoTimer = Timer()
            // The task first fires at the scheduled time, or at once if that time has passed. It
            // then repeats every 86,400,000 ms (one day).
            startVideoTimer?.schedule(StartVideoTask(), startCalendar?.time,
                    TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
        } else if (!model.ended) {
            listener.startVideo(model.streamHost, model.port, model.streamName, model.applicationName, model.isRadio)
        }
        // Runs one second later on the handler's thread. If the model is already ended, endViewing
        // is called after the views and chat logs are set.
        handler.postDelayed({
            listener.setDynamicViews(model.eventName, model.talentMemo, model.roomBgUrl, model.radioImgUrl, model.isRadio)
            listener.setUserCount(model.userCount, model.userCountInt)
            val logs = model.chatLogs
            if (logs != null) {
                listener.setChatLogs(logs)
            }
            if (model.ended) {
                listener.endViewing(model.endReason)
            }
        }, 1000)

        // Stores the model globally, so a later call to this method takes the reuse branch.
        MainApplication.appData.broadcastModel = model
        listener.startSocket(model.vrcId)
    }

    inner class StartVideoTask : TimerTask() {
        /**
         * ended is checked at each firing, so once requestStopBroadcast sets it, the daily repeats
         * stop starting video.
         */
        override fun run() {
            if (!model.ended) {
                listener.startVideo(model.streamHost, model.port, model.streamName, model.applicationName, model.isRadio)
            }
        }

    }

    /**
     * Errors are ignored. The user count pushed 500 ms after the list reads whatever the model
     * currently holds.
     */
    fun requestUserList(toShow: Boolean) {
        MainApplication.volleyRequestHelper.getUserList(model.vrcId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                listener.setUserList(blockListModel.createList(result), toShow)
                handler.postDelayed({
                    listener.setUserCount(model.userCount, model.userCountInt)
                }, 500)
            }

            override fun error(error_code: String?, errorMessage: String?) {

            }
        })
    }

    fun requestStopBroadcast() {
        // ended is set before the request, so StartVideoTask and hasBroadcastEnded see it at once.
        // The stop request passes no callback.
        model.ended = true
        MainApplication.volleyRequestHelper.stopBroadcast(model.vrcId, model.vebId, model.vepId)
    }

    fun requestSendMesage(chat: String) {
        MainApplication.volleyRequestHelper.sendMessage(model.vrcId, MainApplication.preferencesManager.talentId, true, chat)
    }

    inner class HeartBeatTask : TimerTask() {
        override fun run() {
            requestHeartBeat()
        }
    }

    /**
     * Runs on every heartbeat tick. A failed request is ignored and the timer keeps going.
     */
    fun requestHeartBeat() {
        MainApplication.volleyRequestHelper.talentHeartBeat(model.vrcId, model.vebId, model.vebpId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                model.parseHeartbeat(result)
                // The checks are ordered: curfew15 wins over curfew18, and deviceDenied is checked
                // only when neither is set. If shouldContinue is false and endReason is empty, the
                // listener is not called.
                if (model.shouldContinue) {
                    listener.setUserCount(model.userCount, model.userCountInt)
                    if (model.curfew15) {
                        listener.curfewWarning("15")
                    } else if (model.curfew18) {
                        listener.curfewWarning("18")
                    } else if (model.deviceDenied) {
                        listener.endViewing("device_denied")
                    }
                } else if (model.endReason.length > 0) {
                    listener.endViewing(model.endReason)
                }
            }

            override fun error(error_code: String?, errorMessage: String?) {
            }
        })
    }

    /**
     * No login check is made here, unlike blocking and unblocking.
     */
    fun requestBlockedList(showFragment: Boolean) {
        MainApplication.volleyRequestHelper.getBlockedList(object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                listener.setBlockList(blockListModel.createList(result), showFragment)
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * Returns silently when no user is logged in. Chats are removed only when the reply string
     * equals "true".
     */
    fun requestBlockUser(blockId: String) {
        if (!MainApplication.preferencesManager.isUserLoggedIn) {
            return
        }
        MainApplication.volleyRequestHelper.blockUser(blockId, object : VolleyRequestHelper.VolleyRequestCallbackString {
            override fun finishString(result: String?) {
                if (result == "true") {
                    listener.removeChatsForMember(blockId)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    /**
     * Same rules as requestBlockUser: it needs a login and acts only on a reply of "true".
     */
    fun requestUnblockUser(blockId: String) {
        if (!MainApplication.preferencesManager.isUserLoggedIn) {
            return
        }
        MainApplication.volleyRequestHelper.unblockUser(blockId, object : VolleyRequestHelper.VolleyRequestCallbackString {
            override fun finishString(result: String?) {
                if (result == "true") {
                    listener.unblockChatsForMember(blockId)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })
    }

    fun requestUpdateMemo(memo: String) {
        MainApplication.volleyRequestHelper.udpateMemo(model.vrcId, memo)
        // The globally stored model also gets the new memo, so a restored model carries it.
        // Nothing changes there when no model is stored.
        MainApplication.appData.broadcastModel?.talentMemo = memo
    }

    fun requestMuteVideo(isMuted: Boolean) {
        MainApplication.volleyRequestHelper.muteBroadcast(model.vrcId, isMuted)
    }

    fun hasBroadcastEnded(): Boolean {
        return model.ended
    }

    fun activityDestroyed() {
        // A null token removes every pending post on this handler, including the delayed view
        // setup and the user count refresh.
        handler.removeCallbacksAndMessages(null)
        timer?.cancel()
        timer?.purge()
        timer = null
        startVideoTimer?.cancel()
        startVideoTimer = null
    }

    /**
     * Makes no network call; it sends the ranking already held in the model.
     */
    fun requestTalentRanking() {
        listener.setTalentRanking(model.talentRanking)
    }

    fun requestUserRanking() {
        MainApplication.volleyRequestHelper.getUserRanking(model.vrcId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                // If the key is missing or the result is null, nothing reaches the listener.
                val rankList = result?.optJSONArray("vcr_viewer_ranking")
                if (rankList != null) {
                    listener.setUserRanking(rankList)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })

    }

    fun requestGiftingLogs() {
        MainApplication.volleyRequestHelper.getGiftingLogs(model.vrcId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject?) {
                // Same handling as requestUserRanking, but it reads the "vcr_gifting_logs" key.
                val rankList = result?.optJSONArray("vcr_gifting_logs")
                if (rankList != null) {
                    listener.setGiftingLogs(rankList)
                }
            }

            override fun error(error_code: String, errorMessage: String) {

            }
        })

    }

    /**
     * context must be a BroadcastActivity2, or the cast throws ClassCastException. The activity
     * returns canReview and talent_id to its caller and then finishes.
     */
    fun requestCheckForReview(context: Context) {
        val intent = Intent()
        intent.putExtra("canReview", model.canCallReview)
        intent.putExtra("talent_id", MainApplication.preferencesManager.talentId)
        val activity = context as BroadcastActivity2
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    fun requestUpdateOrientation(portrait: Boolean) {
        MainApplication.volleyRequestHelper.updateOrientation(model.vrcId, portrait)
    }

    /**
     * The incoming points are merged through the model, then the updated ranking is shown again.
     */
    fun addPointsToTalent(data: JSONArray) {
        model.parseRankingData(data)
        listener.setTalentRanking(model.talentRanking)
    }

    /**
     * Only the model is updated; the listener is not notified.
     */
    fun changeReviewEnd(data: JSONObject) {
        model.parseNewRankingEnd(data)
    }


}
