/*
 * Shows a ranking of users for one broadcast, with a header at position 0 holding the broadcast's
 * name and date, and ranked user rows at every later position. Because itemCount is the list size
 * and the header takes position 0, the element at index 0 is never bound as a row, though its sent
 * flag still counts in canSendToAll. Each row tags its send and view buttons with its position so
 * a click can find its entry and hand it to the callback. A send-to-all button appears in the
 * header and again on the last row, and either one calls sendToAll only while some entry is
 * unsent.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.Model.Menu.UserRankingModel
import air.vjsol.macheV.live.R
import android.graphics.Color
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

class BroadcastHistorySubAdapter(private val listener: BroadcastHistorySubCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = arrayListOf<UserRankingModel>()
    private var name = ""
    private var date = ""

    /**
     * Name and date are stored before notifying, so the header shows them on the rebind. The
     * passed list is kept by reference.
     */
    fun setItems(awards: ArrayList<UserRankingModel>, name: String, date: String) {
        this.name = name
        this.date = date
        this.items = awards
        notifyDataSetChanged()
    }

    /**
     * Returns the live list, so changes made through it reach the adapter without any
     * notification.
     */
    fun getItems(): ArrayList<UserRankingModel> {
        return this.items
    }

    /**
     * Returns true at the first unsent entry. An empty list, or one where every entry is sent,
     * gives false.
     */
    private fun canSendToAll(): Boolean {
        items.forEach {
            if (!it.sent) {
                return true
            }
        }

        return false
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_broadcast_sub_header, parent, false)
            ViewHolderHeader(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_broadcast_sub, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val obj = items[position]
            viewHolder.send.tag = position
            viewHolder.viewBtn.tag = position

            // Only the last row shows its own send-to-all button. Visibility is set both ways
            // because holders are recycled.
            viewHolder.sendToAll.visibility = if (position == itemCount - 1) View.VISIBLE else View.GONE

            val uri = UriUtil.parseUriOrNull(obj.userImage)

            // The image is decoded at 200 by 200, and passing the old controller lets Fresco reuse
            // it for the recycled view.
            val imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.userImage.controller)
                    .setImageRequest(imageRequest)
                    .build()
            viewHolder.userImage.controller = controller


            viewHolder.name.text = obj.userName
            viewHolder.total.text = obj.total
            viewHolder.points.text = obj.points

            // Ranks 1 to 3 each get their own color, and every other rank shares one.
            viewHolder.rank.setTextColor(Color.parseColor(when (obj.rank) {
                1 -> "#E6B72A"
                2 -> "#A4B4B7"
                3 -> "#ED7450"
                else -> "#DADFE0"
            }))
            viewHolder.rank.text = obj.rank.toString()

            // Sent entries swap the send button for the view button. Both buttons call itemClicked
            // with the same entry.
            if (obj.sent) {
                viewHolder.send.visibility = View.GONE
                viewHolder.viewBtn.visibility = View.VISIBLE
            } else {
                viewHolder.send.visibility = View.VISIBLE
                viewHolder.viewBtn.visibility = View.GONE
            }
        } else if (viewHolder is ViewHolderHeader) {
            viewHolder.name.text = name
            viewHolder.date.text = date

            // A count of 1 means only the header slot exists, so the no-gifts text replaces the
            // send-to-all button and the bottom line. With zero items the header itself is not
            // shown.
            if (itemCount <= 1) {
                viewHolder.sendToAll.visibility = View.GONE
                viewHolder.noGifts.visibility = View.VISIBLE
                viewHolder.bottomLine.visibility = View.GONE
            } else {
                viewHolder.sendToAll.visibility = View.VISIBLE
                viewHolder.noGifts.visibility = View.GONE
                viewHolder.bottomLine.visibility = View.VISIBLE
            }

        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // View type 1 is the header and 2 is a ranked row, matching the layouts chosen in
        // onCreateViewHolder.
        return if (position == 0) {
            1
        } else {
            2
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val userImage: SimpleDraweeView = view.findViewById(R.id.user_image)
        val rank: TextView = view.findViewById(R.id.rank)
        val name: TextView = view.findViewById(R.id.name)
        val total: TextView = view.findViewById(R.id.total)
        val points: TextView = view.findViewById(R.id.points)
        val sendToAll: View = view.findViewById(R.id.send_to_all_btn)
        var send: View = view.findViewById(R.id.btn_send)
        var viewBtn: View = view.findViewById(R.id.view_message)

        init {
            send.setOnClickListener(this)
            viewBtn.setOnClickListener(this)

            sendToAll.setOnClickListener {
                if (canSendToAll()) {
                    listener.sendToAll()
                }
            }
        }

        override fun onClick(p0: View?) {
            // A view without an Int tag ends the click here instead of failing the cast.
            val pos = p0?.tag as? Int ?: return
            val obj = items[pos]

            listener.itemClicked(obj)
        }
    }

    inner class ViewHolderHeader(view: View) : RecyclerView.ViewHolder(view) {
        val sendToAll: View = view.findViewById(R.id.send_to_all_btn)
        val bottomLine: View = view.findViewById(R.id.bottom_line)
        val noGifts: TextView = view.findViewById(R.id.no_gifts)
        val name: TextView = view.findViewById(R.id.event_name)
        val date: TextView = view.findViewById(R.id.date)

        init {
            sendToAll.setOnClickListener {
                if (canSendToAll()) {
                    listener.sendToAll()
                }
            }
        }
    }

    interface BroadcastHistorySubCallback {
        fun itemClicked(item: UserRankingModel)
        fun sendToAll()
    }
}
