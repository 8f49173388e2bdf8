/*
 * Shows the gallery images full screen, one page at a time, and lets the user page through them
 * with arrows or swipes and ask the host activity to delete the image in view. The list comes from
 * the hosting TalentGalleryActivity on each resume, and the fragment then registers itself with
 * that activity so the activity can close it. A scroll listener keeps the arrow visibility and the
 * "n/total" counter in step with whichever page settles fully in view. Pausing, the close button
 * and the activity's closeFragment call all go through one path that detaches the fragment and
 * reports the close to the activity.
 */
package air.vjsol.macheV.live.Fragment.Menu

import air.vjsol.macheV.live.Activity.Menu.TalentGalleryActivity
import air.vjsol.macheV.live.Adapters.TalentFullScreenGalleryAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.Dialog.DialogBroadcasts
import air.vjsol.macheV.live.Model.Menu.TalentEditProfileGalleryModel
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility
import com.vjsol.macheV.live.android.R as AndroidR

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class FragmentTalentEditProfileGallery : Fragment(), TalentGalleryActivity.FragmentTalentEditProfileGallery {

    private var localDialog: Dialog? = null
    private var dialogUtils: DialogBroadcasts? = null
    private lateinit var adapter: TalentFullScreenGalleryAdapter
    /**
     * Start index read from the "position" argument (0 if absent); onResume uses it for the
     * counter, the arrows and the first scroll.
     */
    private var position = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_talent_edit_gallery, container, false)
        dialogUtils = activity?.let { DialogBroadcasts(it) }

        arguments?.let { position = it.getInt("position", 0) }
        initRecycler(rootView)

        rootView.findViewById<ImageButton>(AndroidR.id.ib_close).setOnClickListener {
            closeGallery()
        }

        rootView.findViewById<ImageButton>(AndroidR.id.arrow_left).setOnClickListener {
            // The arrow stays disabled for 500 ms, so repeated taps cannot start several scrolls
            // at once.
            it.isEnabled = false
            val layoutManager: LinearLayoutManager = rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.layoutManager as LinearLayoutManager
            val selectedPosition: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (selectedPosition != 0) rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.smoothScrollToPosition(selectedPosition - 1)
            Handler().postDelayed(Runnable { it.isEnabled = true }, 500)
        }
        rootView.findViewById<ImageButton>(AndroidR.id.arrow_right).setOnClickListener {
            it.isEnabled = false
            val layoutManager: LinearLayoutManager = rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.layoutManager as LinearLayoutManager
            val selectedPosition: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
            // Moves one page forward unless no page is fully in view (-1) or the last page is
            // shown; with 5 items, index 4 is the last page, so nothing scrolls.
            if (selectedPosition != -1 && selectedPosition != adapter.itemCount - 1) rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.smoothScrollToPosition(selectedPosition + 1)
            Handler().postDelayed(Runnable { it.isEnabled = true }, 500)
        }

        rootView.findViewById<TextView>(AndroidR.id.delete_btn).setOnClickListener {
            // Re-enabled by the delete dialog's dismiss listener, or at once when no image is
            // fully in view.
            it.isEnabled = false
            deleteItem()
        }

        return rootView
    }

    /**
     * Finds the page that is fully in view and opens the confirm dialog for its item; with no such
     * page (-1) it re-enables the delete button itself, because no dialog will exist to do it.
     */
    private fun deleteItem() {
        val layoutManager: LinearLayoutManager = view?.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.layoutManager as LinearLayoutManager
        val selectedPosition: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
        if (selectedPosition == -1) {
            view?.findViewById<TextView>(AndroidR.id.delete_btn)?.isEnabled = true
            return
        }
        val item = adapter.getItem(selectedPosition)
        showDeleteDialog(item)
    }

    private fun initRecycler(rootView: View) {
        // The snap helper settles every fling on a single page, so once scrolling stops one item
        // is normally fully visible.
        PagerSnapHelper().attachToRecyclerView(rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler))
        adapter = TalentFullScreenGalleryAdapter()
        rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler).adapter = adapter
        rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Updates only when scrolling has stopped, after the snap has settled on a page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = rootView.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler).layoutManager as LinearLayoutManager
                    val firstVisibleItem: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (firstVisibleItem==-1) return
                    rootView.findViewById<ImageButton>(AndroidR.id.arrow_left).visibility = if (firstVisibleItem > 0) View.VISIBLE else View.GONE
                    // The right arrow is hidden on the last page: with 5 items, index 4 >= 4 gives
                    // GONE.
                    rootView.findViewById<ImageButton>(AndroidR.id.arrow_right).visibility = if (firstVisibleItem >= adapter.itemCount - 1) View.GONE else View.VISIBLE
                    // firstVisibleItem is always below itemCount here, so the modulo leaves it
                    // unchanged; index 2 of 5 items reads "3/5".
                    val pos: String = "${(firstVisibleItem % adapter.itemCount) + 1}/${adapter.itemCount}"
                    rootView.findViewById<TextView>(AndroidR.id.counter).text = pos
                }

            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The list is fetched again on every resume; the cast requires the host to be
        // TalentGalleryActivity.
        adapter.setList((activity as TalentGalleryActivity).getGallery())

        // The counter starts from the requested position before any scroll has happened; the
        // scroll listener updates it after that.
        val counter = "${position + 1}/${adapter.itemCount}"
        view?.findViewById<TextView>(AndroidR.id.counter)?.text = counter

        // Hide the arrows at the ends of the gallery
        if (adapter.itemCount != 0) {
            if (position == 0) {
                view?.findViewById<ImageButton>(AndroidR.id.arrow_left)?.let { imageButton ->
                    imageButton.visibility = View.GONE
                }
            }
            if (position == adapter.itemCount - 1) {
                view?.findViewById<ImageButton>(AndroidR.id.arrow_right)?.let { imageButton ->
                    imageButton.visibility = View.GONE
                }
            }

            view?.findViewById<RecyclerViewEmptySupport>(AndroidR.id.talent_gallery_recycler)?.let { recyclerEmptySupport ->
                recyclerEmptySupport.scrollToPosition(position)
            }
        }

        (activity as TalentGalleryActivity).setGalleryFragmentListener(this)
    }

    override fun onPause() {
        super.onPause()
        closeGallery()
    }

    private fun closeGallery() {
        // The guard keeps parentFragmentManager and activity from being used once the fragment is
        // no longer added; commitAllowingStateLoss lets the detach go through even when it runs
        // from onPause after state may have been saved.
        if (isAdded) {
            parentFragmentManager.beginTransaction()
                .detach(this)
                .commitAllowingStateLoss()
            (activity as TalentGalleryActivity).galleryClosed()
        }
    }

    /**
     * On confirm, the activity is asked to delete by imageId and the dialog is dismissed; the
     * dismiss listener re-enables the delete button whether the user confirmed or cancelled.
     */
    private fun showDeleteDialog(item: TalentEditProfileGalleryModel.Gallery) {
        localDialog = dialogUtils?.showDialogBroadcast(
            "この写真を削除します\nよろしいですか?",
            false
        )
        localDialog?.findViewById<TextView>(AndroidR.id.tv_confirm)?.text = "削除する"
        localDialog?.findViewById<TextView>(AndroidR.id.tv_confirm)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as TalentGalleryActivity).requestItemDelete(item.imageId)
                localDialog?.dismiss()
            }
        })
        localDialog?.setOnDismissListener {
            view?.findViewById<TextView>(AndroidR.id.delete_btn)?.isEnabled = true
        }
        showLocalDialog()
    }

    private fun showLocalDialog() {
        // The dialog is shown only while the activity is neither finishing nor destroyed and the
        // dialog is not already showing.
        if (activity?.isFinishing != true && activity?.isDestroyed != true) if (localDialog != null) if (localDialog?.isShowing == false) localDialog?.show()
        // After 100 ms, system UI is hidden on the dialog's window; this runs even when the dialog
        // was not shown, and the let only skips it when no dialog exists.
        Handler().postDelayed(Runnable { localDialog?.let { Utility.hideSystemUI(it.window) } }, 100)
    }

    /**
     * Called by the activity through its gallery interface; it takes the same path as the close
     * button.
     */
    override fun closeFragment() {
        closeGallery()
    }
}
