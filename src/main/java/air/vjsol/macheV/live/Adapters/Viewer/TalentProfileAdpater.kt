/*
 * Shows a talent profile in a RecyclerView: adapter position 0 is a header built from the whole
 * TalentProfileModel, and every later position is a gallery thumbnail taken from the model's
 * gallery list. Data only arrives through setProfileModel. Until it is called the list is empty
 * and nothing is shown. Taps on the header's share and follow buttons, and on each thumbnail, are
 * passed to the GalleryListener given to the constructor. The follow button disables itself when
 * tapped. It is enabled again either by a one-second delayed re-enable when the user is logged
 * out, or by the next rebind of the header, which always enables it.
 */
package air.vjsol.macheV.live.Adapters.Viewer

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel
import air.vjsol.macheV.live.R

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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

/**
 * Context may be null; then the heart tints become null and a logged-in follow tap skips its icon
 * change.
 */
class TalentProfileAdpater(internal val context: Context?,
                           listner: GalleryListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: GalleryListener = listner
    /**
     * Kept so the header can be rebound at any time; while it is null, every header field reads as
     * null and is hidden.
     */
    private var model : TalentProfileModel? = null
    /**
     * The item count comes straight from this list, so the header at position 0 takes one of its
     * slots rather than being added on top of it.
     */
    private var items = ArrayList<TalentProfileModel.ProfileGallery>()

    /**
     * Keeps the model's own gallery list rather than a copy made here, then redraws every row,
     * header included.
     */
    fun setProfileModel(talentProfileModel: TalentProfileModel){
        this.model  = talentProfileModel
        this.items = talentProfileModel.galleriers
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only position 0 gets type 2. Every other position falls back to the default type 0, which
     * onCreateViewHolder treats as a gallery cell.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 2

        return super.getItemViewType(position)
    }
    /**
     * The value 2 must match getItemViewType; any other viewType produces a gallery ViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 2){
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_viewer_talent_profile, viewGroup, false)
            holder = HeaderViewrHolder(v)
        }else{
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_gallery_grid, viewGroup, false)
            holder = ViewHolder(v)
        }
        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
          if (viewHolder is ViewHolder){
              val item = viewHolder
              // The click listener reads this tag back. It is shifted by one, so adapter position
              // 3 reports tag 2 while the image below still comes from items[3].
              item.imageContainer.tag = position - 1
              // Decodes the thumbnail down to about 100 by 100 pixels and uses Fresco's
              // small-image cache; a URL that cannot be parsed gives a null URI.
              val imageRequest = ImageRequestBuilder
                      .newBuilderWithSource(UriUtil.parseUriOrNull(items[position].imageUrl))
                      .setResizeOptions(ResizeOptions(100, 100))
                      .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                      .build()
              // Passing the holder's current controller lets Fresco reuse it when a recycled cell
              // is rebound to a different image.
              val draweeController = Fresco.newDraweeControllerBuilder()
                      .setOldController(item.galleryImage.controller)
                      .setImageRequest(imageRequest)
                      .build()

              item.galleryImage.controller = draweeController
          }else if (viewHolder is HeaderViewrHolder){
              val h = viewHolder

              // Profile image
              val requestCreator = Picasso.get().load(model?.imgUrl).fit().centerCrop().placeholder(R.drawable.default_profile_picture).error(R.drawable.default_profile_picture)
              requestCreator.into(h.image)

              // Basic Info
              h.name.text         = model?.name
              h.furigana.text     = model?.nameFurigana
              h.followerCount.text = model?.followersCount
              h.followingCount.text= model?.followingCount

              // Cathphrase
              if (model?.catchPhrase.isNullOrBlank()) h.catchphraseC.visibility = View.GONE
              else{
                  // VISIBLE must be set explicitly because a recycled header may still have this
                  // container GONE from an earlier bind where the value was null or blank. The
                  // same hide-or-show pattern repeats for every optional field below.
                  h.catchphrase.text        = model?.catchPhrase
                  h.catchphraseC.visibility = View.VISIBLE
              }

              //  Birth place
              if (model?.birthPlace.isNullOrBlank()) h.birthPlaceC.visibility = View.GONE
              else{
                  h.birthPlace.text        = model?.birthPlace
                  h.birthPlaceC.visibility = View.VISIBLE
              }

              // Height
              if (model?.height.isNullOrBlank()) h.heightC.visibility = View.GONE
              else{
                  h.height.text        = model?.height
                  h.heightC.visibility = View.VISIBLE
              }

              // Vitals stats
              if (model?.threeSizes.isNullOrBlank()) h.vitalStatsC.visibility = View.GONE
              else{
                  h.vitalStats.text        = model?.threeSizes
                  h.vitalStatsC.visibility = View.VISIBLE
              }

              // Shoe size
              if (model?.shoeSize.isNullOrBlank()) h.shoeSizeC.visibility = View.GONE
              else{
                  h.shoeSize.text        = model?.shoeSize
                  h.shoeSizeC.visibility = View.VISIBLE
              }

              // Cloth size
              if (model?.clothesSize.isNullOrBlank()) h.clothesSizeC.visibility = View.GONE
              else{
                  h.clothesSize.text        = model?.clothesSize
                  h.clothesSizeC.visibility = View.VISIBLE
              }

              // Blood type
              if (model?.bloodType.isNullOrBlank()) h.bloodTypeC.visibility = View.GONE
              else{
                  h.bloodType.text        = model?.bloodType
                  h.bloodTypeC.visibility = View.VISIBLE
              }

              // Birth date
              if (model?.birthdate.isNullOrBlank()) h.birthDayC.visibility = View.GONE
              else{
                  h.birthDay.text        = model?.birthdate
                  h.birthDayC.visibility = View.VISIBLE
              }

              // skill
              if (model?.specialSkill.isNullOrBlank()) h.skillC.visibility = View.GONE
              else{
                  h.skill.text        = model?.specialSkill
                  h.skillC.visibility = View.VISIBLE
              }

              // Hobby
              if (model?.hobby.isNullOrBlank()) h.hobbyC.visibility = View.GONE
              else{
                  h.hobby.text        = model?.hobby
                  h.hobbyC.visibility = View.VISIBLE
              }

              // Career follows the same rule: a null or blank value hides its row, and so does a
              // null model.
              if (model?.career.isNullOrBlank()) h.careerC.visibility = View.GONE
              else{
                  h.career.text        = model?.career
                  h.careerC.visibility = View.VISIBLE
              }

              // HEART BUTTON
              if (model?.isFollowed ?: false){
                  // Reached only when isFollowed is true; a null model or a null flag takes the
                  // not-followed branch.
                  h.heart.setImageResource(R.drawable.uf622_heart_b)
                  h.heart.imageTintList = context?.let {
                      ContextCompat.getColorStateList(it, R.color.mvFA619A)
                  }
                  // Both branches enable the button. A rebind after toggleFollow is what undoes
                  // the disable done in the follow click handler.
                  h.follow.isEnabled =true
              }else{
                  h.heart.setImageResource(R.drawable.uf621_heart)
                  h.heart.imageTintList = context?.let {
                      ContextCompat.getColorStateList(it, R.color.mv9aabaf)
                  }
                  h.follow.isEnabled =true
              }


          }
    }

    /**
     * An inner class, so its click handlers can reach the adapter's listener and context. Views
     * are looked up once, when the holder is created.
     */
    inner class HeaderViewrHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val airplane            = view.findViewById<LinearLayout>(R.id.airplane_button_container)
        val follow                      = view.findViewById<LinearLayout>(R.id.follow_button)
        val heart                       = view.findViewById<ImageView>(R.id.heart)
        val image                       = view.findViewById<CircleImageView>(R.id.civ_talent_image)
        val name                        = view.findViewById<TextView>(R.id.tv_talent_name)
        val furigana                    = view.findViewById<TextView>(R.id.tv_name_furigana)
        val followerCount             = view.findViewById<TextView>(R.id.tv_follower_count)
        val followingCount             = view.findViewById<TextView>(R.id.tv_following_count)


        val catchphraseC                = view.findViewById<LinearLayout>(R.id.catchphrase_container)
        val birthPlaceC                 = view.findViewById<LinearLayout>(R.id.prefecture_container)
        val heightC                     = view.findViewById<LinearLayout>(R.id.height_container)
        val vitalStatsC                 = view.findViewById<LinearLayout>(R.id.vital_statistics_container)
        val shoeSizeC                   = view.findViewById<LinearLayout>(R.id.shoe_size_container)
        val clothesSizeC                = view.findViewById<LinearLayout>(R.id.clothes_size_container)
        val bloodTypeC                  = view.findViewById<LinearLayout>(R.id.blood_type_container)
        val birthDayC                   = view.findViewById<LinearLayout>(R.id.birthday_container)
        val skillC                      = view.findViewById<LinearLayout>(R.id.skill_container)
        val hobbyC                      = view.findViewById<LinearLayout>(R.id.hobby_container)
        val careerC                     = view.findViewById<LinearLayout>(R.id.career_container)





        val catchphrase                 = view.findViewById<TextView>(R.id.catchphrase)
        val birthPlace                  = view.findViewById<TextView>(R.id.prefecture)
        val height                      = view.findViewById<TextView>(R.id.height)
        val vitalStats                  = view.findViewById<TextView>(R.id.vital_statistics)
        val shoeSize                    = view.findViewById<TextView>(R.id.shoe_size)
        val clothesSize                 = view.findViewById<TextView>(R.id.clothes_size)
        val bloodType                   = view.findViewById<TextView>(R.id.blood_type)
        val birthDay                    = view.findViewById<TextView>(R.id.birth_day)
        val skill                       = view.findViewById<TextView>(R.id.skill)
        val hobby                       = view.findViewById<TextView>(R.id.hobby)
        val career                      = view.findViewById<TextView>(R.id.career)


        init {
            airplane.setOnClickListener {
                listener.showDialogShareOptions()
            }
            follow.setOnClickListener {
                // Disabled first so repeated taps are ignored until something enables it again.
                it.isEnabled = false
                if (MainApplication.preferencesManager.isUserLoggedIn){
                    // Logged in: the filled heart is shown, but with the same grey tint the
                    // unfollowed state uses. The button stays disabled until onBindViewHolder runs
                    // again.
                    context?.let { it1 ->
                        heart.setImageResource(R.drawable.uf622_heart_b)
                        heart.imageTintList = ContextCompat.getColorStateList(it1, R.color.mv9aabaf)
                    }
                }else{
                    // Logged out: the button is re-enabled 1000 ms later on the Looper of the
                    // thread that handled the click.
                    val handler  = Handler()
                    handler.postDelayed(Runnable {
                        it.isEnabled = true
                    },1000)
                }
                // Called in both the logged-in and logged-out cases, after the local UI change.
                listener.toggleFollow()
            }
        }
    }

    /**
     * A single gallery cell; its click reports a point on the cell together with the tag set in
     * onBindViewHolder.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
          val imageContainer = view.findViewById<LinearLayout>(R.id.image_container)
          val galleryImage   = view.findViewById<SimpleDraweeView>(R.id.gallery_image)
          init {
                imageContainer.setOnClickListener {
                    // x is the cell's left edge plus half its width, using integer division. For
                    // example, x=40.0 and width=201 give 140.0.
                    val half_w = imageContainer.width  / 2
                    // Despite the name, this is the full height, so y lands on the bottom edge.
                    // For example, y=300.0 and height=150 give 450.0.
                    val half_h = imageContainer.height
                    // The cast assumes onBindViewHolder has already stored an Int tag on this
                    // container.
                    listener.itemClicked(imageContainer.x + half_w, imageContainer.y + half_h, imageContainer.tag as Int)
                }
          }
    }

    /**
     * Implemented by whoever creates the adapter; the adapter only reports events and changes no
     * data itself.
     */
    interface GalleryListener{
        /**
         * x and y come from the cell's position within its parent, and tag is the adapter position
         * minus one.
         */
        fun itemClicked(x: Float, y: Float, tag: Int)
        fun showDialogShareOptions()
        /**
         * Invoked on every follow tap, whether or not the user is logged in.
         */
        fun toggleFollow()
    }
}
