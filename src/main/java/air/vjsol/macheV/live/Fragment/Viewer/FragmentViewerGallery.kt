/*
 * Shows a full-screen, page-snapping image gallery whose list comes from
 * FragmentTalentProfile.model. Its arguments set the start index, the screen point it grows from,
 * and whether a "n/total" counter, looping start and tap-to-close are used. onCreateView builds
 * the pager and plays the scale-in, and onResume loads the list and scrolls. Every close path,
 * including onPause, goes through closeGallery, which scales out, detaches after the 300 ms
 * animation and tells the host activity.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.TalentProfileGalleryAdapter
import air.vjsol.macheV.live.R

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageButton

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_viewer_talent_gallery.view.*

class FragmentViewerGallery : Fragment() {
  private var position: Int = 0
  private lateinit var adapter: TalentProfileGalleryAdapter
  // Pivot of the scale animations, as fractions of the parent's size.
  private var x: Float = 0f
  private var y: Float = 0f
  private var showCounter: Boolean = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.fragment_viewer_talent_gallery, container, false)!!
    arguments?.run {
      x = getFloat("x", 0f)
      y = getFloat("y", 0f)
      position = getInt("position", 0)
      showCounter = getBoolean("showCounter", false)
    }
    initRecycler(rootView)
    scaleInView(rootView)
    rootView.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.ib_close).setOnClickListener { closeGallery() }

    if (showCounter) {
      rootView.container.setOnClickListener { closeGallery() }
      rootView.talent_gallery_recycler.setOnClickListener { closeGallery() }
    }
    return rootView
  }

  private fun scaleInView(v: View) {
    if (activity !is ViewerActivity2) return
    // Grows from nothing at the (x, y) pivot; fillAfter keeps the end state after the animation.
    val anim: Animation = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_PARENT, x, Animation.RELATIVE_TO_PARENT, y)
    with(anim) {
      fillAfter = true
      duration = 300
    }
    v.startAnimation(anim)
  }

  private fun scaleOutView() {
    if (activity !is ViewerActivity2) return
    // Mirrors scaleInView with the same pivot, so the gallery shrinks back toward the point it
    // came from.
    val anim: Animation = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_PARENT, x, Animation.RELATIVE_TO_PARENT, y)
    with(anim) {
      fillAfter = true
      duration = 300
    }
    view?.startAnimation(anim)
  }

  private fun initRecycler(rootView: View) {
    // The snap helper makes each fling settle on exactly one image.
    PagerSnapHelper().attachToRecyclerView(rootView.talent_gallery_recycler)
    adapter = TalentProfileGalleryAdapter(showCounter)
    rootView.talent_gallery_recycler.adapter = adapter

    if (showCounter) {
      rootView.talent_gallery_recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          super.onScrollStateChanged(recyclerView, newState)
          if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val firstCompletelyVisible = (rootView.talent_gallery_recycler.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) return
            // Positions are reduced modulo the real count, so with 5 images, position 12 gives 12
            // % 5 = 2 and the counter reads "3/5".
            val counterText = ((firstCompletelyVisible % adapter.getTrueItemCount()) + 1).toString() + "/" + adapter.getTrueItemCount()
            rootView.counter.text = counterText
          }
        }
      })
    }
  }

  override fun onResume() {
    super.onResume()

    adapter.setList(FragmentTalentProfile.model)
    // In the counter case, this scroll is replaced below by a jump into the looping range.
    view?.talent_gallery_recycler?.scrollToPosition(position)
    if (showCounter) {
      val counterText = ((position) + 1).toString() + "/" + adapter.getTrueItemCount()
      view?.counter?.text = counterText
      // Leaving here with no images avoids the division by zero on the next line.
      if (adapter.getTrueItemCount() == 0) return
      // Start near the middle of the looping list so it can scroll both ways
      val loop = Integer.MAX_VALUE / adapter.getTrueItemCount() / 2
      // With 5 images, loop is 2147483647 / 5 / 2 = 214748364, so start index 2 becomes
      // 1073741822.
      val finalPosition = loop * adapter.getTrueItemCount() + position
      view?.talent_gallery_recycler?.scrollToPosition(finalPosition)
    } else {
      view?.counter?.visibility = View.GONE
    }
  }

  override fun onPause() {
    super.onPause()
    // Leaving the screen closes the gallery rather than keeping it attached.
    closeGallery()
  }

  private fun closeGallery() {
    if (isAdded) {
      val transaction = parentFragmentManager.beginTransaction()
      scaleOutView()
      // The detach waits the same 300 ms as the scale-out, so the animation can finish first;
      // commitAllowingStateLoss lets it run even if state was saved meanwhile.
      Handler().postDelayed({
        transaction.detach(this@FragmentViewerGallery)
            .commitAllowingStateLoss()
      }, 300)

      // The host is told at once, without waiting for the delayed detach.
      val act = activity
      if (act is ViewerActivity2) {
        act.galleryClosed()
      }
      if (act is TalentProfileActivity2) {
        act.galleryClosed()
      }
    }
  }
}
