/*
 * Lists images at full width in each image's own aspect ratio, leaving out the last entry of the
 * list. Binding starts a Fresco request for each entry and attaches a listener that calls
 * updateViewSize when an intermediate or final image arrives, reshaping the view to that image.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile

import air.vjsol.macheV.live.CustomView.WrapContentDraweeView
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel.DownloadImage
import air.vjsol.macheV.live.R

import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class DownloadImageGalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items = arrayListOf<DownloadImage>()

    /**
     * Keeps the caller's list itself, so later changes to it show up after the next refresh, and
     * redraws every row.
     */
    fun setList(list: ArrayList<DownloadImage>) {
        this.items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The last entry of the list is the footer, which is not shown.
        return (items.size - 1).coerceAtLeast(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_talent_gallery, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {

            val item = items[position]

            // Resizing runs for both intermediate and final images, so the view takes the shape of
            // whichever arrives first and again once the final one is set.
            val controllerListener = object : BaseControllerListener<ImageInfo>() {
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    updateViewSize(imageInfo, holder.photoView)
                }

                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
                    updateViewSize(imageInfo, holder.photoView)
                }
            }

            var uri = UriUtil.parseUriOrNull(item.imageUrl)
            // Uses the default cache rather than the small-image one, and sets no resize options
            // on the request.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.photoView.controller)
                    .setImageRequest(imageRequest)
                    .setControllerListener(controllerListener)
                    .build()

            holder.photoView.controller = controller
        }
    }


    /**
     * Width fills the parent and height follows the ratio width divided by height, so an 800x600
     * image gives about 1.33; a null imageInfo leaves the view as it is.
     */
    fun updateViewSize(imageInfo: ImageInfo?, draweeView: WrapContentDraweeView) {

        if (imageInfo != null) {
            draweeView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            draweeView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            draweeView.setAspectRatio(imageInfo.width.toFloat() / imageInfo.height)
        }

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var photoView: WrapContentDraweeView = view.findViewById(R.id.photo_view)

    }
}
