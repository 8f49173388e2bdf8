/*
 * Plain holder for one background option: its id, url, optional view holder and deletability.
 */
package air.vjsol.macheV.live.Model.Broadcaster

import androidx.recyclerview.widget.RecyclerView

class PrepBackground {

    var id: String = ""
    var url: String = ""
    var viewHolder: RecyclerView.ViewHolder? = null
    var deletable = false
}
