/*
 * An adapter for a points ranking list. Each row shows an avatar, a name, a points label and a
 * progress bar scaled against the first entry's points. The first three rows get a numbered badge
 * tinted with a colour for that place, and every later row hides the badge. The Context passed to
 * the constructor is used only to resolve those colours. setList replaces the whole list and
 * redraws every row.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.Model.RoomCommon.RankingModel
import air.vjsol.macheV.live.R

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.ArrayList

class TalentRankingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored by reference rather than copied; max is recomputed from items[0]
     * on every bind.
     */
    private var items = ArrayList<RankingModel>()
    private var max = 0L
    private val context: Context;

    constructor(context: Context) {
        this.context = context
    }

    fun setList(list: ArrayList<RankingModel>) {
        items = list;
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_viewer, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if (viewHolder is ViewHolder) {

            val item = items[position]
            // Only the top three rows get rank text, and the tint block below hides the badge on
            // all other rows.
            if (position < 3) {
                viewHolder.ranking.text = (position + 1).toString()
            }


            // Position 0 maps to the first-place colour resource, 1 to second and 2 to third; null
            // means the row has no badge.
            val tint: Int? = when (position) {
                0 -> {
                    R.color.yellow
                }
                1 -> {
                    R.color.mvD2ECF8
                }
                2 -> {
                    R.color.edb229
                }
                else -> {
                    null
                }
            }


            if (tint != null) {
                // The colour resource is turned into a ColorStateList and applied as a background
                // tint, so the badge's shape stays and only its colour changes.
                viewHolder.ranking.backgroundTintList = ContextCompat.getColorStateList(context, tint)
                viewHolder.ranking.visibility = View.VISIBLE
                viewHolder.rankingContainer.visibility = View.VISIBLE
            } else {
                viewHolder.ranking.visibility = View.GONE
                viewHolder.rankingContainer.visibility = View.GONE
            }


            val request: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(item.imgUrl))
                    .setResizeOptions(ResizeOptions(200, 200))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.rankingImage.controller)
                .setImageRequest(request)
                .build()

            // The first entry sets the scale the other entries' progress is measured against. It
            // is read on every bind, and the leader's points are floored, so 150.7 gives 150.
            max = Math.floor(items[0].points).toLong()
            if (position == 0) {
                // The leader's bar is full whenever it has any points, regardless of max.
                viewHolder.progress.progress = if (item.points > 0) 100 else 0
            } else {
                // A zero scale shows an empty bar instead of dividing by zero.
                if (max != 0L) {
                    // Example: max 150 and 75 points give 75 / 150 * 100 = 50 percent.
                    viewHolder.progress.progress = (item.points / max * 100).toInt()
                } else
                    viewHolder.progress.progress = 0
            }

            viewHolder.rankingImage.controller = controller
            viewHolder.name.text = item.name
            viewHolder.points.text = item.pointsString
        }
    }


    /**
     * The views are found once when the holder is created and reused on every rebind.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        var ranking: TextView;
        var rankingContainer: View;
        var rankingImage: SimpleDraweeView;
        var name: TextView;
        var points: TextView;
        var progress: ProgressBar;

        constructor(view: View) : super(view) {
            ranking = view.findViewById(R.id.rank);
            rankingContainer = view.findViewById(R.id.rank_container);
            rankingImage = view.findViewById(R.id.ranking_image)
            name = view.findViewById(R.id.talent_name)
            points = view.findViewById(R.id.points)
            progress = view.findViewById(R.id.point_progress)
        }
    }
}
