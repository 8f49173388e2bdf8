/*
 * Binds each request text of one user into a single TextView row. GiftingManagementRequestAdapter
 * creates one of these per row holder and calls setItems on every bind.
 */
package air.vjsol.macheV.live.Adapters.Menu

import air.vjsol.macheV.live.Model.Menu.GiftingSubModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class GiftingManagementRequestTextAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = ArrayList<GiftingSubModel.RequestText>()

    /**
     * Stores the given list by reference and redraws all rows, because the outer adapter swaps in
     * a different user's requests whenever its holder is rebound.
     */
    fun setItems(awards: ArrayList<GiftingSubModel.RequestText>) {
        this.items = awards
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_gifting_management_request_text, parent, false)
        return ViewHolder(v)
    }

    private class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val request : TextView = itemView.findViewById(R.id.user_request)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder){
            val item = items[position]

            holder.request.text = item.text
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
