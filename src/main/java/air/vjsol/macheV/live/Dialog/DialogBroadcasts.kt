/*
 * Builds Android Dialog objects for the app's popups and returns them unshown, so the caller must
 * call show(). Each builder follows the same order: create the Dialog with a style, call
 * setDialogWindow, inflate a layout, bind data and dismiss listeners, then setContentView. Only
 * the gifting input builder keeps its dialog and view in fields. onDown later reads that view,
 * through the OnKeyboardDown callback the input field receives, to reset the shifted layout with
 * requestDialogLayout. So onDown depends on showGiftingInputDialog having run first.
 */
package air.vjsol.macheV.live.Dialog

import air.vjsol.macheV.live.CustomView.CustomEditTextCallback
import air.vjsol.macheV.live.Interface.OnKeyboardDown
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentModel
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.KeyboardUtils

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds the Activity used as Context for every dialog, inflater, string lookup and keyboard
 * helper. It implements OnKeyboardDown so the gifting input field can report keyboard closure back
 * here.
 */
class DialogBroadcasts(private val activity: Activity) : OnKeyboardDown {
    /**
     * Set only by showGiftingInputDialog, which overwrites it on each call.
     */
    private var dialog: Dialog? = null
    /**
     * The most recent gifting input view. onDown casts it to ViewGroup, so it must be non-null
     * before that callback fires.
     */
    private var dialogView: View? = null

    /**
     * Message dialog. When cancellable, a tap on the outer container dismisses it; otherwise
     * back-key cancel is turned off and the container gets no listener. In both cases tv_cancel is
     * made visible and dismisses.
     */
    fun showDialogBroadcast(content: String, cancellable: Boolean): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_NoTitleBar)
        setDialogWindow(dialog)

        // Before setContentView the dialog has no content, so the parentView lookup finds nothing.
        // With attachToRoot false, the view is inflated without being added anywhere.
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_broadcast,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        val dialogContent = dialogView.findViewById<TextView>(R.id.dialog_content)
        dialogContent.text = content

        if (cancellable) {
            val container = dialogView.findViewById<LinearLayout>(R.id.ll_container_dialog)
            container.setOnClickListener { dialog.dismiss() }
        } else {
            dialog.setCancelable(false)
        }
        val tvCancel: TextView = dialogView.findViewById(R.id.tv_cancel)
        tvCancel.visibility = View.VISIBLE
        dialogView.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                dialog.dismiss()
            }
        dialog.setContentView(dialogView)
        return dialog
    }
    /**
     * Same flow as showDialogBroadcast, using the titled layout and filling dialog_title as well
     * as dialog_content.
     */
    fun showDialogWithTitle(title: String, content: String, cancellable: Boolean): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_NoTitleBar)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_broadcast_with_title,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.text = title
        val dialogContent = dialogView.findViewById<TextView>(R.id.dialog_content)
        dialogContent.text = content
        if (cancellable) {
            val container = dialogView.findViewById<LinearLayout>(R.id.ll_container_dialog)
            container.setOnClickListener { dialog.dismiss() }
        } else {
            dialog.setCancelable(false)
        }
        val tvCancel: TextView = dialogView.findViewById(R.id.tv_cancel)
        tvCancel.visibility = View.VISIBLE
        dialogView.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                dialog.dismiss()
            }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Block confirmation showing the user's avatar and name. Both a container tap and tv_cancel
     * dismiss it.
     */
    fun showBlockDialog(imageUrl: String, name: String): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)

        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_block_user,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        // Picasso scales the image to the circle view and centre-crops it, showing the default
        // profile picture while loading and again if the load fails.
        Picasso.get()
            .load(imageUrl)
            .fit()
            .centerCrop()
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(dialogView.findViewById<View>(R.id.civ_blocked_image) as CircleImageView)
        val userName = dialogView.findViewById<TextView>(R.id.tv_user_name)
        userName.text = name

        val container = dialogView.findViewById<LinearLayout>(R.id.ll_container_dialog)
        container.setOnClickListener { dialog.dismiss() }
        (dialogView.findViewById(R.id.tv_cancel) as TextView).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Tweet composer prefilled with a string formatted with talentName. It shows the stored
     * Twitter profile icon, a 200x200 Fresco preview of talentImgUrl, and a live
     * remaining-character counter.
     */
    fun showTwitterDialog(talentImgUrl: String, talentName: String): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)

        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_twitter,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        val tweetMessage = dialogView.findViewById<EditText>(R.id.tweet_message)
        tweetMessage.setText(activity.getString(R.string.txt_default_tweet, talentName))
        // The character budget is 258 minus the length of a newline plus talentImgUrl. For
        // example, a 40-character URL gives 258 - 41 = 217.
        val maxLength = 258 - ("\n" + talentImgUrl).length
        Picasso.get()
            .load(MainApplication.preferencesManager.twitterImage)
            .fit()
            .centerCrop()
            .placeholder(R.drawable.default_profile_picture)
            .error(R.drawable.default_profile_picture)
            .into(dialogView.findViewById<CircleImageView>(R.id.tweet_profile_icon))

        // parseUriOrNull gives null for a string it cannot parse. The 200x200 resize keeps the
        // decoded bitmap small.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(talentImgUrl))
            .setResizeOptions(ResizeOptions(200, 200))
            .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
            .build()
        // Passing the view's current controller as the old one lets Fresco reuse it instead of
        // building from scratch.
        val controller: DraweeController = Fresco.newDraweeControllerBuilder()
            .setOldController(dialogView.findViewById<SimpleDraweeView>(R.id.tweet_image).controller)
            .setImageRequest(imageRequest)
            .build()
        dialogView.findViewById<SimpleDraweeView>(R.id.tweet_image).controller = controller

        // Shared between the two watcher callbacks. onTextChanged sets it after an edit, and the
        // next beforeTextChanged reads it.
        var preventChange = false
        val jpRegex = activity.getString(R.string.txt_japanese_regex)
        dialogView.findViewById<EditText>(R.id.tweet_message).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Once the budget is reached, any edit that inserts more characters than it
                // removes (after > count) writes the pre-edit text back and puts the cursor at
                // start + count. Edits that only delete still pass.
                if (preventChange && after > count) {
                    dialogView.findViewById<EditText>(R.id.tweet_message).setText(s)
                    dialogView.findViewById<EditText>(R.id.tweet_message).setSelection(start + count)
                }
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Characters matching the Japanese pattern count double toward the limit
                s.toString().replace(jpRegex.toRegex(), "").length.let {
                    // it is the count of characters left after removing regex matches, so the
                    // matched characters are s.length - it and count twice. For example, 2 plain
                    // and 3 matched characters give 2 + 3*2 = 8.
                    val length = it + (s.length - it) * 2
                    val remaining = maxLength - length
                    // A negative remainder is shown as "0". With maxLength 217 and length 8, the
                    // counter shows 209.
                    dialogView.findViewById<TextView>(R.id.limit_count).text = (if (remaining < 0) "0" else remaining).toString()
                    // True when length >= maxLength, which blocks further growth on the next edit.
                    preventChange = length >= maxLength
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })

        // A tap on the outer container or on tweet_cancel closes the composer.
        dialogView.findViewById<LinearLayout>(R.id.ll_container_dialog).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.tweet_cancel).setOnClickListener { dialog.dismiss() }


        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Gift purchase input showing the gift image, name, price, unit, note and an input field.
     * Unlike the other builders, it records the dialog and view in the fields so onDown can reach
     * them.
     */
    fun showGiftingInputDialog(model: GiftingModel): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_gifting_input,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.imgUrl))
            .setResizeOptions(ResizeOptions(200, 200))
            .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
            .build()
        val controller: DraweeController = Fresco.newDraweeControllerBuilder()
            .setOldController(
                (dialogView.findViewById(R.id.gift_image) as SimpleDraweeView).controller
            )
            .setImageRequest(imageRequest)
            .build()
        (dialogView.findViewById(R.id.gift_image) as SimpleDraweeView).controller = controller

        dialogView.findViewById<TextView>(R.id.gift_name).text = model.name
        // The isSmile flag picks the currency icon shown beside the price.
        val giftType = if (model.isSmile) R.drawable.icon_smile else R.drawable.icon_point
        dialogView.findViewById<ImageView>(R.id.point_type_indicator).setImageResource(giftType)
        dialogView.findViewById<TextView>(R.id.gift_price).text = model.price
        dialogView.findViewById<TextView>(R.id.unit).text = model.unit
        dialogView.findViewById<TextView>(R.id.note).text = model.note
        // The model's label becomes the input's hint.
        dialogView.findViewById<CustomEditTextCallback>(R.id.gift_input).setHint(model.label)


        // Used by the key listener below to close the keyboard for this dialog's window.
        val utils = KeyboardUtils(activity)
        // The orientation is read once while the dialog is built. A rotation after that does not
        // change isLandscape.
        val orientation = activity.resources.configuration.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // add a listener
        dialogView.findViewById<CustomEditTextCallback>(R.id.gift_input).setListener(this)

        // Every tap on the input registers a fresh one-shot layout listener, which measures the
        // keyboard on the next layout pass and pulls the content up.
        dialogView.findViewById<CustomEditTextCallback>(R.id.gift_input).setOnClickListener {
            val dialogLayout = dialog.window?.decorView?.findViewById<View>(android.R.id.content) as ViewGroup?
            dialogLayout?.let { layout ->
                val observer = layout.viewTreeObserver
                observer?.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Shift the content up by the space the keyboard takes
                            val viewRect = Rect()
                            dialog.window?.decorView!!.getWindowVisibleDisplayFrame(viewRect)
                            // heightDiff is the content height minus the bottom of the visible
                            // frame, that is, the space the keyboard covers. With a height of 1800
                            // and a bottom of 1100, it is 700, giving a top margin of -350 in
                            // portrait and -700 in landscape.
                            val heightDiff = layout.height - viewRect.bottom
                            val container = dialogView.findViewById(R.id.sub_container) as LinearLayout
                            val params = container.layoutParams as LinearLayout.LayoutParams
                            params.topMargin = -(if (isLandscape) heightDiff else heightDiff / 2)

                            // The margin is changed on the existing params object, so a new layout
                            // is requested for it to take effect.
                            dialogView.invalidate()
                            dialogView.requestLayout()
                            // Removing the listener after its first run keeps later layout passes,
                            // including the one it just triggered, from moving the content again.
                            dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
            }
        }
        // && binds tighter than ||. ENTER therefore needs a non-null ACTION_DOWN event, while BACK
        // matches on any action or a null event. Returning true consumes the key, so BACK restores
        // the layout and hides the keyboard instead of cancelling the dialog.
        dialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (event != null && (event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                requestDialogLayout(dialogView)
                utils.closeKeyboard(dialog.window)
                return@setOnKeyListener true
            }
            false
        }

        // Assigning filters replaces any filters already on the field. The input is capped at
        // model.inputLimit characters.
        val filterValue = arrayOf<InputFilter>(InputFilter.LengthFilter(model.inputLimit))
        dialogView.findViewById<CustomEditTextCallback>(R.id.gift_input).filters = filterValue

        // A tap on the outer container dismisses the dialog.
        dialogView.findViewById<LinearLayout>(R.id.rl_container_dialog)
            .setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        // Later calls overwrite these, so onDown always acts on the latest gifting input view.
        this.dialog = dialog
        this.dialogView = dialogView
        return dialog
    }

    /**
     * Undoes the negative top margin set by the global layout listener by zeroing all margins and
     * centring the first child. The root must be a ViewGroup whose first child is a ViewGroup with
     * LinearLayout params; otherwise the casts throw. Setting layoutParams again makes the child
     * lay itself out anew.
     */
    fun requestDialogLayout(dialogView: View) {
        val parent = dialogView as ViewGroup
        val child = parent.getChildAt(0) as ViewGroup
        val params = child.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        params.gravity = Gravity.CENTER
        (parent.getChildAt(0) as ViewGroup).layoutParams = params
    }

    /**
     * Shows a static layout that is dismissed only by a tap on its container.
     */
    fun showSagawaDialog(): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)

        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_sagawa,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        dialogView.findViewById<LinearLayout>(R.id.rl_container_dialog)
            .setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Fills notification_text with message and adds no dismiss listener of its own.
     */
    fun showNotificationDialog(message: String): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_NoTitleBar)
        setDialogWindow(dialog)

        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_notification,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        dialogView?.findViewById<TextView>(R.id.notification_text)?.text = message

        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Only the close button dismisses it. Touches outside the window do not cancel it, though the
     * back key still can.
     */
    fun showDialogLoginBonus(): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_login_bonus,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        dialogView.findViewById<ImageView>(R.id.close_button).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Not cancellable by back or outside touch and has no dismiss listener, so the caller must
     * dismiss it.
     */
    fun showDialogDisconnection(): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.layout_modal_disconnection,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        return dialog
    }

    /**
     * Every builder calls this before inflating. It sets a transparent background, the standard
     * dialog animation, and the NOT_FOCUSABLE and FULLSCREEN flags. A window that keeps
     * NOT_FOCUSABLE does not take key input focus. showDialogRecommendation and showDialogShare
     * clear it afterwards.
     */
    private fun setDialogWindow(dialog: Dialog) {
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.attributes?.windowAnimations = android.R.style.Animation_Dialog
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /**
     * Same image and text binding as showGiftingInputDialog but with no input field. A tap on the
     * container dismisses it.
     */
    fun showDialogGiftingDetail(model: GiftingModel): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_gifting_details,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.imgUrl))
            .setResizeOptions(ResizeOptions(200, 200))
            .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
            .build()
        val controller: DraweeController = Fresco.newDraweeControllerBuilder()
            .setOldController(
                (dialogView.findViewById(R.id.gift_image) as SimpleDraweeView).controller
            )
            .setImageRequest(imageRequest)
            .build()
        (dialogView.findViewById(R.id.gift_image) as SimpleDraweeView).controller = controller
        dialogView.findViewById<TextView>(R.id.gift_name).text = model.name
        val giftType = if (model.isSmile) R.drawable.icon_smile else R.drawable.icon_point
        dialogView.findViewById<ImageView>(R.id.point_type_indicator).setImageResource(giftType)
        dialogView.findViewById<TextView>(R.id.gift_price).text = model.price
        dialogView.findViewById<TextView>(R.id.unit).text = model.unit
        dialogView.findViewById<TextView>(R.id.note).text = model.note
        dialogView.findViewById<LinearLayout>(R.id.rl_container_dialog)
            .setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Shows the talent's event details when hasSchedule is true; otherwise it hides the details
     * block and shows the no-event text.
     */
    fun showDialogEventSchedule(model: TalentModel): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_schedule_event,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )
        if (model.hasSchedule) {
            // Progressive rendering lets partial JPEG scans appear during the load, and autoplay
            // is off so animated images stay still.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.liveImageUrl))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()
            val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(
                    (dialogView.findViewById(R.id.event_image) as SimpleDraweeView).controller
                )
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build()
            (dialogView.findViewById(R.id.event_image) as SimpleDraweeView).controller = controller
            // Unknown states fall back to the live label. is_future with a start of 19:00 and an
            // end of 21:00 gives "19:00-21:00", and is_today puts the prefix before the same
            // range.
            val broadCastingText: String = when (model.liveBroadcast) {
                "is_live" -> "LIVE"
                "is_today" -> "本日${model.liveBroadcastStart}-${model.liveBroadcastEnd}"
                "is_future" -> "${model.liveBroadcastStart}-${model.liveBroadcastEnd}"
                else -> "LIVE"
            }
            // The badge colour follows the same three states, and an unknown state takes the live
            // colour.
            val broadCastingColor: Int = when (model.liveBroadcast) {
                "is_live" -> R.color.eb008c
                "is_today" -> R.color.dark_orange
                "is_future" -> R.color.mv55c5b9
                else -> R.color.eb008c
            }
            // Only the ticket type includes liveSpendPoints in its label. Any unrecognised charge
            // type gets the same label as free.
            val broadCastType: String = when (model.liveBroadcastChargeType) {
                "ticket" -> "${model.liveSpendPoints}pt見放題チケット制（有料）"
                "minute" -> "分課金制（有料）"
                "free" -> "無料配信"
                else -> "無料配信"
            }
            (dialogView.findViewById(R.id.schedule) as TextView).setBackgroundResource(broadCastingColor)
            (dialogView.findViewById(R.id.event_title) as TextView).text = model.liveEventName
            (dialogView.findViewById(R.id.schedule) as TextView).text = broadCastingText
            (dialogView.findViewById(R.id.text_broadcast_type) as TextView).text = broadCastType
            (dialogView.findViewById(R.id.event_detail_container) as LinearLayout)
                .visibility = View.VISIBLE
            (dialogView.findViewById(R.id.no_event) as TextView).visibility = View.GONE
        } else {
            (dialogView.findViewById(R.id.event_detail_container) as LinearLayout)
                .visibility = View.GONE
            (dialogView.findViewById(R.id.no_event) as TextView).visibility = View.VISIBLE
        }
        // Both the outer schedule container and the close button dismiss.
        dialogView.findViewById<LinearLayout>(R.id.ll_schedule).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<ImageButton>(R.id.close).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Uses its own transparent style. After setContentView it clears NOT_FOCUSABLE and
     * ALT_FOCUSABLE_IM so the window can take focus, then stretches the window to fill the screen.
     */
    fun showDialogRecommendation(): Dialog {
        val dialog = Dialog(activity, R.style.loading_dialog_transparent)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dailog_recommendation,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        dialogView.findViewById<ImageButton>(R.id.close)
            .setOnClickListener { dialog.dismiss() }

        // A tap on the container dismisses, as does the close button above.
        dialogView.findViewById<LinearLayout>(R.id.recommendation_container).setOnClickListener { dialog.dismiss() }

        dialog.setContentView(dialogView)

        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    /**
     * Share sheet with container and close-button dismissal. It clears the same focus flags as the
     * recommendation dialog but keeps the style's window size.
     */
    fun showDialogShare(): Dialog {
        val dialog = Dialog(activity, R.style.custom_dialog_full)
        setDialogWindow(dialog)
        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_share,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        dialogView.findViewById<LinearLayout>(R.id.share_container).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<ImageButton>(R.id.close).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    /**
     * Called through OnKeyboardDown by the gifting input registered with setListener(this). It
     * resets the margins on the stored view, so showGiftingInputDialog must have set dialogView
     * first.
     */
    override fun onDown() {
        requestDialogLayout(dialogView as ViewGroup)
    }

    /**
     * Review notice with bold set into text2. It cannot be cancelled by back, so only tv_cancel_r
     * dismisses it.
     */
    fun showDialogReviewNotice(bold: String): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_NoTitleBar)
        setDialogWindow(dialog)

        // Runs after setDialogWindow and replaces its transparent background with a translucent
        // white one.
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity,
            R.color.transparentWhite75)))

        val dialogView = LayoutInflater.from(activity).inflate(
            R.layout.dialog_review_notice,
            dialog.findViewById<View>(R.id.parentView) as RelativeLayout?, false
        )

        dialogView.findViewById<TextView>(R.id.text2).text = bold

        val tvCancel: TextView = dialogView.findViewById(R.id.tv_cancel_r)
        tvCancel.visibility = View.VISIBLE
        dialogView.findViewById<TextView>(R.id.tv_cancel_r).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)
        return dialog
    }

}
