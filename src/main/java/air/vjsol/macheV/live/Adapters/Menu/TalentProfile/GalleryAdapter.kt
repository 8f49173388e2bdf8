/*
 * Shows a grid of gallery images loaded through Fresco from a list supplied by setList. During
 * binding, each cell's container stores an index in its tag. A tap then reports that index,
 * together with a point on the cell, to GalleryListener. The isMenu flag changes only that index:
 * it is the raw position in menu use and one less otherwise.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile

import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel
import air.vjsol.macheV.live.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GalleryAdapter(var listener: GalleryListener, private val isMenu: Boolean = false) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setList replaces this list wholesale and then redraws all cells.
     */
    private var items = ArrayList<ProfileFragmentModel.GalleryModel>()

    fun setList(list: ArrayList<ProfileFragmentModel.GalleryModel>) {
        items = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageContainer = view.findViewById<LinearLayout>(R.id.image_container)
        val galleryImage = view.findViewById<SimpleDraweeView>(R.id.gallery_image)

        init {
            imageContainer.setOnClickListener {
                // Reports the horizontal center and bottom edge of the container in its parent's
                // coordinates, so a container at x 100, y 50 sized 200 by 300 gives the point
                // (200, 350).
                var x = imageContainer.width / 2
                var y = imageContainer.height
                listener.itemClicked(imageContainer.x + x, imageContainer.y + y, imageContainer.tag as Int)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_gallery_grid, viewGroup, false)
        return ViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            // Outside menu use the tag is shifted down by one, so position 3 reports tag 2 and
            // position 0 reports -1, while the model is still read at the unshifted position.
            if (isMenu) {
                viewHolder.imageContainer.tag = position
            } else {
                viewHolder.imageContainer.tag = position - 1
            }
            val model = items[position]
            // Each cell requests an image downsampled toward 200 by 200 and reuses the view's
            // previous controller.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.imageUrl))
                .setResizeOptions(ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build()
            val draweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.galleryImage.controller)
                .setImageRequest(imageRequest)
                .build()
            viewHolder.galleryImage.controller = draweeController
        }
    }

    /**
     * Receives the tap point and the tag set in onBindViewHolder.
     */
    interface GalleryListener {
        fun itemClicked(x: Float, y: Float, tag: Int)
    }

}
