/*
 * Displays a paged list of followers, each row with an avatar loaded through Fresco, a name, and a
 * footer on the final row. A caller fills it with setList, appends later pages with addItems, and
 * both record whether the last page has arrived. onBindViewHolder reads that flag and showEnd to
 * choose the footer's content. Row taps go back through FollowerListCallback with the tapped
 * model.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile

import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentFollowersFragmentModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class FollowersAdapter(var listener: FollowerListCallback?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setList replaces this list by reference, so the adapter holds the caller's list itself, and
     * addItems appends into whichever list is currently held.
     */
    var items = ArrayList<TalentFollowersFragmentModel.FollowersModel>()
    /**
     * Becomes true once the caller reports that no more pages exist, and then selects the count
     * instead of the spinner on the last row.
     */
    private var hasReachedEnd = false
    /**
     * When false, no row shows the footer at all. addItems leaves this flag unchanged, so the
     * value from the latest setList call persists across appended pages.
     */
    private var showEnd = true

    /**
     * Replaces the whole list and redraws every row, and showEnd defaults to true when the caller
     * omits it.
     */
    fun setList(list: ArrayList<TalentFollowersFragmentModel.FollowersModel>, end: Boolean, showEnd: Boolean = true) {
        items = list
        notifyDataSetChanged()
        hasReachedEnd = end
        this.showEnd = showEnd
    }

    fun addItems(list: ArrayList<TalentFollowersFragmentModel.FollowersModel>, end: Boolean) {
        // The old last row rebinds and drops its footer, and the new rows are inserted after it.
        // With 10 rows and 5 new ones, position 9 is refreshed and 10 through 14 are inserted.
        val lastPosition = items.size - 1
        items.addAll(list)
        notifyItemChanged(lastPosition)
        notifyItemRangeInserted(lastPosition + 1, list.size)
        hasReachedEnd = end
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val llBlockList = view.findViewById<LinearLayout>(R.id.ll_block_container)
        val blockImage = view.findViewById<SimpleDraweeView>(R.id.sdv_user_image)
        val blockName = view.findViewById<TextView>(R.id.tv_user_name)
        val counter = view.findViewById<TextView>(R.id.follower_counter)
        val counterContainer = view.findViewById<View>(R.id.counter_container)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)

        /**
         * The tag is the adapter position written in onBindViewHolder, so a click looks up the
         * model at that position in the current list.
         */
        init {
            llBlockList.setOnClickListener {
                listener?.itemClicked(items[it.tag as Int])
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_block_list, viewGroup, false)
        return ViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val model = items[position]
            // The last row shows either the total count or a loading indicator
            if (position == itemCount - 1 && showEnd) {
                when (hasReachedEnd) {
                    true -> {
                        // The count is itemCount, meaning every loaded row, so with 25 rows loaded
                        // the label includes 25.
                        viewHolder.counter.text = "全${itemCount}件"
                        viewHolder.counter.visibility = View.VISIBLE
                        viewHolder.progressBar.visibility = View.GONE
                    }
                    false -> {
                        viewHolder.progressBar.visibility = View.VISIBLE
                        viewHolder.counter.visibility = View.GONE
                    }
                }
                viewHolder.counterContainer.visibility = View.VISIBLE
            } else {
                viewHolder.counterContainer.visibility = View.GONE
            }
            // The click listener reads this tag, so it must be rewritten on every bind because
            // recycled holders move between positions.
            viewHolder.llBlockList.tag = position
            // An empty URL clears the avatar so that a recycled row does not keep the previous
            // follower's picture.
            if (model.followerImageUrl != "") {
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.followerImageUrl))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()
                // Passing the old controller lets Fresco reuse it for the recycled view, and the
                // request downsamples the image toward 200 by 200 pixels.
                val draweeController = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.blockImage.controller)
                    .setImageRequest(imageRequest)
                    .build()
                viewHolder.blockImage.controller = draweeController
            } else {
                viewHolder.blockImage.setImageURI(null as String?)
            }

            viewHolder.blockName.text = model.followerName

        }
    }

    /**
     * Implemented by the host, which receives the model of the tapped row.
     */
    interface FollowerListCallback {
        fun itemClicked(model: TalentFollowersFragmentModel.FollowersModel)
    }

}
