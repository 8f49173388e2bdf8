/*
 * Shows one of two lists in a RecyclerView: event covers, or room backgrounds that can be selected
 * and deleted. setItemType picks which list drives the row count and view type, and it does not
 * refresh the list itself, so the caller sets the type and matching list and then notifies. Taps
 * on background rows go through btnListener: a photo tap reaches ViewCallback.click, and a trash
 * tap opens a confirm dialog that calls deleteItem. deleteItem sends a Volley delete, tells
 * DeleteCallback on success and then shows a short spinner and a result dialog, all through the
 * shared dialog field.
 */
package air.vjsol.macheV.live.Adapters.Preparation

import air.vjsol.macheV.live.CustomView.WrapContentDraweeView
import air.vjsol.macheV.live.Model.Broadcaster.PrepBackground
import air.vjsol.macheV.live.Model.Broadcaster.PrepEvent
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.DialogUtils
import air.vjsol.macheV.live.Utility.Utility

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.util.ArrayList

import org.json.JSONObject

class AdapterPreparation(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){


    var context: Context
    private var eventList: ArrayList<PrepEvent>? = null
    internal var bgList : ArrayList<PrepBackground>? = null
    /**
     * -1 means no row is selected, so borderVisibility draws no outline on any row.
     */
    private var selectedPosition = -1
    var callback: ViewCallback?=null
    var deleteCallback: DeleteCallback?=null
    /**
     * Holds the last bound event row, or the selected background row, and is overwritten on each
     * such bind.
     */
    private var itemView : View?=null
    private var type = TYPE.NONE
    enum class TYPE{
        BACKGROUND,EVENT,NONE
    }
    interface ViewCallback {
        fun click(view: View?)
        fun hide(view: View?)
    }
    interface DeleteCallback{
        fun delete(id:String, pos:Int)
    }
    init {
        this.context = context
    }

    /**
     * getItemViewType only returns 1 or 2, so 1 gives an event row and anything else gives a
     * background row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            //event view
            val itemView = LayoutInflater.from(context).inflate(R.layout.events_item_layout, parent, false)
            EventItemViewHolder(itemView)
        } else {
            //background view
            val itemView = LayoutInflater.from(context).inflate(R.layout.event_background_list, parent, false)
            BackgroundItemViewHolder(itemView)
        }
    }

    /**
     * NONE falls through to eventList, and a null list gives zero rows.
     */
    override fun getItemCount(): Int =
        if(type === TYPE.BACKGROUND){
            bgList?.size?:0

        }else{
            eventList?.size?:0
        }


    /**
     * NONE also maps to 1, so rows use the event layout until BACKGROUND is set.
     */
    override fun getItemViewType(position: Int): Int =
        if (type === TYPE.BACKGROUND) 2
        else 1

    fun setItemType(type : TYPE){
        this.type = type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EventItemViewHolder) {
            val event = eventList?.get(position)
            val url = event?.url
            // empty or "null" urls fall back to the default cover
            val isUrlNull =  url?.length == 0 || event?.url == "null"
            // Building the default cover as a resource URI lets both cases go through the same
            // Fresco request.
            val defaultCover = Uri.Builder()
                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                .path(R.drawable.default_cover.toString())
                .build()
            holder.apply {
                val request =
                    ImageRequestBuilder.newBuilderWithSource(
                        if(isUrlNull) defaultCover else UriUtil.parseUriOrNull(event?.url)
                    )
                        .setResizeOptions(ResizeOptions(300,300))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build()
                val builder = Fresco.newDraweeControllerBuilder().setImageRequest(request)
                // Passing the recycled view's old controller lets Fresco reuse it when the row is
                // rebound.
                val controller = builder.setOldController(this.photo.controller).build()
                this.photo.controller = controller
                this.title.text = eventList?.get(position)?.name
            }
            itemView = holder.itemView
        }
        else if (holder is BackgroundItemViewHolder) {
            val bgItem = bgList?.get(position)
            holder.apply {
                borderVisibility(position,holder, border)
                this.photo.setImageURI(Uri.parse(bgItem?.url),context)
                // The photo tag carries the row view that btnListener hands to callback.click.
                this.photo.tag = holder.itemView
                // The trash tags carry the bind-time position, which the confirm handler uses to
                // find the bgList entry.
                this.trash.tag = position
                this.tashIcon.tag = position

                // Deletable backgrounds get a black backdrop and a visible trash button; the
                // others get a transparent backdrop and no button.
                if (bgItem?.deletable==true){
                    this.photo.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                }else{
                    this.photo.setBackgroundColor(Color.TRANSPARENT)
                }

                if (bgItem?.deletable==true)
                this.trash.visibility=View.VISIBLE
                else
                    this.trash.visibility=View.GONE

            }
        }
    }

    fun setEventList(list: ArrayList<PrepEvent>?) {
        eventList = list
    }

    fun setPositionSelected(position: Int) {
        this.selectedPosition = position
    }

    fun setCallBackInstance(viewCallback: ViewCallback) {
        this.callback = viewCallback
    }

    fun setDeleteInstance(cb: DeleteCallback){
        this.deleteCallback = cb
    }

    inner class EventItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var photo:SimpleDraweeView = itemView.findViewById<View>(R.id.event_photo) as SimpleDraweeView
        var title:TextView = itemView.findViewById<View>(R.id.title) as TextView


    }


    /**
     * Outlines a row only when its position equals selectedPosition. With selectedPosition 2, row
     * 2 gets the green outline and its view is sent to callback.hide, while rows 0 and 1 get no
     * background.
     */
    private fun borderVisibility(position: Int,holder: RecyclerView.ViewHolder,  border: RelativeLayout) {
        if (selectedPosition != position)
            border.background = null
        else {
            if (selectedPosition == -1) {
                border.background = null
            } else {


                itemView = holder.itemView
                border.background = ContextCompat.getDrawable(context, R.drawable.square_green_outline )
                if ( itemView != null && callback != null)
                    callback!!.hide(itemView as View)
            }
        }
    }

    /**
     * The photo, trash frame and trash icon all share btnListener, which tells them apart by view
     * id.
     */
    inner class BackgroundItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var photo: WrapContentDraweeView
        var trash: FrameLayout
        var border : RelativeLayout
        var tashIcon : ImageButton

        init {
            photo = itemView.findViewById<View>(R.id.bgPhoto) as WrapContentDraweeView
            trash = itemView.findViewById<View>(R.id.trash) as FrameLayout
            border = itemView.findViewById<View>(R.id.frame_border) as RelativeLayout
            tashIcon = itemView.findViewById<View>(R.id.imgTrash) as ImageButton
            photo.setOnClickListener(btnListener)
            trash.setOnClickListener(     btnListener )
            val imageButton = itemView.findViewById<View>(com.vjsol.macheV.live.android.R.id.imgTrash) as ImageButton
            imageButton.setOnClickListener(    btnListener    )

        }
    }

    fun setBackgroundList(list: ArrayList<PrepBackground>?) {
        this.bgList = list
    }

    /**
     * elapsedRealtime in milliseconds of the last trash tap that was accepted.
     */
    var mLastClickTime: Long = 0
    /**
     * One field is shared by the confirm, error and deleted dialogs, and each new dialog replaces
     * the one before.
     */
    internal var dialog: Dialog? = null
    internal var dialogUtils = DialogUtils()
    /**
     * Stays true while a delete request is running, so a second confirm press sends no duplicate
     * request.
     */
    internal var mDeleting = false


    /**
     * Dispatches on view id, and ids that match no branch are ignored.
     */
    val btnListener: View.OnClickListener = View.OnClickListener { v ->
        val viewId  = v?.id
        when (viewId){
        R.id.bgPhoto -> callback?.click(v.tag as View)
        R.id.trash,
         R.id.imgTrash  -> {
            val position = v.tag as Int
            // Debounce: a tap at 1500 ms after one accepted at 1000 ms gives 500 < 1000 and is
            // dropped. Dropped taps do not move the timestamp.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@OnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            // context must be an Activity here; any other Context throws on the cast.
            dialog  =
                dialogUtils.showDeleteDialog(
                    context as Activity,
                    context?.resources?.getString(R.string.delete_message_info)!!
                )
            dialog?.setCanceledOnTouchOutside(false)
            if (dialog != null) {
                val view = dialog?.findViewById<View>(R.id.tv_cancel) as TextView?
                if(view != null)
                view.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            val btnDialogConfirm = dialog?.findViewById<View>(R.id.tv_confirm) as TextView?
            btnDialogConfirm?.setTextColor(ContextCompat.getColor(context, R.color.mv55c5b9))
            btnDialogConfirm?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The id is read when confirm is pressed, using the position saved at tap
                    // time.
                    val app_bg_id = bgList?.get(position)?.id
                    deleteItem(app_bg_id, position)
                }
            })
            dialog?.show()
        }
    }
    }

    /**
     * Sends the delete to the server. The adapter does not remove the item from bgList itself, so
     * the DeleteCallback receiver is where the list changes.
     */
    fun deleteItem(bgId: String?, pos: Int) {
        if (mDeleting) {
            return
        }
        mDeleting = true

        VolleyRequestHelper(context ).deleteRoomBackground(bgId, object : VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(`object`: JSONObject) {
                if (dialog != null) {
                    dialog?.dismiss()
                }
                // A null id skips the callback even after the request succeeds.
                if (bgId != null && deleteCallback != null)
                    deleteCallback!!.delete(bgId, pos)
                val mDialog =  Utility.createDialog(context as Activity, true)
                    // The progress dialog stays for one second, then gives way to the deleted
                    // message.
                    Handler().postDelayed({
                        mDialog.dismiss()
                        showDialogDeleted()
                    }, 1000)
                // Cleared on both success and error, so a later delete can proceed.
                mDeleting = false
            }

            override fun error(error_code: String, errorMessage: String) {
                dialog?.dismiss()
                // The error modal replaces the confirm dialog in the shared field.
                dialog = dialogUtils.infoMessageModal(context as Activity, errorMessage)
                dialog?.setCanceledOnTouchOutside(true)
                dialog?.show()
                mDeleting = false
            }
        })
    }



    /**
     * Shows the deleted message and dismisses it after three seconds. The delayed dismiss reads
     * the dialog field when it runs, so it closes whichever dialog is stored there at that time.
     */
    private fun showDialogDeleted() {
        dialogUtils = DialogUtils()
        dialog = dialogUtils.infoMessageModal(
            context as Activity,
            context?.resources?.getString(R.string.bg_delete_message)!!
        )
        dialog?.setCanceledOnTouchOutside(true)
        dialog?.show()
        Handler().postDelayed({
            if (dialog != null) dialog?.dismiss()
        },3000)

    }

}
