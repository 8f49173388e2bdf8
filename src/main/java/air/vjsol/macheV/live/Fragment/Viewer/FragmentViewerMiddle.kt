/*
 * Drives the overlay drawn over a live viewer screen: the chat list, the comment field, the
 * follow, gift and share buttons, the settings popup and a spacer that rises with the soft
 * keyboard. The host ViewerActivity2 pushes state into the fragment through FragmentListener
 * callbacks such as setDynamicViews, the chat log methods and onKeyboardHeightChanged, and the
 * fragment sends user actions back through the activity's methods. ChatAdapter reports list
 * changes through itemsUpdated, which stores the full list in app data and decides whether to
 * scroll to the newest entry. onCreateView must run before any callback, because it creates the
 * adapter and registers this fragment with the activity.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.ChatAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.Model.Viewer2.ChatBoxLogsModel
import air.vjsol.macheV.live.Model.Viewer2.ViewerModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Animation.AnimationHelper
import air.vjsol.macheV.live.Utility.Utility
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single onClick handles every clickable control, chosen by view id, and the ChatAdapter
 * callbacks report list changes and taps on chat users.
 */
class FragmentViewerMiddle:Fragment(),ViewerActivity2.FragmentListener,ChatAdapter.ChatAdapterCallback,View.OnClickListener{
    /**
     * Set in onCreateView by casting the host activity, so the fragment may only be hosted by
     * ViewerActivity2; any other host throws a ClassCastException there.
     */
    private lateinit var viewerActivity:ViewerActivity2
    /**
     * This and the adapter are created only when context is non-null in onCreateView; reading
     * either before that throws UninitializedPropertyAccessException.
     */
    private lateinit var animationHelper:AnimationHelper
    private lateinit var adapter:ChatAdapter
    /**
     * Copied from the model in setDynamicViews; initViews hides the reflect option while it is
     * true.
     */
    private var isRadio = false
    /**
     * Always set together with isNextLive, as its opposite.
     */
    private var isSuccess = false
    /**
     * Measured pixel height of the offset spacer, read after layout; it stays 0 until the first
     * posted measurement runs, and the keyboard handler adds a third of it to the spacer height.
     */
    private var defaultHeight = 0
    /**
     * While true, background taps only clear focus and skip the heart animation.
     */
    private var isNextLive = false
    /**
     * Mirrors the comment field's focus listener; onKeyboardHeightChanged ignores height reports
     * unless this is true or the send button is visible.
     */
    private var commentHasFocus = false
    /**
     * Used only as a parser that turns JSON chat payloads into ChatBoxLogsModel lists.
     */
    private var chatModel:ChatBoxLogsModel =
        ChatBoxLogsModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_viewer_middle,container,false)
        context?.let {
            animationHelper = AnimationHelper(view,it)
            adapter = ChatAdapter(it,false,this)
        }
        // Vertical and not reversed, so the newest entry sits at the last index, which
        // scrollBottom targets.
        val layoutManager = LinearLayoutManager(activity,RecyclerView.VERTICAL,false)
        view.findViewById<RecyclerViewEmptySupport>(R.id.viewer_chat_recycler).layoutManager = layoutManager
        view.findViewById<RecyclerViewEmptySupport>(R.id.viewer_chat_recycler).adapter = adapter
        viewerActivity = activity as ViewerActivity2
        // From here on, the activity's keyboard and data callbacks reach this fragment.
        viewerActivity.setFragmentKeyboardListener(this)
        // The fragment's view property is not set until onCreateView returns, so the view lookups
        // inside are skipped on this call; onResume repeats it once the view exists.
        setDefaultHeight()
        setListners(view)
        return view
    }

    /**
     * Routes every clickable control to onClick, then adds focus and key handling to the comment
     * field.
     */
    private fun setListners(view:View){
        view.findViewById<FrameLayout>(R.id.touch_outside).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.main_container).setOnClickListener(this)

        view.findViewById<ImageButton>(R.id.ib_relaod).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.talent_profile).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.settings).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.ib_follow).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.close).setOnClickListener(this)

        view.findViewById<LinearLayout>(R.id.ll_animation).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_block_list).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_reflect).setOnClickListener(this)

        view.findViewById<ImageButton>(R.id.ib_gifting).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.ib_twitter_share).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.ll_adjust_brightness).setOnClickListener(this)


        view.findViewById<TextView>(R.id.tv_send).setOnClickListener(this)
        view.findViewById<TextView>(R.id.event_name).setOnClickListener(this)

        view.findViewById<RelativeLayout>(R.id.ll_comment_container).setOnClickListener(this)

        // The safe call lets a layout without this view pass without error.
        view.findViewById<View>(R.id.chat_tap_catcher)?.setOnClickListener(this)

        // Commenting requires login: a guest who focuses the field gets the login dialog and focus
        // moves to the main container. Losing focus for any reason hides the keyboard and empties
        // the field, so an unsent draft is discarded.
        view.findViewById<EditText>(R.id.et_comment).onFocusChangeListener = object :View.OnFocusChangeListener{
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                commentHasFocus = hasFocus
                if(hasFocus){
                    if(!MainApplication.preferencesManager.isUserLoggedIn()){
                        viewerActivity.showDialogActionLoginRequired("comment")
                        v.clearFocus()
                        view.findViewById<LinearLayout>(R.id.main_container).requestFocus()
                    }
                }
                if(!hasFocus){
                    hideKeyboard(v)
                    view.findViewById<EditText>(R.id.et_comment).setText("")
                    view.findViewById<EditText>(R.id.et_comment).clearFocus()
                }
                // The settings popup is closed on every focus change, gained or lost.
                view.findViewById<LinearLayout>(R.id.settings_toggle)?.setVisibility(View.INVISIBLE)
            }
        }

        // Enter sends only on ACTION_UP, so a single press does not send twice. Returning false
        // leaves the key event unconsumed.
        view.findViewById<EditText>(R.id.et_comment).setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    if(event.action == KeyEvent.ACTION_UP){
                        view.findViewById<TextView>(R.id.tv_send).performClick()
                    }
                }
                return false
            }

        })
    }

    /**
     * After the matching branch runs, the settings popup is hidden for every id except settings
     * itself, so the settings button toggles the popup while other taps dismiss it. The early
     * returns in the background branches skip that final hide.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_send -> {validateSend()}
            R.id.settings -> {
                view?.findViewById<EditText>(R.id.et_comment)?.clearFocus()
                togglerSettings()
            }
            R.id.ib_follow -> {requestFollow()}
            R.id.ib_gifting -> {giftingPressed()}
            R.id.event_name -> {toggleEventName()}
            R.id.touch_outside -> {transferFocus()}
            R.id.ll_reflect -> {reflectSettingPressed()}
            // Closing proceeds only when the activity reports that its dialog is dismissed.
            R.id.close -> { if(viewerActivity.isDialogDismiss()) viewerActivity.closePressed() }
            R.id.ll_block_list -> {blockSettingPressed()}
            R.id.ib_twitter_share -> {twiiterSharePressed()}
            R.id.ll_animation ->{
                animationSettingPressed()
            }
            R.id.ib_relaod ->{
                viewerActivity.callReloadVideo()
            }
            R.id.ll_adjust_brightness ->{
                brightnessSettingPressed()
            }
            // A tap on the background leaves the comment field and, unless the stream is in the
            // next-live state, plays the heart animation.
            R.id.main_container ->{
                transferFocus()
                if(isNextLive){
                    return
                }
                animationHelper.showHeartAnimation()
            }
            R.id.talent_profile ->{
                view?.findViewById<EditText>(R.id.et_comment)?.clearFocus()
                viewerActivity.showTalentProfile()
            }
            R.id.chat_tap_catcher ->{
                transferFocus()
                if(isNextLive){
                    return
                }
                animationHelper.showHeartAnimation()
            }
            R.id.ll_comment_container ->{
                transferFocus()
            }
        }
        if(v?.id != R.id.settings){
            view?.findViewById<LinearLayout>(R.id.settings_toggle)?.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Re-measures the spacer, refreshes the settings rows from preferences (login or animation
     * state may have changed while paused) and jumps the chat to its newest entry.
     */
    override fun onResume() {
        super.onResume()
        setDefaultHeight()
        initViews()
        scrollBottom()
    }

    /**
     * Sets the spacer to its dimension height, then posts a read of the measured height so it runs
     * after layout; the elvis keeps the previous value if the view is gone by then.
     */
    private fun setDefaultHeight(){
        val height = resources.getDimensionPixelSize(R.dimen.offset_height)
        view?.findViewById<View>(R.id.offset)?.layoutParams?.height = height
        view?.findViewById<View>(R.id.offset)?.post{
            defaultHeight = view?.findViewById<View>(R.id.offset)?.height ?: defaultHeight
        }
    }

    /**
     * Rebuilds the settings popup and gift button from preferences; it runs on resume and on every
     * settings toggle.
     */
    private fun initViews(){
        val isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
        val isAnimationEnabled = MainApplication.preferencesManager.isAnimationEnabled()

        view?.findViewById<ImageButton>(R.id.ib_gifting)?.isSelected = isLoggedIn
        // Gift icon is tinted white for logged-in users and grey otherwise, and isSelected carries
        // the same login state.
        val color = if(isLoggedIn){R.color.white}else{ R.color.mv96ACB0}
        view?.findViewById<ImageButton>(R.id.ib_gifting)?.imageTintList = context?.let {
            ContextCompat.getColorStateList(it,color)
        }

        // The block list row is shown only to logged-in users; mute and brightness rows are always
        // hidden here.
        view?.findViewById<LinearLayout>(R.id.ll_block_list)?.visibility =if(isLoggedIn){View.VISIBLE}else{ View.GONE}
        view?.findViewById<LinearLayout>(R.id.ll_animation)?.background = null
        view?.findViewById<LinearLayout>(R.id.ll_mute)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.ll_adjust_brightness)?.visibility = View.GONE

        view?.findViewById<LinearLayout>(R.id.ll_reflect)?.visibility = if(isRadio){View.GONE}else{View.VISIBLE}

        if(isAnimationEnabled){
            view?.findViewById<ImageView>(R.id.iv_animation_indicator)?.imageTintList = context?.let {
                ContextCompat.getColorStateList(it,R.color.eb008c)}
            view?.findViewById<TextView>(R.id.tv_animation_indicator)?.text = context?.getString(R.string.animation_on)
        }else{
            view?.findViewById<ImageView>(R.id.iv_animation_indicator)?.imageTintList = context?.let {
                ContextCompat.getColorStateList(it,R.color.mv96ACB0)}
            view?.findViewById<TextView>(R.id.tv_animation_indicator)?.text = context?.getString(R.string.animation_off)
        }
    }

    /**
     * maxLines of 1 marks the collapsed state. Expanding allows 10 lines at unlimited width.
     * Collapsing goes back to one line, with width capped by a dimension in portrait and unlimited
     * in landscape.
     */
    private fun toggleEventName(){
        val isSmallSize = view?.findViewById<TextView>(R.id.event_name)?.maxLines == 1
        if(isSmallSize){
            view?.findViewById<TextView>(R.id.event_name)?.maxLines = 10
            view?.findViewById<TextView>(R.id.event_name)?.maxWidth = Int.MAX_VALUE
        }else{
            view?.findViewById<TextView>(R.id.event_name)?.maxLines = 1
            if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
                view?.findViewById<TextView>(R.id.event_name)?.maxWidth = resources.getDimensionPixelSize(R.dimen._190sdp)
            }else{
                view?.findViewById<TextView>(R.id.event_name)?.maxWidth = Int.MAX_VALUE
            }
        }
    }

    /**
     * Send is disabled while the text is handled and re-enabled at the end. Blank text is not sent
     * and stays in the field; for example, "   " fails isNotBlank and nothing happens.
     */
    private fun validateSend(){
        view?.findViewById<TextView>(R.id.tv_send)?.isEnabled = false
        val comment = view!!.findViewById<EditText>(R.id.et_comment).text.toString()
        if(comment.isNotBlank()){
            viewerActivity.sendChat(comment)
            // Clearing focus runs the focus listener, which hides the keyboard and empties the
            // field, and then the main container takes focus.
            view!!.findViewById<EditText>(R.id.et_comment).clearFocus()
            view!!.findViewById<EditText>(R.id.et_comment).setText("")
            view?.findViewById<LinearLayout>(R.id.main_container)?.requestFocus()
        }
        view?.findViewById<TextView>(R.id.tv_send)?.isEnabled = true
    }
    /**
     * Each settings option acts and then calls togglerSettings; because the popup was visible when
     * the option was tapped, the toggle closes it.
     */
    private fun brightnessSettingPressed(){
        viewerActivity.showAdjustBrightness()
        togglerSettings()
    }
    private fun animationSettingPressed(){
        toggleAnimation()
        togglerSettings()
    }
    private fun blockSettingPressed(){
        viewerActivity.showBlockedUsers()
        togglerSettings()
    }
    private fun reflectSettingPressed(){
        viewerActivity.callFlipVideo()
        togglerSettings()
    }
    /**
     * Guests get the login dialog tagged with the action name, and only logged-in users reach the
     * gift screen.
     */
    private fun giftingPressed(){
        val isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
        if(!isLoggedIn){
            viewerActivity.showDialogActionLoginRequired("gifting")
        }else{
            viewerActivity.showGifting()
        }
    }
    /**
     * For logged-in users the share prompt bubble is hidden before the activity starts the share.
     */
    private fun twiiterSharePressed(){
        val isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
        if(!isLoggedIn){
            viewerActivity.showDialogActionLoginRequired("twitter_share")
        }else{
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.animate()?.alpha(0f)?.setDuration(500)
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.GONE
            viewerActivity.shareTwitter()
        }
    }
    /**
     * For a logged-in user the button is disabled and shows a grey filled heart until onFollowed
     * re-enables it. The activity is called in every case with the current login flag, so it can
     * handle guests itself.
     */
    private fun requestFollow(){
        var isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
        if(isLoggedIn){
            view?.findViewById<ImageButton>(R.id.ib_follow)?.isEnabled = false
            view?.findViewById<ImageButton>(R.id.ib_follow)?.setImageResource(R.drawable.uf622_heart_b)
            view?.findViewById<ImageButton>(R.id.ib_follow)?.imageTintList = context?.let {
                ContextCompat.getColorStateList(it, R.color.mv9aabaf)
            }
        }
        if(activity is ViewerActivity2){
            isLoggedIn = MainApplication.preferencesManager.isUserLoggedIn()
            viewerActivity.requestFollow(isLoggedIn)
        }
    }

    /**
     * Focus goes to the container first, so clearing the comment field leaves focus on the
     * container and the field's focus listener runs its hide-and-clear step.
     */
    private fun transferFocus(){
        view?.findViewById<LinearLayout>(R.id.main_container)?.requestFocus()
        view?.findViewById<EditText>(R.id.et_comment)?.clearFocus()
    }
    /**
     * Reruns initViews so the popup reflects current preferences, then flips its visibility
     * between VISIBLE and INVISIBLE.
     */
    private fun togglerSettings(){
        initViews()
        val shouldShow = view?.findViewById<LinearLayout>(R.id.settings_toggle)?.visibility == View.VISIBLE
        if(shouldShow){
            view?.findViewById<LinearLayout>(R.id.settings_toggle)?.visibility = View.INVISIBLE
        }else{
            view?.findViewById<LinearLayout>(R.id.settings_toggle)?.visibility = View.VISIBLE
        }
    }

    /**
     * Flips the stored animation preference, reads the new value back, recolours the indicator,
     * updates its label and posts an on or off notification through the activity.
     */
    private fun toggleAnimation(){
        MainApplication.preferencesManager.setAnimationEnabled(!MainApplication.preferencesManager.isAnimationEnabled())
        val enabled = MainApplication.preferencesManager.isAnimationEnabled()
        view?.findViewById<ImageView>(R.id.iv_animation_indicator)?.imageTintList = context?.let {
            ContextCompat.getColorStateList(it,if(enabled){R.color.eb008c}else{R.color.mv96ACB0})
        }
        val resource = if(enabled){R.string.animation_on}else{R.string.animation_off}
        view?.findViewById<TextView>(R.id.tv_animation_indicator)?.text = context?.getString(resource)
        val notif = if(enabled){R.string.notif_animation_on}else{R.string.notif_animation_off}
        val text = context?.getString(notif)
        if(text != null && activity is ViewerActivity2){
            viewerActivity.showNotification(text)
        }
    }

    /**
     * Main render entry from the activity. It copies the status flags, then fills the memo, share
     * bubble, mute indicator, talent info and follow state, and finally adjusts the controls for
     * success or failure and for the model's reason.
     */
    override fun setDynamicViews(model: ViewerModel) {
        isSuccess = model.isSuccess
        isRadio = model.isRadio
        isNextLive = !model.isSuccess
        updateMemo(model.talentMemo)
        // Two bubble prompts, both only for non-talent users with smileRemain below 10000. The
        // first needs twitterLinkBonus and both tokens blank. The second needs
        // canReceiveTwitterPostSmile and both tokens present. Each clears its model flag so the
        // same model does not show it again. For example, smileRemain of 10000 hides the bubble.
        if(model.twitterLinkBonus && !MainApplication.preferencesManager.isTalent && MainApplication.preferencesManager.smileRemain < 10000 && MainApplication.preferencesManager.accessToken.isBlank() && MainApplication.preferencesManager.accessTokenSecret.isBlank()){
            model.twitterLinkBonus = false
            view?.findViewById<TextView>(R.id.tv_share_twitter_top)?.text = context?.getString(R.string.txt_initial_collabo)
            view?.findViewById<TextView>(R.id.tv_share_twitter_bottom)?.text = context?.getString(R.string.txt_smile)

            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.VISIBLE
        }else if(model.canReceiveTwitterPostSmile && !MainApplication.preferencesManager.isTalent && MainApplication.preferencesManager.smileRemain < 10000 && !(MainApplication.preferencesManager.accessToken.isBlank() || MainApplication.preferencesManager.accessTokenSecret.isBlank())){
            model.canReceiveTwitterPostSmile = false
            view?.findViewById<TextView>(R.id.tv_share_twitter_top)?.text = context?.getString(R.string.txt_first_link)
            view?.findViewById<TextView>(R.id.tv_share_twitter_bottom)?.text = context?.getString(R.string.txt_smile_500)

            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.VISIBLE
        }
        else{
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.GONE
        }
        view?.findViewById<TextView>(R.id.muted_indicator)?.visibility = if(MainApplication.appData.isMuted()){View.VISIBLE}else{View.GONE}
        view?.findViewById<TextView>(R.id.talent_name)?.text = model.talentName
        // shouldShow is false, so the initial render posts no follow notification.
        onFollowed(model.isFollowed,model.talentFollowerCount,false)
        view?.findViewById<TextView>(R.id.event_name)?.text = model.eventName
        // An empty event name hides the label.
        view?.findViewById<TextView>(R.id.event_name)?.visibility = if(model.eventName.length > 0){View.VISIBLE}else{View.GONE}
        view?.findViewById<ImageButton>(R.id.ib_twitter_share)?.visibility = if(MainApplication.preferencesManager.isTalent){View.GONE}else{View.VISIBLE}
        view?.findViewById<CircleImageView>(R.id.talent_image)?.let {
            Picasso.get().load(model.talentImageUrl).fit().placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture).centerCrop().into(it)
        }

        // This must run before the reason checks below, which override parts of what it sets.
        if(isSuccess){
            changeViewsOnSuccess()
        }else{
            changeViewsOnFailure()
        }

        // Paid broadcasts disable follow and profile after changeViewsOnSuccess has enabled them;
        // next_live replaces the event name with the footer.
        if(model.reason == "paid_minute_broadcast" || model.reason == "paid_ticket_broadcast"){
            changeViewsPaid()
        }else if(model.reason == "next_live"){
            changeViewsNextLive(model.nextLive)
        }
    }

    private fun changeViewsOnSuccess(){
        view?.findViewById<ImageButton>(R.id.ib_gifting)?.visibility =View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.comment_container)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.next_live_footer)?.visibility = View.GONE

        view?.findViewById<ImageButton>(R.id.ib_relaod)?.visibility = View.VISIBLE
        view?.findViewById<ImageButton>(R.id.settings)?.visibility = View.VISIBLE
        view?.findViewById<ImageButton>(R.id.ib_follow)?.isEnabled = true
        view?.findViewById<LinearLayout>(R.id.talent_profile)?.isEnabled = true
    }
    /**
     * Hides sharing, gifting and the comment box; reload and settings use INVISIBLE, so they keep
     * their layout space.
     */
    private fun changeViewsOnFailure(){
        view?.findViewById<ImageButton>(R.id.ib_twitter_share)?.visibility = View.GONE
        view?.findViewById<ImageButton>(R.id.ib_gifting)?.visibility = View.GONE

        view?.findViewById<ImageButton>(R.id.ib_relaod)?.visibility = View.INVISIBLE
        view?.findViewById<ImageButton>(R.id.settings)?.visibility = View.INVISIBLE
        view?.findViewById<LinearLayout>(R.id.comment_container)?.visibility = View.GONE
    }

    private fun changeViewsNextLive(nextLive:String){
        view?.findViewById<TextView>(R.id.event_name)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.next_live_footer)?.visibility = View.VISIBLE
        // The footer string is formatted with nextLive as its argument.
        view?.findViewById<TextView>(R.id.next_live_footer)?.text = getString(R.string.txt_next_live,nextLive)
    }
    private fun changeViewsPaid(){
        view?.findViewById<ImageButton>(R.id.ib_follow)?.isEnabled = false
        view?.findViewById<LinearLayout>(R.id.talent_profile)?.isEnabled = false
    }

    /**
     * Uses the same conditions as the second bubble branch of setDynamicViews, fading the bubble
     * in or out, but resets no model flag.
     */
    override fun canReceiveTwitterBonusChanged(twitterBonus:Boolean){
        if(twitterBonus && (!MainApplication.preferencesManager.isTalent && MainApplication.preferencesManager.smileRemain < 10000 && !(MainApplication.preferencesManager.accessToken.isBlank() || MainApplication.preferencesManager.accessTokenSecret.isBlank()))){
            view?.findViewById<TextView>(R.id.tv_share_twitter_top)?.text = context?.getString(R.string.txt_first_link)
            view?.findViewById<TextView>(R.id.tv_share_twitter_bottom)?.text = context?.getString(R.string.txt_smile_500)

            view?.findViewById<LinearLayout>(R.id.share_bubble)?.animate()?.alpha(1f)?.setDuration(500)
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.VISIBLE
        }
        else{
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.animate()?.alpha(0f)?.setDuration(500)
            view?.findViewById<LinearLayout>(R.id.share_bubble)?.visibility = View.GONE
        }
    }

    override fun updateMemo(memo: String) {
        view?.findViewById<TextView>(R.id.memo)?.text = memo
        // An empty memo hides the label.
        view?.findViewById<TextView>(R.id.memo)?.visibility =if(memo.length==0){View.GONE}else{View.VISIBLE}
    }

    override fun onAudioChanged(isMuted:Boolean){
        view?.findViewById<TextView>(R.id.muted_indicator)?.visibility =if(isMuted){View.VISIBLE}else{View.GONE}
    }

    /**
     * Resizes the spacer so the comment bar sits above the keyboard. The height is the keyboard
     * height plus the navigation bar height (only when the system dimension exists, there is no
     * hardware menu key and the bar is at the bottom) plus a third of defaultHeight. For example,
     * 800 + 126 + 150/3 = 976. A height of 0 restores defaultHeight and hides send and the
     * outside-touch layer.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        if(!commentHasFocus && view?.findViewById<TextView>(R.id.tv_send)?.visibility != View.VISIBLE){return}
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen",
            "android")
        var navigationHeight = if(resourceId > 0 && !ViewConfiguration.get(context).hasPermanentMenuKey() && Utility.isSystemBarOnBottom(context)){ resources.getDimensionPixelSize(resourceId) }else{0}

        // The cast assumes the spacer's parent is a RelativeLayout.
        val params = view?.findViewById<View>(R.id.offset)?.layoutParams as RelativeLayout.LayoutParams
        params.height = if(height>0){height+navigationHeight+(defaultHeight/3)}else{defaultHeight}
        view?.findViewById<View>(R.id.offset)?.layoutParams = params
        view?.findViewById<TextView>(R.id.tv_send)?.visibility = if(height>0){View.VISIBLE}else{View.GONE}
        view?.findViewById<FrameLayout>(R.id.touch_outside)?.visibility = if(height>0){View.VISIBLE}else{View.GONE}
    }

    /**
     * Shows the count string as given, picks the filled or outline heart and its tint from
     * isFollowed, optionally posts a fixed message for the new state, and re-enables the button
     * that requestFollow disabled.
     */
    override fun onFollowed(isFollowed: Boolean, count: String,shouldShow:Boolean) {
        view?.findViewById<TextView>(R.id.follower_count)?.text = count
        var res = if(isFollowed){R.drawable.uf622_heart_b}else{R.drawable.uf621_heart}
        view?.findViewById<ImageButton>(R.id.ib_follow)?.setImageResource(res)


        res = if(isFollowed){R.color.mvFA619A}else{R.color.white}
        val colorState = context?.let { ContextCompat.getColorStateList(it,res) }
        view?.findViewById<ImageButton>(R.id.ib_follow)?.imageTintList = colorState
        val text = if(isFollowed){"フォローしました"}else{"フォローを解除しました"}

        if(shouldShow){viewerActivity.showNotification(text)}

        view?.findViewById<ImageButton>(R.id.ib_follow)?.isEnabled = true
    }

    /**
     * A chat list already cached in app data takes precedence over the JSON, so a recreated
     * fragment shows the stored history. That cache is written by itemsUpdated.
     */
    override fun setChatLogs(chatLogs: JSONArray, talentMMId:String) {
        if(MainApplication.appData.getBroadcastChats() == null){
            val model = chatModel.createArrayLogs(chatLogs)
            model?.let {adapter.setList(it,talentMMId) }
        }else{
            val model = MainApplication.appData.getBroadcastChats()
            adapter.setList(model,talentMMId)
        }
    }

    /**
     * Parses and appends new entries; gift entries have their image URL logged.
     */
    override fun addChatLogs(chatLogs: JSONArray) {
        val model = chatModel.createArrayLogs(chatLogs)
        model?.let {
            for(i in it){
                if(i.logType == "gift"){Log.d("TEST",i.giftImgUrl)}
            }
            adapter.addList(it)
        }
    }

    /**
     * A join event carrying the current user's own member id is not shown.
     */
    override fun someOneJoined(someone: JSONObject) {
        if(someone.optString("male_member_id") != MainApplication.preferencesManager.maleMemberId) {
            val model = chatModel.createSomeoneJoined(someone)
            adapter.addList(model)
        }
    }

    override fun removeChatsForMember(id: String) {
        adapter.removeChats(id)
    }

    override fun unblockChatsForMember(id: String) {
        adapter.unblockChats(id)
    }

    override fun setBlockList(blockList: java.util.ArrayList<BlockListModel>) {
        adapter.setBlockList(blockList)
    }

    /**
     * Opens the block dialog for the tapped chat author with their member id, image and name.
     */
    override fun userClicked(chatBoxLogsModel: ChatBoxLogsModel) {
        if(activity is ViewerActivity2){
            viewerActivity.showDialogBlockUser(chatBoxLogsModel.maleMemberId,chatBoxLogsModel.mmImgUrl,chatBoxLogsModel.mmName)
        }
    }

    /**
     * Stores the full list in app data, then scrolls to the bottom unless the user has scrolled
     * up. An addedCount of -1 always scrolls. Otherwise, with 50 items and 3 added, the limit is
     * 46: a last visible position of 40 stays put unless isInitial, while 47 scrolls.
     */
    override fun itemsUpdated(all:ArrayList<ChatBoxLogsModel>, isInitial:Boolean, addedCount:Int) {
        MainApplication.appData.setBroadcastChats(all)

        if(view?.findViewById<RecyclerViewEmptySupport>(R.id.viewer_chat_recycler)?.layoutManager != null){
            val llm = view?.findViewById<RecyclerViewEmptySupport>(R.id.viewer_chat_recycler)?.layoutManager as LinearLayoutManager
            llm?.let {
                val max = adapter.itemCount
                if(addedCount != -1){
                    val current = llm.findLastVisibleItemPosition()
                    if(current < (max-(addedCount+1)) && !isInitial){
                        return
                    }
                }
                scrollBottom()
            }
        }
    }

    /**
     * With an empty list itemCount - 1 is -1, so no scroll happens.
     */
    private fun scrollBottom() {
        if( adapter.itemCount - 1 >= 0)
            view?.findViewById<RecyclerViewEmptySupport>(R.id.viewer_chat_recycler)?.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private fun hideKeyboard(v : View?){
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(view)
    }

    override fun onDestroy() {
        // Runs before super.onDestroy while the fragment's context and view are still reachable.
        hideKeyboard(view)
        super.onDestroy()
    }

}
