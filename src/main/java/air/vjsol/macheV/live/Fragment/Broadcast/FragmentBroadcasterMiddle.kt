/*
 * Runs the broadcaster's overlay during a live stream: a chat list, a running timer, a comment
 * box, an editable memo and a settings panel for mute, animation, block list and brightness. The
 * host BroadcastActivity2 pushes data in through the FragmentListener overrides (chat logs, joins,
 * user count, event name, keyboard height), and clicks and focus changes here call back into that
 * activity. The mute flag, the last chat list and the elapsed time live in
 * MainApplication.appData, so they outlast a recreated fragment. onCreateView must run before any
 * override that touches the adapter.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.Activity.Broadcast.BroadcastActivity2
import air.vjsol.macheV.live.Adapters.Viewer.ChatAdapter
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.Model.Viewer2.ChatBoxLogsModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_broadcaster_middle.view.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own click and focus listener, so onClick and onFocusChange tell views apart
 * by id.
 */
class FragmentBroadcasterMiddle : Fragment(), ChatAdapter.ChatAdapterCallback, View.OnClickListener,
    BroadcastActivity2.FragmentListener, Chronometer.OnChronometerTickListener, View.OnFocusChangeListener {

    /**
     * Assigned only in onCreateView; every chat override and scrollBottom depend on it being set.
     */
    private lateinit var adapter: ChatAdapter
    private val chatModel = ChatBoxLogsModel()
    /**
     * Measured pixel height of the offset view after layout. It is the resting height and also
     * adds a third of itself above an open keyboard.
     */
    private var defaultHeight: Int = 0
    /**
     * Set by onFocusChange for et_comment; together with a visible send button it decides whether
     * keyboard height changes resize the offset.
     */
    private var commentHasFocus: Boolean = false
    /**
     * Set only through the activity's setDynamicViews call; when true, the brightness item and
     * camera rotation are hidden.
     */
    private var isRadio: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_broadcaster_middle, container, false)

        context?.let {
            adapter = ChatAdapter(it, true, this)
        }

        adapter.setHasStableIds(false)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view.viewer_chat_recycler.layoutManager = layoutManager
        view.viewer_chat_recycler.adapter = adapter

        view.time.onChronometerTickListener = this
        // Placeholder until the first chronometer tick formats the real elapsed time.
        view.time.text = "00:00:00"

        setDefaultHeight()
        setListeners(view)

        // Shown at once from the shared mute flag; onResume refreshes it again through
        // setDynamicViews.
        view.muted_indicator.visibility = if(MainApplication.appData.isMuted) View.VISIBLE else View.GONE

        // Adding IME_ACTION_DONE and setting a plain-text raw input type gives the keyboard a Done
        // action, which the editor-action listener in setListeners uses to submit the memo.
        view.memo_broadcaster.imeOptions = view.memo_broadcaster.imeOptions or EditorInfo.IME_ACTION_DONE
        view.memo_broadcaster.setRawInputType(InputType.TYPE_CLASS_TEXT)

        (activity as BroadcastActivity2).setFragmentKeyboardListener(this)

        return view
    }

    private fun setListeners(view: View) {
        view.touch_outside.setOnClickListener(this)
        view.main_container.setOnClickListener(this)
        view.ib_rotate_camera.setOnClickListener(this)
        view.settings.setOnClickListener(this)
        view.close.setOnClickListener(this)

        view.ll_animation.setOnClickListener(this)
        view.ll_block_list.setOnClickListener(this)
        view.ll_mute.setOnClickListener(this)
        view.ll_adjust_brightness.setOnClickListener(this)


        view.tv_send.setOnClickListener(this)

        view.rl_user_count.setOnClickListener(this)
        view.event_name_broadcaster.setOnClickListener(this)

        view.et_comment.onFocusChangeListener = this
        view.memo_broadcaster.onFocusChangeListener = this

        // Done submits the memo to the activity, restores main_container focusability, hides the
        // keyboard and drops focus. Text longer than 25 characters does nothing and the keyboard
        // stays open.
        view.memo_broadcaster.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        // memo is only accepted up to 25 characters
                        if(v.text.length <= 25) {
                            val memo = v.text.toString()
                            view.main_container.isFocusableInTouchMode = true
                            hideKeyboard(v)
                            (activity as BroadcastActivity2).updateMemo(memo)
                            v.clearFocus()
                        }
                    }
                }
                // Returning false lets the default Done handling run after this one.
                return false
            }
        })

        // Enter sends through the same path as tapping send, only on ACTION_UP so one press sends
        // once. Returning false still passes the key on to the EditText.
        view.et_comment.setOnKeyListener { _, keyCode, event ->
            if(keyCode == KeyEvent.KEYCODE_ENTER) {

                if(event.action == KeyEvent.ACTION_UP) {
                    view.tv_send.performClick()
                }

            }

            false
        }
    }

    /**
     * Losing comment focus hides the keyboard and discards any unsent text. Any focus change on
     * the memo asks the activity to close its fragment.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {

        if(v?.id == R.id.et_comment) {
            if(hasFocus) {
                view?.main_container?.isFocusableInTouchMode = true
                commentHasFocus = true
            } else {
                commentHasFocus = false
                hideKeyboard(v)
                view?.et_comment?.setText("")
            }
        } else if(v?.id == R.id.memo_broadcaster) {
            if(hasFocus){
                // While the memo is edited, main_container stops taking touch focus.
                // onKeyboardHeightChanged turns it back on once the keyboard closes.
                view?.main_container?.isFocusableInTouchMode = false
            }
            (activity as BroadcastActivity2).closeFragment()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.touch_outside, R.id.fading_edge_layout, R.id.main_container -> transferFocus()
            R.id.settings -> togglerSettings()
            R.id.ib_rotate_camera -> (activity as BroadcastActivity2).switchCamera()
            R.id.close -> {
                // Closing goes ahead only when the activity reports that no dialog is open.
                if((activity as BroadcastActivity2).isDialogDismiss())
                    (activity as BroadcastActivity2).closePressed()
            }
            R.id.rl_user_count -> {
                // The button is disabled for 500 ms so quick repeat taps open the user list once.
                v.isEnabled = false
                view?.et_comment?.clearFocus()
                (activity as BroadcastActivity2).showUserList()
                Handler().postDelayed({
                    v.isEnabled = true
                }, 500)
            }
            // Each settings item applies its action and then toggles the panel, which closes it
            // when it was open.
            R.id.ll_mute -> {
                toggleMute()
                togglerSettings()
            }
            R.id.ll_animation -> {
                toggleAnimation()
                togglerSettings()
            }
            R.id.ll_block_list -> {
                (activity as BroadcastActivity2).showBlockedUsers()
                togglerSettings()
            }
            R.id.ll_adjust_brightness -> {
                hideKeyboard(activity?.currentFocus)
                (activity as BroadcastActivity2).showAdjustBrightness()
                togglerSettings()
            }
            R.id.event_name_broadcaster -> {
                // Each tap switches the event name between one line and up to ten.
                if(view?.event_name_broadcaster?.maxLines == 1)
                    view?.event_name_broadcaster?.maxLines = 10
                else
                    view?.event_name_broadcaster?.maxLines = 1
            }

            R.id.tv_send -> {
                // Blank or whitespace-only text is not sent and stays in the box; the button is
                // re-enabled either way.
                v.isEnabled = false
                val chat = view!!.et_comment.text.toString()
                if (chat.isNotBlank()) {
                    (activity as BroadcastActivity2).sendChat(chat)

                    view!!.et_comment.clearFocus()
                    view!!.et_comment.setText("")

                    // Focus moves to the container after the text is cleared, so the comment box
                    // no longer holds it.
                    view?.main_container?.requestFocus()
                }
                v.isEnabled = true
            }

        }
    }

    /**
     * Re-measures the offset, refreshes the settings panel from stored state and shows the newest
     * chat each time the fragment returns.
     */
    override fun onResume() {
        super.onResume()

        setDefaultHeight()
        setDynamicViews()
        scrollBottom()
    }

    /**
     * Resets the offset to its dimension resource, then reads the laid-out height in a posted
     * runnable. Reading it directly would give the height from before the new params are applied.
     */
    private fun setDefaultHeight() {
        val defaultOffsetHeight = resources.getDimensionPixelSize(R.dimen.offset_height)

        view?.offset?.layoutParams?.height = defaultOffsetHeight

        view?.offset?.post {
            view?.offset?.height?.apply {
                defaultHeight = this
            }
        }
    }

    /**
     * Rebuilds the settings panel from the login state, the animation preference and the shared
     * mute flag. It runs on resume and before every panel toggle.
     */
    private fun setDynamicViews() {
        val isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
        val isAnimationEnabled = MainApplication.preferencesManager.isAnimationEnabled()

        view?.ll_block_list?.visibility = if(isLoggedIn) View.VISIBLE else View.GONE

        // In radio mode the animation item loses its item background.
        view?.ll_animation?.background = if(!isRadio) context?.getDrawable(R.drawable.bg_settings_item) else null

        view?.ll_adjust_brightness?.visibility = if(isRadio) View.GONE else View.VISIBLE
        view?.ll_mute?.visibility = View.VISIBLE
        view?.ll_reflect?.visibility = View.GONE

     //for animation
        if(isAnimationEnabled) {
            view?.iv_animation_indicator?.imageTintList = context?.let { ContextCompat.getColorStateList(it, R.color.eb008c) }
            view?.tv_animation_indicator?.text = context?.getString(R.string.animation_on)
        } else {
            view?.iv_animation_indicator?.imageTintList = context?.let { ContextCompat.getColorStateList(it, R.color.mv96ACB0) }
            view?.tv_animation_indicator?.text = context?.getString(R.string.animation_off)
        }

        //for mic
        if(MainApplication.appData.isMuted) {
            view?.img_opt_mic?.setImageResource(R.drawable.microphone_off)
            view?.img_opt_mic?.imageTintList = context?.let { ContextCompat.getColorStateList(it, R.color.mv96ACB0) }
            view?.tv_mic_label?.text = context?.getString(R.string.mic_label_off)
            view?.muted_indicator?.visibility = View.VISIBLE

        } else {
            view?.img_opt_mic?.setImageResource(R.drawable.microphone_on)
            view?.img_opt_mic?.imageTintList = context?.let { ContextCompat.getColorStateList(it, R.color.black) }
            view?.tv_mic_label?.text = context?.getString(R.string.mic_label_on)
            view?.muted_indicator?.visibility = View.GONE
        }
    }

    /**
     * Clears focus from both text fields, asks the activity to close its fragment and shuts the
     * settings panel if it is open. Taps on the overlay background and container land here.
     */
    private fun transferFocus() {
        view?.main_container?.requestFocus()
        view?.et_comment?.clearFocus()
        view?.memo_broadcaster?.clearFocus()

        //transfer focus
        (activity as BroadcastActivity2).closeFragment()

        if(view?.settings_toggle?.visibility == View.VISIBLE){
            togglerSettings()
        }

    }

    /**
     * Refreshes the panel contents, then flips between VISIBLE and INVISIBLE; INVISIBLE keeps the
     * panel's layout space.
     */
    private fun togglerSettings() {
        setDynamicViews()

        if(view?.settings_toggle?.visibility == View.VISIBLE){
            view?.settings_toggle?.visibility = View.INVISIBLE
        } else {
            view?.settings_toggle?.visibility = View.VISIBLE
        }

    }

    /**
     * Flips the stored preference, reads it back, updates the indicator tint and label and shows a
     * matching notice. Returns before changing anything when detached.
     */
    private fun toggleAnimation() {

        if(context == null) return
        MainApplication.preferencesManager.setAnimationEnabled(
            !MainApplication.preferencesManager.isAnimationEnabled()
        )

        val isAnimationEnabled = MainApplication.preferencesManager.isAnimationEnabled()

        val colorResource: Int = if(isAnimationEnabled) R.color.eb008c else R.color.mv96ACB0

        view?.iv_animation_indicator?.imageTintList = context?.let { ContextCompat.getColorStateList(it, colorResource) }
        val indicatorString: Int = if(isAnimationEnabled) R.string.animation_on else R.string.animation_off
        view?.tv_animation_indicator?.text = context?.getString(indicatorString)

        val notificationString: Int = if(isAnimationEnabled) R.string.notif_animation_on else R.string.notif_animation_off
        context?.getString(notificationString)?.let{
            (activity as BroadcastActivity2).showNotification(it)
        }

    }

    /**
     * Flips the shared mute flag, updates icon, tint, label and the muted badge, shows a notice
     * and passes the new state to the activity. Returns before flipping when detached.
     */
    private fun toggleMute() {

        if(context == null) return
        MainApplication.appData.isMuted = !MainApplication.appData.isMuted
        val isMuted = MainApplication.appData.isMuted

        val imgResource: Int = if(isMuted) R.drawable.microphone_off else R.drawable.microphone_on
        view?.img_opt_mic?.setImageResource(imgResource)

        val colorResource: Int = if(isMuted) R.color.mv96ACB0 else R.color.black
        view?.img_opt_mic?.imageTintList = context?.let { ContextCompat.getColorStateList(it, colorResource) }

        val indicatorString: Int = if(isMuted) R.string.mic_label_off else R.string.mic_label_on
        view?.tv_mic_label?.text = context?.getString(indicatorString)

        view?.muted_indicator?.visibility = if(isMuted) View.VISIBLE else View.GONE

        val notificationString: Int = if(isMuted) R.string.mic_message_off else R.string.mic_message_on
        context?.getString(notificationString)?.let{
            (activity as BroadcastActivity2).showNotification(it)
        }

        (activity as BroadcastActivity2).toggleMuteIndicator(isMuted)
    }

    /**
     * Called by the activity with stream details; stores the radio flag used later by the settings
     * panel.
     */
    override fun setDynamicViews(eventName: String, memo: String, isRadio: Boolean) {

        this.isRadio = isRadio

        view?.event_name_broadcaster?.text = eventName
        view?.memo_broadcaster?.setText(memo)

        view?.ll_adjust_brightness?.visibility = if(isRadio) View.GONE else View.VISIBLE
        view?.ib_rotate_camera?.visibility = if(isRadio) View.INVISIBLE else View.VISIBLE

    }

    /**
     * Resizes the offset spacer so the input row sits above the keyboard. Example: keyboard 800,
     * nav bar 126, defaultHeight 300 gives 800 + 126 + 100 = 1026. A height of 0 or less restores
     * defaultHeight. Calls are ignored unless the comment box has focus or send is visible.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {

        if (commentHasFocus || view?.tv_send?.visibility == View.VISIBLE) {

            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            var navBarHeight = 0
            // The navigation bar height is added only if the system dimension exists, the device
            // has no hardware menu key and the bar sits at the bottom.
            if (resourceId > 0 && !ViewConfiguration.get(context).hasPermanentMenuKey() && Utility.isSystemBarOnBottom(context)) {
                navBarHeight = resources.getDimensionPixelSize(resourceId)
            }

            val params = view?.offset?.layoutParams as RelativeLayout.LayoutParams
            params.height = if (height > 0) {
                navBarHeight + height + defaultHeight / 3
            } else {
                defaultHeight
            }
            view?.offset?.layoutParams = params

            // Send and the touch-outside catcher show only while the keyboard is open; tapping the
            // catcher runs transferFocus.
            view?.tv_send?.visibility = if(height > 0) View.VISIBLE else View.GONE
            view?.touch_outside?.visibility = if(height > 0) View.VISIBLE else View.GONE

            // When the keyboard closes during memo editing (container not focusable), the memo
            // loses focus and the container is made focusable again.
            if(height <= 0 && !view!!.main_container.isFocusableInTouchMode) {
                view?.memo_broadcaster?.clearFocus()
                view?.main_container?.isFocusableInTouchMode = true
            }

        }

    }

    /**
     * A chat list already kept in appData wins over the JSON. The JSON is parsed only when nothing
     * is kept, so a recreated fragment shows the earlier chat.
     */
    override fun setChatLogs(chatLogs: JSONArray) {

        MainApplication.appData.broadcastChats?.let {
            adapter.setList(it)
        }?: kotlin.run {
            val chatBoxLogsArray = chatModel.createArrayLogs(chatLogs)
            chatBoxLogsArray?.let {
                adapter.setList(it)
            }
        }
    }

    /**
     * Parses the new entries and appends them; nothing is added when parsing returns null.
     */
    override fun addChatLogs(chatLogs: JSONArray) {
        val chatBoxLogsArray = chatModel.createArrayLogs(chatLogs)
        chatBoxLogsArray?.let {
            adapter.addList(it)
        }
    }

    override fun someOneJoined(someone: JSONObject) {

        // A join message is skipped when the member id matches the logged-in user.
        if (someone.optString("male_member_id") != MainApplication.preferencesManager.getMaleMemberId()) {
            val someoneJoined = chatModel.createSomeoneJoined(someone)
            adapter.addList(someoneJoined)
        }

    }

    override fun removeChatsForMember(id: String) {
        adapter.removeChats(id)
    }

    override fun unblockChatsForMember(id: String) {
        adapter.unblockChats(id)
    }

    override fun setBlockList(blockList: ArrayList<BlockListModel>) {
        adapter.setBlockList(blockList)
    }

    override fun setUserCount(count: String) {
        view?.user_counter?.text = count
    }

    /**
     * timeWhenStopped holds base minus now, a negative elapsed time. Example: stopped after 90 s
     * it is -90000, so base becomes now - 90000 and the display resumes at 00:01:30.
     */
    override fun startTimer() {
        view?.time?.base = SystemClock.elapsedRealtime() + MainApplication.appData.timeWhenStopped
        view?.time?.start()
    }

    override fun userClicked(chatBoxLogsModel: ChatBoxLogsModel) {

        (activity as BroadcastActivity2).showDialogBlockUser(
            chatBoxLogsModel.maleMemberId,
            chatBoxLogsModel.mmImgUrl,
            chatBoxLogsModel.mmName
        )
    }

    /**
     * Keeps the full list in appData for setChatLogs. An addedCount of -1 always scrolls.
     * Otherwise it scrolls only on the first load or when the user was at the bottom. Example: 47
     * items, 3 added, 50 total. The threshold is 50 - 4 = 46, the old last index, so a user
     * viewing item 46 follows the new chat while one at item 40 stays put.
     */
    override fun itemsUpdated(all: ArrayList<ChatBoxLogsModel>, isInitial: Boolean, addedCount: Int) {

        MainApplication.appData.broadcastChats = all

        view?.viewer_chat_recycler?.layoutManager?.apply {
            val layoutManager = this as LinearLayoutManager
            if(addedCount == -1) {
                scrollBottom()

            } else {
                val lastVisiblePosition: Int = layoutManager.findLastVisibleItemPosition()
                if ((lastVisiblePosition >= (adapter.itemCount -(addedCount + 1)) || isInitial)) {
                    scrollBottom()
                }
            }

        }
    }

    /**
     * Skips scrolling when the list is empty.
     */
    private fun scrollBottom() {
        if (adapter.itemCount - 1 >= 0) {
            view?.viewer_chat_recycler?.scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private fun hideKeyboard(v: View?) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
    }

    /**
     * Formats elapsed milliseconds as zero-padded hh:mm:ss. Example: 3,725,000 ms gives h = 1, m =
     * 2, s = 5, so 01:02:05.
     */
    override fun onChronometerTick(chronometer: Chronometer) {

        val time = SystemClock.elapsedRealtime() - chronometer.base

        val h = (time / 3600000)
        val m = ((time - h * 3600000) / 60000)
        val s = ((time - h * 3600000 - m * 60000) / 1000)

        val hh = if (h < 10) "0" + h else h.toString()
        val mm = if (m < 10) "0" + m else m.toString()
        val ss = if (s < 10) "0" + s else s.toString()
        val t = "$hh:$mm:$ss"

        activity?.runOnUiThread { view?.time?.text = t }

        // Saved on every tick so startTimer can resume from this point.
        MainApplication.appData.timeWhenStopped = chronometer.base - SystemClock.elapsedRealtime()

    }

}
