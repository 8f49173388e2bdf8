/*
 * Feeds a list of videos to a RecyclerView of cards, each showing a title, a duration and a
 * Fresco-loaded thumbnail, and reports taps to a MacheTVCallback. setList installs a new list and
 * addList appends further videos with a range-insert notification, so both work on the same
 * backing list. During binding, each card stores its video id as the tag of its click view. The
 * click listener, set once per holder, reads that tag back and passes it to the callback.
 */
package air.vjsol.macheV.live.Adapters

import air.vjsol.macheV.live.Model.Top.MacheTVModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class MacheTVAdapter(private val listener: MacheTVCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<MacheTVModel> = ArrayList()

    /**
     * The passed list is changed in place and then kept as the backing store, so the caller's list
     * also loses its first element. For example, a list of 5 videos leaves 4 rows.
     */
    fun setList(list: ArrayList<MacheTVModel>) {
        // The first entry of a new list is not shown
        if (list.isNotEmpty()) {
            list.removeAt(0)
        }
        this.items = list
        notifyDataSetChanged()
    }

    /**
     * Appends to whatever list setList installed, or to the initial empty list. pos is the old
     * size, so with 4 rows and 3 new videos the adapter reports inserts at positions 4 to 6.
     */
    fun addList(videos: ArrayList<MacheTVModel>) {
        val pos = this.items.size
        this.items.addAll(videos)
        notifyItemRangeInserted(pos, videos.size)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_youtube, viewGroup, false)
        return ViewHolderCard(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val topProjects = items[position]
        if (viewHolder is ViewHolderCard) {
            viewHolder.title.text = topProjects.title
            viewHolder.duration.text = topProjects.duration

            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(
                    UriUtil.parseUriOrNull(topProjects.thumbnail))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.thumbnail.controller).setImageRequest(request).build()
            viewHolder.thumbnail.controller = controller
            // The tag is rewritten on every bind, so a recycled card always reports the id of the
            // video it currently shows.
            viewHolder.clicker.tag = topProjects.videoId
        }
    }

    /**
     * Declared inner so the click handler can reach the adapter's listener.
     */
    inner class ViewHolderCard(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: SimpleDraweeView = view.findViewById(R.id.thumbnail)
        val clicker: View = view.findViewById(R.id.clicker)
        var title: TextView = view.findViewById(R.id.tv_title)
        val duration: TextView = view.findViewById(R.id.duration)

        /**
         * The listener is attached once per holder rather than on each bind. It reads the id from
         * the tag at click time, so it follows whatever the last bind stored.
         */
        init {
            clicker.setOnClickListener { v: View ->
                listener.onItemClicked(v.tag.toString())
            }
        }
    }

    interface MacheTVCallback {
        fun onItemClicked(id: String)
    }
}
