/*
 * Shows a horizontally paging photo gallery whose list comes from the hosting
 * TalentProfileActivity2, opening at the index passed in the "position" argument. PagerSnapHelper
 * makes the list move one photo at a time. The arrow buttons and the idle-scroll listener both
 * read the first completely visible item to find the current photo. onResume loads the list, sets
 * the counter and arrows, and jumps to the start photo. Closing, whether by the close button or by
 * onPause, detaches the fragment after a 300 ms delay.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Adapters.Menu.TalentProfile.DownloadImageGalleryAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class DownloadListGalleryFragment : Fragment() {

    private lateinit var adapter:DownloadImageGalleryAdapter
    /**
     * Index of the photo to open on. It stays 0 when there are no arguments or no "position" key.
     */
    private var position: Int = 0
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

        val view = inflater.inflate(R.layout.fragment_download_gallery, container, false)

        val bundle = arguments
        if (bundle != null) {
            position = bundle.getInt("position", 0)
        }

        initRecycler(view)

        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.ib_close).setOnClickListener {
            closeGallery()
        }

        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_left).setOnClickListener { v ->
            v.isEnabled = false
            val manager = view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler)?.layoutManager as LinearLayoutManager
            // With snapping, the first completely visible item is the photo in view. On photo 0
            // the tap does nothing.
            val pos = manager.findFirstCompletelyVisibleItemPosition()

            if (pos != 0) {
                view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler)?.smoothScrollToPosition(pos - 1)
            }
            Handler().postDelayed({ v.isEnabled = true }, 500)
        }

        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_right).setOnClickListener { v ->
            v.isEnabled = false
            val manager = view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler)?.layoutManager as LinearLayoutManager
            val pos = manager.findFirstCompletelyVisibleItemPosition()

            // On the last photo the tap does nothing. For example, with 5 photos, pos 4 equals
            // itemCount - 1, so there is no scroll.
            if (pos != adapter.itemCount - 1) {
                view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler)?.smoothScrollToPosition(pos + 1)
            }
            Handler().postDelayed({ v.isEnabled = true }, 500)
        }

        return view
    }

    private fun initRecycler(view: View) {
        // After each drag or fling, the snap helper settles on exactly one item, which is what the
        // position lookups below depend on.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler))

        adapter = DownloadImageGalleryAdapter()
        view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler).adapter = adapter

        // Arrows and counter are refreshed only when scrolling stops, so they never show a
        // half-scrolled state.
        view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {


                        val manager = view.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler).layoutManager as LinearLayoutManager
                        val pos = manager.findFirstCompletelyVisibleItemPosition()

                        // No item is fully visible, for example when the list is empty. The arrows
                        // and counter keep their previous state.
                        if (pos == RecyclerView.NO_POSITION) return

                        // Worked example with 3 photos: pos 0 hides the left arrow, pos 2 hides
                        // the right arrow, and pos 1 shows both.
                        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_left).visibility = if (pos > 0) View.VISIBLE else View.GONE
                        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_right).visibility = if (pos < adapter.itemCount - 1) View.VISIBLE else View.GONE

                        // pos is a valid adapter index here, so the modulo leaves it unchanged.
                        // Photo index 1 of 3 shows "2/3".
                        val string = "${(pos % adapter.itemCount) + 1}/${adapter.itemCount}"
                        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.counter).text = string
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The list is loaded only under TalentProfileActivity2. Any other host leaves the adapter
        // empty. The list is reloaded on every resume.
        if (activity is TalentProfileActivity2) {
            adapter.setList(((activity) as TalentProfileActivity2).getDownloadItems().photos)

            // The counter is set here because the scroll listener only updates it after a scroll
            // settles.
            val string = "${(position + 1)}/${adapter.itemCount}"
            view?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.counter)?.text = string

            // With an empty list, the arrows keep their layout visibility and no scroll is made.
            if (adapter.itemCount != 0) {
                if (position == 0) {
                    view?.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_left)?.visibility = View.GONE
                }

                if (position == adapter.itemCount - 1) {
                    view?.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.arrow_right)?.visibility = View.GONE
                }

                // Jumps to the start photo without animation.
                view?.findViewById<RecyclerViewEmptySupport>(com.vjsol.macheV.live.android.R.id.talent_gallery_recycler)?.scrollToPosition(position)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen always closes the gallery, so it is not shown again on return.
        closeGallery()
    }

    private fun closeGallery() {
        if (this.isAdded) {
            val transaction: FragmentTransaction = parentFragmentManager.beginTransaction()

            // The transaction is created now but committed 300 ms later. commitAllowingStateLoss
            // lets that late commit proceed even if the host's state was saved in between. isAdded
            // is checked only when closeGallery is called.
            Handler().postDelayed({
                transaction.detach(this).commitAllowingStateLoss()
            }, 300)
        }
    }
}
