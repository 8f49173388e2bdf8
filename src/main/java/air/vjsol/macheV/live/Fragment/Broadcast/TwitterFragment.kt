/*
 * Shows a dialog for composing a tweet: it pre-fills share text, previews the current talent image
 * and the user's profile picture, and posts the edited text plus the image link through
 * TwitterSNSHelper. initViews reads url once, so setTwitterProfileUrl has to be called before
 * onCreateView, and setKeys has to be called before posting. A TextWatcher recounts the message on
 * each edit, counting Japanese characters double, and updates a remaining-character label. Cancel,
 * post and tapping outside the dialog card all start the fade-out animation, whose end dismisses
 * the fragment; isAnimating blocks repeat clicks until onDismiss clears it.
 */
package air.vjsol.macheV.live.Fragment.Broadcast

import air.vjsol.macheV.live.CustomView.WrapContentDraweeView
import air.vjsol.macheV.live.DataManager.PreferencesManager
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.TwitterSNSHelper
import air.vjsol.macheV.live.Utility.Utility

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class TwitterFragment : DialogFragment(), View.OnClickListener, Animation.AnimationListener, DialogInterface.OnDismissListener {

    /**
     * Set in onAttach and used as the context for dip conversion and for loading the fade-out
     * animation.
     */
    private var activity: Activity? = null
    private val manager = PreferencesManager.getInstance(getActivity())
    private var token: String = ""
    private var secret: String = ""
    private var url: String = ""
    private var tweet: String = ""
    /**
     * True once the weighted count has reached maxCharCount; while set, beforeTextChanged pushes
     * back insertions.
     */
    private var preventChange: Boolean = false
    private var parentView: RelativeLayout? = null
    private var dialogHolder: LinearLayout? = null
    private var mImageProfile: WrapContentDraweeView? = null
    private var mImageCircle: CircleImageView? = null
    private var mtweetInput: EditText? = null
    private var mlimitCount: TextView? = null
    private var mView: View? = null
    private var snsHelper: TwitterSNSHelper? = null
    private var fadeOut: Animation? = null
    /**
     * Weighted message length computed by checkMessageLength, not the raw character count.
     */
    private var count: Int = 0
    private var nonJPLength: Int = 0
    private var jpLength: Int = 0
    /**
     * Starting budget, reduced in onCreateView by the length of the image link appended at post
     * time.
     */
    private var maxCharCount: Int = 258
    private var displayTextCount: Int = 0
    private var jpRegEx: String = ""
    private var isAnimating: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        mView = inflater.inflate(R.layout.twitter_fragment, container, false)
        jpRegEx = getString(R.string.txt_japanese_regex)
        snsHelper = getActivity()?.let { TwitterSNSHelper(it) }
        if (manager.currentTalentImage.isEmpty()) {
            manager.currentTalentImage = "https://profile-images-store.example/img/male_profile/profile_image_id/561caf68-62d0-450f-88fc-a2fc0a000004.png"
        }
        // shareTweet appends the image link after a newline, so its length comes out of the
        // budget; a 58-character link leaves 200 characters for the message.
        maxCharCount -= manager.currentTalentImage.length
        initViews()
        return mView
    }

    fun setKeys(token: String, secret: String) {
        this.token = token
        this.secret = secret
    }

    fun setTwitterProfileUrl(url: String) {
        this.url = url
    }

    fun initViews() {
        parentView = mView?.findViewById(R.id.parentView)
        mlimitCount = mView?.findViewById(R.id.limit_count)
        mtweetInput = mView?.findViewById(R.id.tweet_message)
        mImageProfile = mView?.findViewById(R.id.tweet_image)
        mImageCircle = mView?.findViewById(R.id.tweet_profile_icon)
        dialogHolder = mView?.findViewById(R.id.dialog_twitter_holder)

        // Forces the preview to a fixed 200dp square regardless of the image's own size.
        val parms: ViewGroup.LayoutParams? = mImageProfile?.layoutParams
        parms?.height = Utility.dipToPixel(activity, 200).toInt()
        parms?.width = Utility.dipToPixel(activity, 200).toInt()
        mImageProfile?.layoutParams = parms

        // Decoding is resized to 200x200 pixels to bound memory; progressive rendering lets
        // partial JPEGs show early.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(manager.currentTalentImage))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()

        // Passing the old controller lets Fresco reuse it instead of building a fresh one for the
        // view.
        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(mImageProfile?.controller)
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build()
        mImageProfile?.controller = controller
        // With no profile URL, nothing is loaded and the circle keeps whatever the layout gives
        // it.
        if (url.isNotEmpty()) {
            Picasso.get().load(url).fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_profile_picture)
                    .error(R.drawable.default_profile_picture)
                    .into(mImageCircle)
        }
        fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out)

        fadeOut?.setAnimationListener(this)
        mView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val viewRect = Rect()
                parentView?.getGlobalVisibleRect(viewRect)
                val editTextRect = Rect()
                mtweetInput?.getGlobalVisibleRect(editTextRect)
                val dialogRect = Rect()
                dialogHolder?.getGlobalVisibleRect(dialogRect)
                // A touch inside the full-screen parent but outside the dialog card counts as
                // dismissing: it hides the keyboard and fades out, unless a fade is already
                // running.
                if (event != null && viewRect.contains(event.rawX.toInt(), event.rawY.toInt()) && !dialogRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    context?.let {
                        view?.let { it1 ->
                            hideSoftKeyboard(it, it1)
                            if (!isAnimating) {
                                mView?.startAnimation(fadeOut)
                            }
                        }
                    }
                    return true
                } else if (event != null && !editTextRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    context?.let { view?.let { it1 -> hideSoftKeyboard(it, it1) } }
                    return true
                }
                return false
            }
        })

        mView?.findViewById<TextView>(R.id.tweet_cancel)?.setOnClickListener(this)
        mView?.findViewById<TextView>(R.id.tweet_post)?.setOnClickListener(this)
        mtweetInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // When the limit is already reached and the edit adds characters (after > count),
                // the field is reset to the pre-edit text and the cursor is placed at start +
                // count.
                if (preventChange) {
                    if (after > count) {
                        mtweetInput?.setText(s)
                        mtweetInput?.setSelection((start + count))
                    }
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkMessageLength(s.toString())
                // Remaining budget; a count over the limit would be negative, so the label shows 0
                // instead.
                displayTextCount = maxCharCount - this@TwitterFragment.count
                mlimitCount?.text = if (displayTextCount < 0) "0" else displayTextCount.toString()
                // Recomputed on every change so that deleting back under the limit allows typing
                // again.
                preventChange = this@TwitterFragment.count >= maxCharCount
            }

        })
        tweet = getString(R.string.twitter_share_text, manager.name)
        mtweetInput?.setText(tweet)
        checkMessageLength(tweet)
        displayTextCount = maxCharCount - count
        mlimitCount?.text = if (displayTextCount < 0) "0" else displayTextCount.toString()
    }

    // Characters matched by the Japanese pattern count twice toward the limit.
    private fun checkMessageLength(messageText: String) {
        // Stripping every match of the pattern leaves the non-Japanese part; the difference in
        // length is the Japanese part, counted twice. For "abcあい", if the pattern matches the two
        // kana, nonJPLength is 3, jpLength is 4 and count is 7.
        nonJPLength = Regex(jpRegEx).replace(messageText, "").length
        jpLength = (messageText.length - nonJPLength) * 2
        count = nonJPLength + jpLength
    }

    override fun onClick(v: View?) {
        // Set before the animation starts, so a second tap on cancel or post during the fade is
        // ignored.
        if (isAnimating) return
        isAnimating = true
        when (v?.id) {
            R.id.tweet_cancel -> mView?.startAnimation(fadeOut)
            R.id.tweet_post -> {
                shareTweet()
                mView?.startAnimation(fadeOut)
            }
        }
    }

    private fun shareTweet() {
        // Checks the share text set in initViews, not the current input; the input is read on the
        // next line.
        if (tweet.isEmpty()) return
        tweet = mtweetInput?.text.toString()
        // The image link goes on its own line after the user's text, which is why onCreateView
        // subtracted its length from the budget.
        tweet += "\n"
        tweet += manager.currentTalentImage
        // The response is only logged; the dialog fades out right after the call without waiting
        // for it.
        snsHelper?.postTweet(token, secret, tweet, object : TwitterSNSHelper.ResponseData {
            override fun finish(data: JSONObject) {
                Log.d("TWITTER_SHARE", "RESULT -> $data")
            }
        })
    }

    private fun hideSoftKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the given view's window token, so the keyboard is hidden for whichever window holds
        // that view.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    /**
     * Dismissal waits for the fade-out to finish, so every close path ends here.
     */
    override fun onAnimationEnd(animation: Animation?) {
        dismiss()
    }

    override fun onAnimationStart(animation: Animation?) {
        isAnimating = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cleared only on dismissal, so clicks stay blocked for the whole fade and until the
        // dialog is gone.
        isAnimating = false
    }
}
