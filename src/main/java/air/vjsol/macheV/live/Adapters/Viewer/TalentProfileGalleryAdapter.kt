/*
 * A RecyclerView adapter for a talent's gallery images. setList drops every filler entry and keeps
 * the rest for display. With looping turned on, the adapter reports a nearly endless item count
 * and maps each position back onto the real list with a modulo. Each bound row loads its image
 * through Fresco. A controller listener then sets the view's aspect ratio from the loaded image's
 * size, so the height follows the full width.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.CustomView.WrapContentDraweeView
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel.ProfileGallery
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

import java.util.ArrayList

class TalentProfileGalleryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * all holds the list exactly as given, fillers included; items holds only the entries to show,
     * and every adapter position indexes into it.
     */
    private var all = arrayListOf<ProfileGallery>()
    private var items = arrayListOf<ProfileGallery>()

    private val shouldLoop: Boolean

    constructor(shouldLoop: Boolean = false) {
        this.shouldLoop = shouldLoop
    }

    fun setList(list: ArrayList<ProfileGallery>?) {
        // A null list becomes an empty one, which gives an item count of zero even in loop mode.
        all = list ?: arrayListOf()
        // items must be rebuilt before notifyDataSetChanged, because getItemCount and
        // onBindViewHolder read only items.
        items = filteredItems();
        notifyDataSetChanged()
    }


    private fun filteredItems(): ArrayList<ProfileGallery> {
        val arrayList = ArrayList<ProfileGallery>()
        all.forEach { item ->
            if (!item.isFiller) {
                arrayList.add(item)
            }
        }
        return arrayList;
    }


    /**
     * Returning 0 for an empty list in loop mode keeps onBindViewHolder from ever taking a modulo
     * by zero.
     */
    override fun getItemCount(): Int = if (shouldLoop && items.isNotEmpty()) {
        Int.MAX_VALUE
    } else {
        items.size
    }

    /**
     * Gives the real number of gallery entries, which differs from getItemCount when looping.
     */
    fun getTrueItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_talent_gallery, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, x: Int) {
        if (viewHolder is ViewHolder) {
            // In loop mode the adapter position is mapped back into the real list
            val position = if (shouldLoop) {
                // Example: with 3 items, adapter position 7 binds items[1].
                x % items.size
            } else {
                x
            }
            val item = items[position]

            // Both callbacks resize the view, so the first low-resolution image already gets the
            // right proportions before the final image arrives.
            val listener = object : BaseControllerListener<ImageInfo?>() {
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    updateViewSize(imageInfo, viewHolder.photoView)
                }

                override fun onFinalImageSet(
                    id: String,
                    imageInfo: ImageInfo?,
                    animatable: Animatable?
                ) {
                    updateViewSize(imageInfo, viewHolder.photoView)
                }
            }

            val request: ImageRequest =
                ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(item.imageUrl))
                    .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.photoView.controller)
                .setImageRequest(request)
                .setControllerListener(listener)
                .build()
            viewHolder.photoView.controller = controller
        }
    }

    fun updateViewSize(imageInfo: ImageInfo?, draweeView: WrapContentDraweeView) {
        // A null ImageInfo leaves the layout untouched.
        if (imageInfo != null) {
            draweeView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            draweeView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Width divided by height, so an 800x600 image gives a ratio of about 1.33.
            draweeView.aspectRatio = imageInfo.width.toFloat() / imageInfo.height
        }
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var photoView: WrapContentDraweeView = view.findViewById(R.id.photo_view)
    }
}
