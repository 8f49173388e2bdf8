/*
 * A RecyclerView adapter that lists downloadable events. Position 0 is always a header with no
 * data bound, and every later position is a row with its own nested DownloadImageAdapter of
 * photos. setList swaps in the whole list and redraws. Each row stores its position in view tags,
 * so click listeners set once per holder can send the matching item to ShoppingListener. The row's
 * purchase button is enabled or disabled from the nested adapter's selection, and it is refreshed
 * on bind and whenever that adapter reports a change.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile

import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ShoppingAdapter(var listener:ShoppingListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private var items  = arrayListOf<ProfileFragmentModel.EventsDownload>()
    private var lastPosition = 0
    private var shouldClick = false

    fun setList(list : ArrayList<ProfileFragmentModel.EventsDownload>, b : Boolean = false) {
        items = list
        // When b is true, the next row bound clicks its own see-list view once, then the flag is
        // cleared in onBindViewHolder.
        shouldClick = b
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Position 0 is always the header, so a one-item list would show only a header and is
        // reported as empty. For example, size 3 gives the header plus rows for items[1] and
        // items[2]. items[0] is never shown as a row.
        if (items.size == 1)return 0
        else return items.size
    }
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // Only position 0 gets type 2. Other positions get the default type from super, which
            // onCreateViewHolder inflates as a row.
            0 -> 2
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return when(p1) {
            2 -> {
                //Header_view
                val itemView = LayoutInflater.from(p0.context)
                    .inflate(R.layout.adapter_header_download, p0, false)
                HeaderViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(p0.context)
                    .inflate(R.layout.adapter_download_shopping, p0, false)
                ViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        when(viewholder){
            is ViewHolder ->{
                val item = items[position]
                // Holders are recycled, so the current position is kept in the tags for the click
                // listeners set in init to read.
                viewholder.seeList.tag = position
                viewholder.purchBtn.tag = position
                viewholder.eventName.text = item.eventName
                viewholder.count.text = item.photoCount


                viewholder.downloadImageAdapter?.apply {
                    this.setList(item.photos)
                }

                // The see-list view only appears when the event has more than six photos.
                if (item.photos.size <= 6){
                   viewholder.seeList.visibility = View.GONE
                } else viewholder.seeList.visibility = View.VISIBLE

                // The nested adapter now holds this item's photos, so the button state is
                // recomputed from its selection.
                viewholder.purchBtn.changePurchaseButton( viewholder.downloadImageAdapter != null &&
                        viewholder.downloadImageAdapter!!.hasSelectedTrueSize())

                if (shouldClick)viewholder.seeList.performClick().also { shouldClick = false }

            }
        }
    }

    inner class ViewHolder(row : View) : RecyclerView.ViewHolder(row), DownloadImageAdapter.DownloadImageCallback{

        private val recycler = row.findViewById(R.id.recycler) as RecyclerViewEmptySupport
        var eventName = row.findViewById(R.id.event_name) as TextView
        var count  = row.findViewById(R.id.counter) as TextView
        var seeList  = row.findViewById(R.id.see_list) as View
        var purchBtn = row.findViewById(R.id.purchase_button) as TextView
        var downloadImageAdapter : DownloadImageAdapter?= null

        init {
            downloadImageAdapter = DownloadImageAdapter(true, this, false)
            recycler.adapter = downloadImageAdapter

            seeList.setOnClickListener {
                val position = it.tag.toString().toInt()
                // The clicked row's position is remembered before the listener is told.
                lastPosition = position
                val item = items[position]
                listener.itemClicked(item)
            }

            purchBtn.setOnClickListener {
                val position = it.tag.toString().toInt()
                val item = items[position]
                listener.purhcaseClicked(item)
            }

            // Sets the button's starting state before any row is bound.
            purchBtn.changePurchaseButton( downloadImageAdapter != null &&
                    downloadImageAdapter!!.hasSelectedTrueSize())
        }

        /**
         * The flag is not used. The state is always re-read from the nested adapter, so it matches
         * its whole selection.
         */
        override fun itemSelected(b: Boolean) {
            purchBtn.changePurchaseButton( downloadImageAdapter != null &&
                    downloadImageAdapter!!.hasSelectedTrueSize())
        }

        override fun itemClicked(position: Int, bought: Boolean) {
            // the purchase button's tag holds the position of this row's event
            val itemPos = purchBtn.tag.toString().toInt()
            listener.imageItemClicked(position,  items[itemPos])

        }
    }

    inner class HeaderViewHolder(row : View) : RecyclerView.ViewHolder(row)


    /**
     * Selected photos give a blue-green tint with white text. Otherwise the tint is removed and
     * the text is gray. Colors are applied only when a context is present.
     */
    private fun TextView.changePurchaseButton(available : Boolean){
        if (available){
            this.backgroundTintList = context?.let { ContextCompat.getColorStateList(it, R.color.blue_green) }
            context?.let { ContextCompat.getColor(it, R.color.white) }?.let {
                this.setTextColor(
                    it
                )
            }
        }else {
            this.backgroundTintList = null
            context?.let {
                ContextCompat.getColor(
                    it,
                    R.color.gray
                )
            }?.let {
                this.setTextColor(
                    it
                )
            }
        }
        /**
         * A disabled button does not fire its click listener, so purchases need a selection.
         */
        this.isEnabled = available
    }

    /**
     * Callbacks from this adapter: see-list clicks, purchase clicks, and photo clicks with the
     * photo's position.
     */
    interface ShoppingListener{
        fun itemClicked(item: ProfileFragmentModel.EventsDownload)
        fun purhcaseClicked(item : ProfileFragmentModel.EventsDownload)
        fun imageItemClicked(position: Int, item : ProfileFragmentModel.EventsDownload)


    }
}
