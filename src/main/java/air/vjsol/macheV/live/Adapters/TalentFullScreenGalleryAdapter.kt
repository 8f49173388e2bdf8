/*
 * Shows gallery images in a RecyclerView at their natural aspect ratio, with overlays marking an
 * image as pending or denied. onBindViewHolder sets each overlay's visibility from the item's
 * flags. It then starts a Fresco load whose controller listener calls updateViewSize once an
 * intermediate or final image arrives. updateViewSize stretches the image view to full width,
 * gives it a height from the image's ratio, and sizes the pending overlay to match so it covers
 * the image. getItem lets callers read the entry at a position in the list that setList installed.
 */
package air.vjsol.macheV.live.Adapters

import air.vjsol.macheV.live.CustomView.WrapContentDraweeView
import air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel
import air.vjsol.macheV.live.R

import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlin.math.roundToInt

class TalentFullScreenGalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: ArrayList<TalentEditProfileGalleryModel.Gallery> = ArrayList()
    fun setList(list: ArrayList<TalentEditProfileGalleryModel.Gallery>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Positions outside 0 until getItemCount() throw IndexOutOfBoundsException from the list
     * lookup.
     */
    fun getItem(pos: Int): TalentEditProfileGalleryModel.Gallery {
        return this.items[pos]
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_talent_gallery, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            val gallery = items[position]

            // The listener captures this holder's views, so the sizes land on the row that started
            // the load. Both callbacks resize: the layout adjusts as soon as a lower-quality
            // intermediate image appears, and again for the final one.
            val controllerListener: ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    updateViewSize(imageInfo, viewHolder.photoView, viewHolder.pending)
                }

                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                    updateViewSize(imageInfo, viewHolder.photoView, viewHolder.pending)
                }
            }

            // Both flags are applied on every bind, so a recycled row never keeps an overlay left
            // over from a previous item.
            viewHolder.pending.visibility = if (gallery.isPending) View.VISIBLE else View.GONE
            viewHolder.denied.visibility = if (gallery.isDenied) View.VISIBLE else View.GONE

            // No resize options are set here, unlike a thumbnail list, so the image is decoded at
            // its own resolution.
            val request: ImageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(gallery.imageUrl))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(viewHolder.photoView.controller)
                    .setImageRequest(request)
                    .setControllerListener(controllerListener)
                    .build()
            viewHolder.photoView.controller = controller
        }
    }

    /**
     * When imageInfo is null, nothing changes and the view keeps its previous size.
     */
    fun updateViewSize(imageInfo: ImageInfo?, draweeView: WrapContentDraweeView, pending: View) {
        if (imageInfo != null) {
            draweeView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            draweeView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // The ratio is width over height. For example, a 1200 by 800 image gives 1.5, so the
            // full-width view ends up two thirds as tall as it is wide.
            val ratio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            draweeView.setAspectRatio(imageInfo.width.toFloat() / imageInfo.height.toFloat())

            pending.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Uses the overlay's current measured width, which is 0 before its first layout,
            // giving height 0. A 300 px wide overlay with ratio 1.5 gets 200.
            pending.layoutParams.height = (pending.width / ratio).roundToInt()


            // requestLayout makes the overlay's new layout params take effect on the next layout
            // pass.
            pending.requestLayout()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var photoView: WrapContentDraweeView = itemView.findViewById(R.id.photo_view)
        var pending: View = itemView.findViewById(R.id.pending)
        var denied: View = itemView.findViewById(R.id.denied_x)
    }

}
