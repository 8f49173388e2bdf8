/*
 * Shows a grid of gifts and turns taps into gift sends, with a per-holder combo counter that lets
 * the same gift be sent again and again within a timed window. Binding fills each cell from a
 * GiftingModel and stores its position in the container's tag, which the click handlers read back
 * to find the gift. A tap takes one of three paths: text gifts and unfinished Sagawa gifts open a
 * dialog through the callback, and other gifts go to comboGiftingTap, which counts sends and
 * restarts a 2-second timer. The adapter-level currentPressed and isFinishing are shared by every
 * holder, so a combo running on one cell blocks combos on other cells until its reset runs. Each
 * path first checks the remaining balance in preferencesManager and reports any shortfall through
 * the callback.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.GiftingModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Animation.GiftingAnimationHelper
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GiftingGridAdapter(private val listener: GiftingGridCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * setList stores the caller's list reference itself, and positions read from view tags index
     * into whichever list is current.
     */
    private var items: ArrayList<GiftingModel> = arrayListOf()

    /**
     * Tag (the position as a string) of the gift whose combo is running, or empty when no combo is
     * running; it is shared by all holders.
     */
    private var currentPressed = ""

    /**
     * True from the timer's finish until the delayed reset 2 seconds later; while it is set, combo
     * taps are refused and detaching a view does not cancel the combo.
     */
    private var isFinishing = false
    /**
     * Maximum sends in one combo for gifts that are not one-shot; one-shot gifts stop at 1.
     */
    private val comboLimit = 30

    fun setList(list: ArrayList<GiftingModel>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.adpater_gifting_grid, viewGroup, false)
        )
    }

    /**
     * Binding resets the combo views but not the holder's counter or timer, which are cleared by
     * the detach listener or by the timer's delayed reset.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemPosition = items[position]
        if (viewHolder is ViewHolder) {
            // The click listeners read this tag back with toString().toInt() to find the gift.
            viewHolder.giftContainer.tag = position
            viewHolder.giftName.text = itemPosition.name
            viewHolder.giftPrice.text = itemPosition.price

            viewHolder.pointTypeIndicator
                .setImageResource(
                    if (itemPosition.isSmile) R.drawable.icon_smile
                    else R.drawable.icon_point
                )

            // Images are downsampled to about 200 by 200, and passing the old controller lets
            // Fresco reuse it when the view is recycled.
            val imageRequest: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(itemPosition.imgUrl))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val draweeController: AbstractDraweeController<*, *> =
                Fresco.newDraweeControllerBuilder().setOldController(viewHolder.giftImage.controller)
                    .setImageRequest(imageRequest)
                    .build()

            viewHolder.giftImage.controller = draweeController

            viewHolder.combo.visibility = View.GONE
            viewHolder.progressBar.progress = 0
            viewHolder.tvCounter.text = "1"
        }
    }

    interface GiftingGridCallback {
        fun itemClicked(model: GiftingModel)
        fun itemLongPressed(model: GiftingModel)
        fun showGiftInputDialog(model: GiftingModel)

        fun showLackingPoints(isSmile: Boolean)

        fun showSagawaDialog(model: GiftingModel)
    }

    inner class ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Number of sends in the current combo; it is compared against comboLimit and multiplied
         * by the price in the balance check.
         */
        var counter = 0
        val giftContainer: RelativeLayout = view.findViewById(R.id.gift_container)
        val giftImage: SimpleDraweeView = view.findViewById(R.id.gift_image)
        val giftName: TextView = view.findViewById(R.id.gift_name)
        val pointTypeIndicator: ImageView = view.findViewById(R.id.point_type_indicator)
        val giftPrice: TextView = view.findViewById(R.id.gift_price)
        val combo: RelativeLayout = view.findViewById(R.id.combo_container)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val tvCounter: TextView = view.findViewById(R.id.counter)

        // Combo window: the progress bar fills over 2 seconds, then the combo is reset after a further 2 seconds
        private val timer = object : CountDownTimer(2000, 50) {
            override fun onTick(millisUntilFinished: Long) {
                // Converts elapsed time to a percentage; with 500 ms left, (2000 - 500) / 2000 *
                // 100 gives 75.
                progressBar.progress =
                    ((2000F - millisUntilFinished) / 2000 * 100).toInt()
            }

            override fun onFinish() {
                isFinishing = true
                progressBar.progress = 100
                // After a further 2 seconds the combo is cleared: the counter goes back to 0 and
                // currentPressed is emptied, so any gift can start a new combo.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        combo.visibility = View.GONE
                        currentPressed = ""
                        isFinishing = false
                        counter = 0
                    }
                }, 2000)
            }
        }

        init {
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    // A detached holder may be rebound to another gift, so its running combo ends here.
                    if (counter > 0 && !isFinishing) {
                        timer.cancel()
                        combo.visibility = View.GONE
                        progressBar.progress = 0
                        counter = 0
                        currentPressed = ""
                    }
                }
            })

            giftContainer.setOnLongClickListener {
                // The position comes from the tag set in onBindViewHolder.
                val pos = it.tag.toString().toInt()
                val currentGift = items[pos]

                listener.itemLongPressed(currentGift)
                true
            }

            giftContainer.setOnClickListener {
                // Taps are ignored while GiftingAnimationHelper.removing is set.
                if (GiftingAnimationHelper.removing) {
                    return@setOnClickListener
                }

                val pos = it.tag.toString().toInt()
                val currentGift = items[pos]

                // While GiftingAnimationHelper.counter is at least 1, text gifts and unfinished
                // Sagawa gifts are refused, but combo gifts still pass.
                if (GiftingAnimationHelper.counter >= 1 && (currentGift.isSagawa && !ViewerActivity2.isSagawaDone || currentGift.isText)) {
                    return@setOnClickListener
                }

                // The view stays disabled while the tap is handled; the dialog paths re-enable it
                // after 100 ms, and the combo path re-enables it at the end.
                it.isEnabled = false

                if (currentGift.isText) {
                    barrageGiftingTap(currentGift)
                    Handler().postDelayed({
                        it.isEnabled = true
                    }, 100)
                    return@setOnClickListener
                }

                if (currentGift.isSagawa && !ViewerActivity2.isSagawaDone) {
                    sagawaGiftingTap(currentGift)
                    Handler().postDelayed({
                        it.isEnabled = true
                    }, 100)
                    return@setOnClickListener
                } else {
                    comboGiftingTap(currentGift, timer, it.tag.toString())
                }

                it.isEnabled = true
            }
        }

        fun sagawaGiftingTap(item: GiftingModel) {
            // Sagawa and barrage gifts check the balance for one unit only.
            if (checkIfEnoughPoints(1, item.price.toInt(), item.isSmile)) {
                listener.showSagawaDialog(item)
            }
        }

        fun barrageGiftingTap(item: GiftingModel) {
            if (checkIfEnoughPoints(1, item.price.toInt(), item.isSmile)) {
                listener.showGiftInputDialog(item)
            }
        }

        fun comboGiftingTap(item: GiftingModel, comboTimer: CountDownTimer, giftTag: String) {
            // Every condition must hold. For example, with counter 3 and price 100, the balance
            // must cover 4 * 100 = 400 for the fourth send to go through.
            if (
                !isFinishing
                && (
                    if (item.isOneShot) counter < 1
                    else counter < comboLimit
                    )
                // only the gift that started the running combo may continue it
                && (
                    if (currentPressed.isNotEmpty()) {
                        if (currentPressed == giftTag) {
                            true
                        } else false
                    } else true
                    )
                && !ViewerActivity2.processingSagawa
                && checkIfEnoughPoints(counter + 1, item.price.toInt(), item.isSmile)
            ) {
                counter++

                if (!item.isOneShot)
                    combo.visibility = View.VISIBLE

                tvCounter.text = counter.toString()

                listener.itemClicked(item)
                // Cancelling and then starting restarts the 2-second window from zero on each
                // accepted tap.
                comboTimer.cancel()
                comboTimer.start()
                currentPressed = giftTag
            }
        }

        private fun checkIfEnoughPoints(
            purchaseAmount: Int,
            currentItemPrice: Int,
            isSmile: Boolean
        ): Boolean {
            // The total is the unit count times the price, compared against the smile balance or
            // the point balance depending on isSmile.
            val totalAmount = purchaseAmount * currentItemPrice
            val enoughPoints: Boolean = if (isSmile) {
                MainApplication.preferencesManager.smileRemain >= totalAmount
            } else {
                MainApplication.preferencesManager.pointRemain >= totalAmount
            }

            if (!enoughPoints) {
                listener.showLackingPoints(isSmile)
            }
            return enoughPoints
        }
    }
}
