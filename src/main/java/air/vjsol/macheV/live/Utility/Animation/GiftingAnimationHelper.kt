/*
 * Plays gift banners and gift effects over a live stream view. The local user's own sends are
 * grouped into one banner in the self slot, and gifts arriving as JSON are queued and shown in up
 * to three banner slots before their full effect plays. A send starts with animateSendGifts. Each
 * repeated tap raises the shared counter and pushes back a 2-second timer; when it fires,
 * removeGiftRunnable hands the model and count to GiftingCallback, and animateGiftingSentIndicator
 * then closes the banner and resets the counter. Received gifts go through processReceivedGifts
 * into queue, and startAnimatingQueue fills free slots, counts each banner up, slides it out and
 * calls animateReceivedGifts. counter and removing live in the companion object, so every instance
 * shares them.
 */
package air.vjsol.macheV.live.Utility.Animation

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.CustomView.OutlinedTextView
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.Utility.Utility

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso
import com.vjsol.macheV.live.android.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Random

import org.json.JSONArray

/**
 * view receives the frame and barrage effect views and supplies the bounds used to place them;
 * slideView must contain the LinearLayouts self, queue1, queue2 and queue3, which serve as banner
 * slots.
 */
class GiftingAnimationHelper(private val view: ViewGroup, internal val slideView: ViewGroup, private val context: Context, private val listener: GiftingCallback?, internal val isBroadcaster: Boolean) {

    /**
     * Number of received banners on screen; startAnimatingQueue raises it when it claims a slot,
     * lowers it when the banner is removed, and compares it with the slot limit.
     */
    internal var currentAnimating = 0
    /**
     * Counts sends made within 500 ms of each other; it enlarges the counter's scale-in pop and is
     * reset by resetScaleIn.
     */
    private var scaleCounter = 0
    /**
     * Bound to the main looper, so queue draining and effect views run on the UI thread whichever
     * thread calls processReceivedGifts.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * A no-argument Handler binds to the constructing thread's looper; this one only carries
     * removeGiftRunnable.
     */
    private val giftingRemoveHandler: Handler = Handler()
    private val scaleInHandler: Handler = Handler()
    private val random: Random = Random()
    /**
     * Base timing in milliseconds: the send timer waits this long after the last tap, and banners
     * start leaving at half of it and are removed at the full value.
     */
    internal val delay: Long = 2000
    private val inflater = LayoutInflater.from(context)
    /**
     * Last model passed to animateSendGifts; removeGiftRunnable and stop read it, and
     * processReceivedGifts only uses it to call createGiftings.
     */
    private var model: GiftingModel? = GiftingModel()
    /**
     * Received gifts waiting for a free banner slot, taken from index 0 in arrival order.
     */
    internal val queue = ArrayList<GiftingModel>()

    interface GiftingCallback {
        // Receives the gift and the number of taps grouped into it once the send timer expires.
        fun toSendGifting(model: GiftingModel, counter: Int)
    }

    interface GiftingAnimationCallback{
        fun onGiftingEvent()
    }



    /**
     * Runs once the send result is known. It swaps the progress bar for a check or cross, starts
     * the slide-and-fade at 1000 ms and removes the banner at 2000 ms. It then calls stop, which
     * plays the full effect only if isSent. With animations disabled it returns at once, and
     * removeGiftRunnable has already called stop(false).
     */
    fun animateGiftingSentIndicator(isSent: Boolean) {

        if (!MainApplication.preferencesManager.isAnimationEnabled)
            return

        if (isSent)
            slideView.findViewById<LinearLayout>(R.id.self).findViewById<ImageView>(R.id.check_box)?.setImageResource(air.vjsol.macheV.live.R.drawable.checked)
        else
            slideView.findViewById<LinearLayout>(R.id.self).findViewById<ImageView>(R.id.check_box)?.setImageResource(air.vjsol.macheV.live.R.drawable.cross)

        slideView.findViewById<LinearLayout>(R.id.self).findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
        slideView.findViewById<LinearLayout>(R.id.self).findViewById<ImageView>(R.id.check_box)?.visibility = View.VISIBLE

        Handler().postDelayed({
            val animation = AnimationSet(false)
            animation.addAnimation(createTranslateAnimation())
            animation.addAnimation(createAlphaAnimation())
            slideView.findViewById<LinearLayout>(R.id.self).findViewById<LinearLayout>(R.id.gifting_sender)?.startAnimation(animation)
        }, delay / 2)

        Handler().postDelayed({
            // The banner is looked up by id inside self; stop zeroes counter, so the next tap
            // opens a fresh banner.
            slideView.findViewById<LinearLayout>(R.id.self).removeView(slideView.findViewById<LinearLayout>(R.id.gifting_sender))
            stop(isSent)
        }, delay)
    }


    /**
     * Handles one tap of the local user's gift button, grouping rapid taps into a single send.
     */
    fun animateSendGifts(model: GiftingModel) {

        this.model = model

        // Because && binds tighter than ||, the block runs when counter is below 1, or when the
        // model is not text and either isn't Sagawa or ViewerActivity2.isSagawaDone is set. Taps
        // are dropped while removing is true.
        if ((!model.isSagawa || ViewerActivity2.isSagawaDone) && !model.isText || counter < 1) {

            if (removing) {
                return
            }

            // counter rises before the check, so the first tap sees 1. That first tap inflates a
            // banner and arms the timer; later taps only update the number, replay the pop and
            // push the timer back 2000 ms. Three taps 500 ms apart send once, with counter 3, 2000
            // ms after the third tap.
            counter++
            scaleCounter++

            if (counter <= 1) {
                if (MainApplication.preferencesManager.isAnimationEnabled) {
                    slideView.findViewById<LinearLayout>(R.id.self).addView(createGiftingView(model, true))
                    slideView.findViewById<LinearLayout>(R.id.self).findViewById<LinearLayout>(R.id.counter_container)?.startAnimation(createScaleInAnimation())
                    startScaleIn()
                }
                start()
            } else {
                if (MainApplication.preferencesManager.isAnimationEnabled) {
                    slideView.findViewById<LinearLayout>(R.id.self).findViewById<LinearLayout>(R.id.gifting_sender)?.bringToFront()
                    slideView.findViewById<LinearLayout>(R.id.self).findViewById<OutlinedTextView>(R.id.counter)?.text = counter.toString()
                    slideView.findViewById<LinearLayout>(R.id.self).findViewById<LinearLayout>(R.id.counter_container)?.startAnimation(createScaleInAnimation())
                    restartScaleIn()
                }
                restart()
            }
        }

    }

    fun processReceivedGifts(data: JSONArray) {
        // An empty list results when model is null.
        val list = model?.createGiftings(data, false) ?: ArrayList()

        for (item in list) {
            // Gifts whose mmId matches the logged-in member are skipped, unless no user is logged
            // in. A broadcaster only queues barrage gifts or names containing "fever!!". Nothing
            // is queued with animations off, but the queue is still drained.
            if (item.mmId != MainApplication.preferencesManager.maleMemberId || !MainApplication.preferencesManager.isUserLoggedIn) {
                if (isBroadcaster) {
                    if (item.animType == "barrage" || item.name.contains("fever!!")){
                        if (MainApplication.preferencesManager.isAnimationEnabled)
                            queue.add(item)
                    }
                } else {
                    if (MainApplication.preferencesManager.isAnimationEnabled)
                        queue.add(item)
                }
            }
        }

        startAnimatingQueue()
    }

    /**
     * The slot limit depends on orientation and role: portrait allows 3 (queue1 to queue3), a
     * landscape broadcaster 2 (self and queue1), a landscape viewer 1 (queue1). Each call posts at
     * most one claim, and the posted block calls this method again, so free slots fill one after
     * another.
     */
    internal fun startAnimatingQueue() {
        val resources = context.resources
        val orientation = resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        var maxAnimCount = 1

        if (isPortrait) {
            maxAnimCount = 3
        } else if (isBroadcaster) {
            maxAnimCount = 2
        }

        if (currentAnimating < maxAnimCount && !queue.isEmpty()) {
            uiHandler.post {
                // The queue may have emptied between the check and this block running, so a
                // missing head ends the attempt.
                val model = try {
                    queue[0]
                } catch (e: IndexOutOfBoundsException) {
                    return@post
                }

                // Pick the first free slot for the gift banner
                val parent: LinearLayout
                // A slot counts as free only when it has no children. If all are busy, the gift
                // stays queued until a banner is removed and this method runs again.
                if (isPortrait) {
                    if (slideView.findViewById<LinearLayout>(R.id.queue1).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.queue1)
                    else if (slideView.findViewById<LinearLayout>(R.id.queue2).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.queue2)
                    else if (slideView.findViewById<LinearLayout>(R.id.queue3).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.queue3)
                    else
                        return@post
                } else if (isBroadcaster) {
                    if (slideView.findViewById<LinearLayout>(R.id.self).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.self)
                    else if (slideView.findViewById<LinearLayout>(R.id.queue1).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.queue1)
                    else
                        return@post
                } else {
                    if (slideView.findViewById<LinearLayout>(R.id.queue1).childCount == 0)
                        parent = slideView.findViewById<LinearLayout>(R.id.queue1)
                    else
                        return@post
                }

                // The slot is claimed and the gift dequeued on the UI thread before the view is
                // added, so the recursive call below sees the updated count.
                currentAnimating++
                queue.removeAt(0)

                val giftingView = createGiftingView(model, false)
                parent.addView(giftingView)
                // Counts the number up over count × 100 ms in 100 ms ticks. With count 5 the timer
                // runs 500 ms, and a tick with 300 ms left shows (500 - 300) / 100 = 2. onFinish
                // sets the exact count, as the ticks may not reach it.
                val timer = object : CountDownTimer(model.count * 100L, 100) {
                    override fun onTick(millisUntilFinished: Long) {
                        val current = (model.count * 100L - millisUntilFinished) / 100
                        parent.findViewById<OutlinedTextView>(R.id.counter).text = current.toString()
                    }

                    override fun onFinish() {
                        parent.findViewById<OutlinedTextView>(R.id.counter).text = model.count.toString()

                        // After the count-up the banner stays, starts its 1000 ms slide-and-fade
                        // 1000 ms later, and is removed at 2000 ms; a count-5 banner lives about
                        // 500 + 4000 ms.
                        Handler().postDelayed({
                            Handler().postDelayed({
                                val animation = AnimationSet(false)
                                animation.addAnimation(createTranslateAnimation())
                                animation.addAnimation(createAlphaAnimation())
                                val gifting = parent.findViewById<LinearLayout>(R.id.gifting_sender)
                                gifting?.startAnimation(animation)
                            }, delay / 2)

                            Handler().postDelayed({
                                // Removing the banner frees the slot; the full effect then plays
                                // for the received count and the queue is drained again.
                                parent.removeView(giftingView)
                                animateReceivedGifts(model, model.count)
                                currentAnimating--
                                startAnimatingQueue()
                            }, delay)
                        }, delay)
                    }
                }
                timer.start()

                startAnimatingQueue()
            }
        }
    }

    /**
     * Picks the effect by animType; any value other than frames or barrage plays nothing.
     */
    internal fun animateReceivedGifts(model: GiftingModel, count: Int) {
        if (model.animType == "frames")
            animateFramesGifts(model, count)
        else if (model.animType == "barrage")
            animateBarrageGifts(model)
    }

    /**
     * Adds one image per gift counted, each 100 ms after the previous one (100, 200, ... ms), and
     * removes each animTotalDuration after it appears. A fullscreen position stops after the first
     * image.
     */
    private fun animateFramesGifts(model: GiftingModel, count: Int) {
        var i = 0
        while (i < count) {
            val thisDelay = (100 * (i + 1)).toLong()
            i++

            if (model.animFramesUrl == "") {
                // An empty frame URL ends the loop, so no images are added.
                return
            }

            val fileName = model.animFramesUrl.substring(
                    model.animFramesUrl.lastIndexOf("/") + 1,
                    model.animFramesUrl.indexOf(".png"))

            val uri = "asset:///gifting/$fileName.webp"

            val view = SimpleDraweeView(context)
            val request = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(uri))
                    .setResizeOptions(ResizeOptions(50, 50))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .build()

            view.controller = controller

            // In portrait this writes animPosition onto the model itself, so the change persists
            // for later uses of the same model.
            if (fileName == "birthday_box") {
                val resources = context.resources
                val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

                if (isPortrait)
                    model.animPosition = "birthday_box"
            }

            // Random and unrecognised positions place the frame size at a random spot, center
            // centers it, and fullscreen and birthday_box fill view.
            when (model.animPosition) {
                "random" -> {
                    view.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                    view.layoutParams = getRandomParams(model.animFrameWidth, model.animFrameHeight)
                }

                "center" -> {
                    view.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                    view.layoutParams = getCenterParams(model.animFrameWidth, model.animFrameHeight)
                }

                "fullscreen" -> {
                    view.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
                    view.layoutParams = getFullScreenParams()
                }

                "birthday_box" -> {
                    view.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_INSIDE
                    view.layoutParams = getFullScreenParams()
                }

                else -> {
                    view.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
                    view.layoutParams = getRandomParams(model.animFrameWidth, model.animFrameHeight)
                }
            }

            val animation = AnimationSet(false)
            animation.addAnimation(Utility.setFadeIn(model.animFadeInDuration))
            // The fade-out offset is animTotalDuration minus animFadeOutDuration, and the removal
            // posted below uses animTotalDuration as well.
            animation.addAnimation(Utility.setFadeOut(model.animFadeOutDuration,
                    (model.animTotalDuration - model.animFadeOutDuration).toInt()))

            view.animation = animation
            uiHandler.postDelayed({
                this.view.addView(view)
            }, thisDelay)
            uiHandler.postDelayed({
                this.view.removeView(view)
            }, model.animTotalDuration + thisDelay)

            if (model.animPosition == "fullscreen")
                break
        }
    }

    /**
     * Launches 20 copies of model.text, one every 200 ms (0 to 3800 ms), each at a random height
     * and color, scrolling across view.
     */
    private fun animateBarrageGifts(model: GiftingModel) {
        for (i in 0..19) {
            val thisDelay = (200 * i)
            val text = TextView(context)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Leaves 70 px at the bottom and clamps the bound to 1, since Random.nextInt needs a
            // positive bound; a view not yet laid out gives a margin of 0.
            var maxHeight = view.height - 70
            if (maxHeight <= 0)
                maxHeight = 1
            params.topMargin = random.nextInt(maxHeight)
            text.layoutParams = params
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            text.setTypeface(Typeface.DEFAULT_BOLD)
            text.setTextColor(getRandomColor())
            text.text = model.text
            // In portrait the scroll time scales with width over height: 1080 × 1920 with
            // animTotalDuration 4000 gives 0.5625 × 4000 = 2250 ms. Landscape uses
            // animTotalDuration unchanged.
            var duration = ((view.width.toFloat() / view.height.toFloat()) * model.animTotalDuration).toInt()

            val resources = context.resources
            val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            if(!isPortrait)
                duration = model.animTotalDuration

            text.animation = createBarrageAnimation(duration)

            uiHandler.postDelayed({ view.addView(text) }, thisDelay.toLong())
            // Removal is timed to the end of the scroll, counted from this text's own start delay.
            uiHandler.postDelayed({ view.removeView(text) }, duration.toLong() + thisDelay)
        }
    }

    /**
     * Inflates a banner without attaching it; the caller adds it. The number starts at the shared
     * counter, and received banners overwrite it on each tick.
     */
    internal fun createGiftingView(model: GiftingModel, isSender: Boolean): View {
        val view = inflater.inflate(air.vjsol.macheV.live.R.layout.layout_send_gift_animation, view, false)

        view.findViewById<OutlinedTextView>(R.id.counter).text = counter.toString()

        // Sender banners use the local profile name and image; received ones use the gift's mmName
        // and mmImgUrl.
        val name = if (isSender) MainApplication.preferencesManager.name else model.mmName

        view.findViewById<TextView>(R.id.sender_name).text = name

        view.findViewById<TextView>(R.id.gift_name).text = model.name
        val imgUrl: String = if (isSender) MainApplication.preferencesManager.imageId else model.mmImgUrl

        // Nothing is loaded into sender_image when the URL is empty.
        if (imgUrl.isNotEmpty())
            Picasso.get().load(imgUrl)
                    .resize(200, 200)
                    .centerCrop()
                    .placeholder(air.vjsol.macheV.live.R.drawable.default_profile_picture)
                    .error(air.vjsol.macheV.live.R.drawable.default_profile_picture)
                    .into(view.findViewById(R.id.sender_image) as CircleImageView?)

        val request = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.imgUrl))
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()

        // Passing the view's old controller lets Fresco reuse it for the gift image.
        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.findViewById<SimpleDraweeView>(R.id.gifting_image).controller)
                .setImageRequest(request)
                .build()

        view.findViewById<SimpleDraweeView>(R.id.gifting_image).controller = controller

        return view
    }

    /**
     * The pop grows 0.05 per recent tap from 1.25: scaleCounter 3 gives 1.4. Once it would pass 2
     * (scaleCounter 16 gives 2.05), it falls back to 1.5. The shrink to normal size runs about the
     * center in 400 ms.
     */
    private fun createScaleInAnimation(): Animation {
        var scaleXY = scaleCounter * 0.05f + 1.25f

        if (scaleXY > 2f)
            scaleXY = 1.5f

        val animation = ScaleAnimation(scaleXY, 1f, scaleXY, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 400
        return animation
    }

    internal fun createTranslateAnimation(): Animation {
        // Slides right by the full width of view over 1000 ms and is paired with the alpha fade
        // when banners leave.
        val animation = TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                view.width * 1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f)
        animation.duration = 1000
        return animation
    }

    internal fun createAlphaAnimation(): Animation {
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 1000
        return animation
    }

    /**
     * Moves text from the right edge of view to half a width past the left edge over duration,
     * with 500 ms fades; the fade-out offset is duration minus 500.
     */
    private fun createBarrageAnimation(duration: Int): AnimationSet {
        val animation = TranslateAnimation(Animation.ABSOLUTE, view.width * 1f,
                Animation.ABSOLUTE, -0.5f * view.width, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f)
        animation.duration = duration.toLong()

        val fadeInDuration = 500
        val fadeOutDuration = 500

        val fadeOutOffset = duration - fadeOutDuration
        val fadeInAnimation = Utility.setFadeIn(fadeInDuration)
        val fadeOutAnimation = Utility.setFadeOut(fadeOutDuration, fadeOutOffset)

        val set = AnimationSet(false)
        set.addAnimation(fadeInAnimation)
        set.addAnimation(fadeOutAnimation)
        set.addAnimation(animation)

        return set
    }

    /**
     * Random margins keep the frame inside view: with view 1080 wide and a 300 frame, leftMargin
     * is 0 to 779. A frame as large as view clamps the bound to 1, giving margin 0.
     */
    private fun getRandomParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val params = FrameLayout.LayoutParams(width, height)
        var maxWidth = view.width - width
        var maxHeight = view.height - height
        if (maxWidth <= 0)
            maxWidth = 1
        if (maxHeight <= 0)
            maxHeight = 1
        params.leftMargin = random.nextInt(maxWidth)
        params.topMargin = random.nextInt(maxHeight)
        return params
    }

    private fun getCenterParams(width: Int, height: Int): FrameLayout.LayoutParams {
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.CENTER
        return params
    }

    private fun getFullScreenParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun getRandomColor(): Int {
        // nextInt(255) yields 0 to 254 for each channel.
        return Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255))
    }

    /**
     * Fires 2000 ms after the last tap. With animations on, it sets removing to block taps, shows
     * the spinner and sends the grouped count, leaving the banner for animateGiftingSentIndicator
     * to close. With animations off there is no banner, so it sends and resets counter at once.
     */
    private val removeGiftRunnable = Runnable {
        if (MainApplication.preferencesManager.isAnimationEnabled) {
            removing = true

            slideView.findViewById<LinearLayout>(R.id.self).findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE

            model?.let {
                listener?.toSendGifting(it, counter)
            }
        } else {
            model?.let {
                listener?.toSendGifting(it, counter)
            }
            stop(false)
        }
    }


    private fun start() {
        giftingRemoveHandler.postDelayed(removeGiftRunnable, delay)
    }

    /**
     * Cancels any pending send and plays the effect for the grouped count only after a confirmed
     * send with animations on. It then zeroes counter, which notifies giftingListener.
     */
    private fun stop(isSent: Boolean) {
        giftingRemoveHandler.removeCallbacks(removeGiftRunnable)
        model?.let {
            if (MainApplication.preferencesManager.isAnimationEnabled && isSent)
                animateReceivedGifts(it, counter)
        }
        counter = 0
    }

    private fun restart() {
        // Cancelling first leaves a single pending send, its deadline counted from the latest tap.
        giftingRemoveHandler.removeCallbacks(removeGiftRunnable)
        giftingRemoveHandler.postDelayed(removeGiftRunnable, delay)
    }

    /**
     * Resets scaleCounter once 500 ms pass without a tap; restartScaleIn pushes that deadline back
     * on each tap.
     */
    private val resetScaleIn: Runnable = Runnable { stopScaleIn() }

    private fun startScaleIn() {
        scaleInHandler.postDelayed(resetScaleIn, 500)
    }

    private fun stopScaleIn() {
        scaleInHandler.removeCallbacks(resetScaleIn)
        scaleCounter = 0
    }

    private fun restartScaleIn() {
        scaleInHandler.removeCallbacks(resetScaleIn)
        scaleInHandler.postDelayed(resetScaleIn, 500)
    }

    init {
        // Each new helper zeroes the shared state; these writes notify the previous
        // giftingListener before it is cleared.
        counter = 0
        removing = false
        giftingListener = null
    }

    companion object {
        /**
         * Observes changes to counter and removing; it is cleared whenever a helper is
         * constructed.
         */
        var giftingListener:GiftingAnimationCallback? = null

        // Shared state; every change notifies giftingListener
        var counter: Int = 0
            set(value) {
                field = value
                giftingListener?.onGiftingEvent()
            }
        var removing: Boolean = false
            set(value) {
                field = value
                giftingListener?.onGiftingEvent()
            }
    }
}
