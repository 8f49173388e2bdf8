/*
 * Spawns one floating heart or cat bubble per call to showHeartAnimation. It builds an ImageView
 * with a random drawable, size, alpha and tilt, and places it just below the bottom of the
 * bubble_animation_inflater frame near its right edge. A set of scale, rise, sideways-drift and
 * fade animations then moves it. All distances come from the frame's current measured size and the
 * screen orientation, so the frame must already be laid out. Three Handlers split the work: one
 * posts the build step, one attaches the view after a short random delay, and one removes it once
 * the rise duration has passed.
 */
package air.vjsol.macheV.live.Utility.Animation

import air.vjsol.macheV.live.R

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import java.util.Random

import kotlin.math.roundToInt
import kotlin.math.roundToLong

class AnimationHelper(private val view: View, private val context: Context) {

    /**
     * Each Handler is built with the no-argument constructor, so it posts to the looper of the
     * thread that constructs this helper; views may only be changed on the main thread, so
     * construct the helper there.
     */
    internal var bcFooterHandler = Handler()
    internal var delayHandler = Handler()
    internal var removeHandler = Handler()

    fun showHeartAnimation() {
        bcFooterHandler.post(object : Runnable {
            override fun run() {
                var heart: ImageView? = ImageView(context)
                // Picks one of twelve drawables with equal odds, six hearts then six cats in the
                // same colour order; every value in 1..12 hits a branch.
                when (getRandomNumberInRange(1, 12)) {
                    1 -> heart?.setImageResource(R.drawable.heart_yellow2)
                    2 -> heart?.setImageResource(R.drawable.heart_red2)
                    3 -> heart?.setImageResource(R.drawable.heart_pink2)
                    4 -> heart?.setImageResource(R.drawable.heart_magenta2)
                    5 -> heart?.setImageResource(R.drawable.heart_green2)
                    6 -> heart?.setImageResource(R.drawable.heart_blue2)
                    7 -> heart?.setImageResource(R.drawable.cat_yellow2)
                    8 -> heart?.setImageResource(R.drawable.cat_red2)
                    9 -> heart?.setImageResource(R.drawable.cat_pink2)
                    10 -> heart?.setImageResource(R.drawable.cat_magenta2)
                    11 -> heart?.setImageResource(R.drawable.cat_green2)
                    12 -> heart?.setImageResource(R.drawable.cat_blue2)
                }

                // The rise distance is negative, meaning upwards, and is half the frame's measured
                // height in portrait or 70% in landscape; a 1200 px portrait frame gives -600 px.
                val upwardPx = (view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).measuredHeight * (if (isPortrait) 0.5 else 0.7) * -1).toFloat()
                // The duration grows with the distance at 7 ms per converted unit: -600 px with
                // xdpi 320 converts to -300, so the bubble rises for 2100 ms.
                val duration = Math.abs(pxToDp(upwardPx) * 7).roundToLong()

                // Both drift limits are negative fractions of the width: a 1000 px portrait frame
                // gives a left limit of -100 and a right limit of -150, so horizontalRightPx is
                // the smaller number.
                val horizontalLeftPx = (view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).width * if (isPortrait) -0.1 else -0.05).toInt()
                val horizontalRightPx = (view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).width * if (isPortrait) -0.15 else -0.06).toInt()
                // Passing false lets each child keep its own interpolator; all children run
                // together on the same view, each with its own offset.
                val bubbleAnimationSet = AnimationSet(false)
                bubbleAnimationSet.addAnimation(createScaleInAnimation())
                bubbleAnimationSet.addAnimation(createTranslateAnimationForScaleIn(upwardPx))
                bubbleAnimationSet.addAnimation(createUpWardsAnimation(duration, upwardPx))
                // The leftward drift is picked from -150..-100 and the rightward drift from the
                // absolute values 100..150; both start at random times, so they can overlap and
                // partly cancel.
                bubbleAnimationSet.addAnimation(createMoveToLeftAnimation(horizontalRightPx, horizontalLeftPx, duration))
                bubbleAnimationSet.addAnimation(createMoveToRightAnimation(horizontalLeftPx, horizontalRightPx, duration))
                bubbleAnimationSet.addAnimation(createFadeOutAnimation(duration))
                val value = 30f
                // 30 dp at density 2 is 60 px, so the bubble ends up 60..72 px square.
                val sizeInDp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, value,
                    context.resources.displayMetrics
                )

                val sizeInPx = getRandomNumberInRange(sizeInDp.roundToInt(), (sizeInDp * 1.2).roundToInt())

                val params = FrameLayout.LayoutParams(sizeInPx, sizeInPx)

                val xPos = if (isPortrait) {
                    view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).width * 0.9f
                } else {
                    view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).width * 0.9f
                }

                // Adding 30 px to the frame's height puts the start point below its bottom edge,
                // so the bubble enters from underneath.
                val yPos = view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).height + 30
                // The range 60..100 maps to an alpha of 0.6..1.0.
                val intAlpha = getRandomNumberInRange(60, 100)
                val alpha = intAlpha * 0.01


                heart?.layoutParams = params
                heart?.x = xPos
                heart?.y = yPos.toFloat()

                val rotation = getRandomNumberInRange(-45, 45).toFloat()
                heart?.rotation = rotation
                heart?.startAnimation(bubbleAnimationSet)
                heart?.scaleType = ImageView.ScaleType.FIT_XY
                heart?.alpha = alpha.toFloat()
                heart?.visibility = ImageView.INVISIBLE
                // The view is attached only after a 100..300 ms delay, while removal is timed from
                // this same moment, so it is on screen for slightly less than duration.
                delayHandler.postDelayed(object : Runnable {
                    override fun run() {
                        val addedHeart = heart
                        if (addedHeart != null) {
                            view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).addView(addedHeart)
                            addedHeart.id
                        }

                    }
                }, getRandomNumberInRange(100, 300).toLong())//interval
                // Removal fires at duration, after the fade has ended at duration - 300; clearing
                // the captured reference releases the view.
                removeHandler.postDelayed(object : Runnable {
                    override fun run() {
                        view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.bubble_animation_inflater).removeView(heart)

                        heart = null
                    }
                }, duration/*duration of animation*/)

            }
        })
    }

    /**
     * Grows the bubble from zero to full size over 400 ms, pivoting on its bottom edge at 95%
     * (portrait) or 92% (landscape) of its width.
     */
    private fun createScaleInAnimation(): Animation {
        val pivotYValue = if (isPortrait) 0.95f else 0.92f
        val scaleAnimation =
            ScaleAnimation(0f, 1f, 0.0f, 1f, Animation.RELATIVE_TO_SELF, pivotYValue, Animation.RELATIVE_TO_SELF, 1f)
        scaleAnimation.duration = 400
        return scaleAnimation

    }

    /**
     * Adds an early extra lift of 15% of the rise over 300 ms, so -600 px gives -90 px.
     */
    internal fun createTranslateAnimationForScaleIn(upwardPx: Float): Animation {
        val translateAnimation = TranslateAnimation(0f, 0f, 0f, (upwardPx * 0.15).toFloat())
        translateAnimation.duration = 300
        return translateAnimation
    }

    private fun createUpWardsAnimation(duration: Long, upwardPx: Float): Animation {
        val translateAnimation = TranslateAnimation(0f, 0f, 0f, upwardPx)//(pivot_X,target_X,pivot_Y,target_Y)
        translateAnimation.startOffset = 100
        translateAnimation.duration = duration
        return translateAnimation
    }

    private fun createMoveToLeftAnimation(horizontalRightPx: Int, horizontalLeftPx: Int, duration: Long): Animation {
        val i = getRandomNumberInRange(horizontalRightPx, horizontalLeftPx)
        val translateAnimation = TranslateAnimation(0f, i.toFloat(), 0f, 0f)//(pivot_X,target_X,pivot_Y,target_Y)
        // The drift starts within 10%..80% of duration and lasts 20%..30% of it; for 2100 ms that
        // is a start at 210..1680 ms and a length of 420..630 ms.
        translateAnimation.startOffset = getRandomNumberInRange((duration * 0.1).toInt(), (duration * 0.8).toInt()).toLong()
        translateAnimation.duration = getRandomNumberInRange((duration * 0.2).toInt(), (duration * 0.3).toInt()).toLong()
        return translateAnimation
    }

    private fun createMoveToRightAnimation(horizontalLeftPx: Int, horizontalRightPx: Int, duration: Long): Animation {
        val i = getRandomNumberInRange(Math.abs(horizontalLeftPx), Math.abs(horizontalRightPx))
        val translateAnimation = TranslateAnimation(0f, i.toFloat(), 0f, 0f)//(pivot_X,target_X,pivot_Y,target_Y)
        translateAnimation.startOffset = getRandomNumberInRange((duration * 0.1).toInt(), (duration * 0.8).toInt()).toLong()
        translateAnimation.duration = getRandomNumberInRange((duration * 0.2).toInt(), (duration * 0.3).toInt()).toLong()
        return translateAnimation
    }

    private fun createFadeOutAnimation(duration: Long): Animation {
        val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        alphaAnimation.interpolator = LinearInterpolator()
        alphaAnimation.fillAfter = true
        // For 2100 ms the fade runs from 1600 to 1800 ms, and fillAfter keeps the alpha at 0
        // afterwards.
        alphaAnimation.startOffset = duration - 500
        alphaAnimation.duration = 200
        return alphaAnimation
    }

    /**
     * Returns a value in min..max inclusive; when min >= max it returns 0 rather than min, so
     * equal bounds such as those from a zero-width frame yield 0.
     */
    private fun getRandomNumberInRange(min: Int, max: Int): Int {
        if (min >= max) {
            return 0
        }

        val r = Random()
        return r.nextInt(max - min + 1) + min
    }

    private val isPortrait: Boolean
        get() = context.resources!!.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    internal fun pxToDp(px: Float): Float {
        // Divides by xdpi / 160 rather than the density scale, so the result follows the physical
        // horizontal dpi; an xdpi of 320 halves the value.
        return px / (context.resources!!.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)
    }

}
