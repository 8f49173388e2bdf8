/*
 * Backs a live-stream chat list, turning the log entries into chat, gift or join rows. The full
 * log is kept in all, and a filtered, size-capped copy in items is what the rows bind to. setList,
 * addList, removeChats and unblockChats each rebuild items through getFilteredItems. Each then
 * calls notifyViewItemsChanged, which redraws the list and reports the full log to the listener.
 * The block list lives in the companion object, so every adapter instance shares it.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.BlockListModel
import air.vjsol.macheV.live.Model.Viewer2.ChatBoxLogsModel
import air.vjsol.macheV.live.R

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class ChatAdapter(private val context: Context,
                  private val isBroadcaster: Boolean,
                  internal val listener: ChatAdapterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set by addList when any newly added entry belongs to the logged-in member; while true, the
     * count reported to the listener is -1. setList does not reset it.
     */
    private var own: Boolean = false
    /**
     * Replaced wholesale on every refilter rather than edited in place; positions and view types
     * are read from it.
     */
    internal var items: ArrayList<ChatBoxLogsModel> = arrayListOf()
    /**
     * setList stores the caller's list by reference, so later addList calls append into that same
     * list.
     */
    private var all: ArrayList<ChatBoxLogsModel> = arrayListOf()
    /**
     * Entries from this member always pass the filter, and clicks on their avatar are ignored.
     */
    internal var talentId = ""

    /**
     * getFilteredItems keeps only the newest 300 qualifying entries.
     */
    private val chatLimit = 300

    inner class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var chatImage: CircleImageView = view.findViewById(R.id.chat_image)
        var chatText: TextView = view.findViewById(R.id.text)

        init {
            // The row position comes from the tag set in onBindViewHolder. The click is passed on
            // only for a logged-in viewer, and only when the author is neither that viewer nor the
            // talent.
            chatImage.setOnClickListener { v ->
                val model = items[v.tag as Int]
                if (MainApplication.preferencesManager.isUserLoggedIn &&
                        model.maleMemberId != MainApplication.preferencesManager.maleMemberId &&
                        model.maleMemberId != talentId)
                    listener.userClicked(items[v.tag as Int])
            }
        }
    }

    inner class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var message: TextView = view.findViewById(R.id.message)
        var giftImage: SimpleDraweeView = view.findViewById(R.id.gift_image)
    }

    inner class JoinViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var chatText: TextView = view.findViewById(R.id.text)
    }

    interface ChatAdapterCallback {
        fun itemsUpdated(all: ArrayList<ChatBoxLogsModel>, isInitial: Boolean, addedCount: Int)
        fun userClicked(chatBoxLogsModel: ChatBoxLogsModel)
    }

    /**
     * addedCount can be negative: 10 rows before and 4 after the refilter report -6.
     */
    fun setList(list: ArrayList<ChatBoxLogsModel>, id: String = "") {
        talentId = id
        val currentSize = items.size
        all = list

        items = getFilteredItems()
        notifyViewItemsChanged(true, items.size - currentSize)
    }

    /**
     * own is cleared first, so it reflects only this batch.
     */
    fun addList(list: ArrayList<ChatBoxLogsModel>) {
        own = false
        val currentSize = items.size
        all.addAll(list)

        for (model in list)
            if (model.maleMemberId == MainApplication.preferencesManager.maleMemberId)
                own = true

        items = getFilteredItems()
        notifyViewItemsChanged(false, items.size - currentSize)
    }

    /**
     * Replaces the list shared by every adapter, but does not refilter; items stay unchanged until
     * the next rebuild.
     */
    fun setBlockList(blockList: ArrayList<BlockListModel>) {
        blocks = blockList
    }

    override fun getItemCount(): Int {
        return if (items.size <= chatLimit) items.size else chatLimit
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder

        val inflater = LayoutInflater.from(viewGroup.context)

        when (viewType) {
            2 -> {
                val anim = inflater.inflate(R.layout.adapter_chat_gift, viewGroup, false)
                viewHolder = GiftViewHolder(anim)
            }

            3 -> {
                val anim = inflater.inflate(R.layout.adapter_user_joined, viewGroup, false)
                viewHolder = JoinViewHolder(anim)
            }

            else -> {
                val anim = inflater.inflate(R.layout.adapter_chat, viewGroup, false)
                viewHolder = ChatViewHolder(anim)
            }
        }

        return viewHolder
    }

    /**
     * Must match onCreateViewHolder: 2 is gift, 3 is join, and any other logType falls to 1, the
     * chat layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].logType) {
            "gift" -> 2
            "join" -> 3
            else -> 1
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val model = items[position]

        if (viewHolder is ChatViewHolder) {
            val chatViewHolder = viewHolder
            // Read back by the avatar click listener to find the model.
            chatViewHolder.chatImage.tag = position

            if (model.mmImgUrl != "") {
                Picasso.get()
                        .load(model.mmImgUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.default_profile_picture)
                        .error(R.drawable.default_profile_picture)
                        .into(chatViewHolder.chatImage)
            } else {
                // Cancels any load still pending for this recycled view, so an earlier row's
                // avatar cannot arrive after the default is set.
                Picasso.get().cancelRequest(chatViewHolder.chatImage)
                chatViewHolder.chatImage.setImageResource(R.drawable.default_profile_picture)
            }

            val name = model.mmName
            val message = model.chat
            val spannable = SpannableStringBuilder(name + message)

            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.ecbbca)), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.insert(name.length, "\u00A0")
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.white)), name.length + 1, name.length + 1 + message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            chatViewHolder.chatText.text = spannable

        } else if (viewHolder is GiftViewHolder) {
            val giftViewHolder = viewHolder
            giftViewHolder.message.tag = position

            // With an empty URL, the view's existing controller is left as it is.
            if (model.giftImgUrl != "") {
                val imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(UriUtil.parseUriOrNull(model.giftImgUrl))
                        .setResizeOptions(ResizeOptions(200, 200))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build()
                // Passing the old controller lets Fresco reuse it for the recycled view.
                val controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(giftViewHolder.giftImage.controller)
                        .setImageRequest(imageRequest)
                        .build()
                giftViewHolder.giftImage.controller = controller
            }

            var comment = ""

            // The requested text is shown only when it is non-blank, requestedText is set, and the
            // viewer is either the sender or the broadcaster. All other cases use the plain
            // comment_log string.
            if (model.inputtedText.isBlank() || !model.requestedText)
                comment = context.getString(R.string.comment_log, model.mmName, model.giftName, model.giftCount)
            else {
                comment = if (model.maleMemberId == MainApplication.preferencesManager.maleMemberId || isBroadcaster)
                    context.getString(R.string.comment_log_with_request, model.mmName, model.giftName, model.inputtedText, model.giftCount)
                else
                    context.getString(R.string.comment_log, model.mmName, model.giftName, model.giftCount)
            }

            giftViewHolder.message.text = comment

        } else if (viewHolder is JoinViewHolder) {
            val joinViewHolder = viewHolder
            joinViewHolder.chatText.text = model.chat
        }
    }

    /**
     * The entry is added to the shared block list, and -1 is reported as the added count. Gift
     * entries from this member stay visible because the filter always keeps gifts.
     */
    fun removeChats(id: String) {
        val blockListModel = BlockListModel()
        blockListModel.maleMemberId = id
        blocks.add(blockListModel)

        items = getFilteredItems()
        notifyViewItemsChanged(false, -1)
    }

    fun unblockChats(id: String) {
        // Removes every entry with this id, including duplicates.
        blocks.removeAll { it.maleMemberId == id }

        items = getFilteredItems()
        notifyViewItemsChanged(false, -1)
    }

    companion object {
        /**
         * Shared across all ChatAdapter instances.
         */
        var blocks: ArrayList<BlockListModel> = arrayListOf()
    }

    init {
        // Constructing any adapter clears the blocks for all existing adapters too.
        blocks = arrayListOf()
    }

    /**
     * Always redraws the whole list. b reaches the listener as its isInitial argument, which is
     * true only from setList.
     */
    private fun notifyViewItemsChanged(b: Boolean, addedCount: Int) {
        notifyDataSetChanged()
        listener.itemsUpdated(all, b, if (own) -1 else addedCount)
    }

    /**
     * A linear scan over the block list.
     */
    private fun isBlocked(id: String): Boolean {
        for (block in blocks)
            if (block.maleMemberId == id)
                return true

        return false
    }

    /**
     * An entry is shown if it is from the talent, from the logged-in member, or flagged toShow.
     */
    private fun isShow(item: ChatBoxLogsModel): Boolean {
        return (item.maleMemberId == talentId ||
                item.maleMemberId == MainApplication.preferencesManager.maleMemberId ||
                item.toShow)
    }

    private fun getFilteredItems(): ArrayList<ChatBoxLogsModel> {
        val filteredItems = arrayListOf<ChatBoxLogsModel>()

        for (item in all)
            // Gift entries bypass both the show check and the block check.
            if ((isShow(item) && !isBlocked(item.maleMemberId)) || (item.logType == "gift")) {
                filteredItems.add(item)
                // Once the list passes 300 entries, the oldest is dropped. With 305 qualifying
                // entries, the first 5 are removed.
                if (filteredItems.size > chatLimit)
                    filteredItems.removeAt(0)
            }

        return filteredItems
    }
}
