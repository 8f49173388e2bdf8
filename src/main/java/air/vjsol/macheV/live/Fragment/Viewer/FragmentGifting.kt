/*
 * Shows a gifting panel over ViewerActivity2 with the smile and point balances and three tabbed
 * grids of FragmentGiftingGrid. Balance changes arrive through PreferencesManager callbacks, which
 * are registered when the view is created and cleared in onDestroyView. While
 * GiftingAnimationHelper reports an animation, the pager's swiping and the tab taps are both
 * blocked. onResume applies the current animation state and makes this fragment the helper's
 * listener, so later events call onGiftingEvent. Tapping the main container detaches the panel
 * with slide animations.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Top.FollowSectionsPagerAdapter
import air.vjsol.macheV.live.CustomView.ScrollDisabledViewPager
import air.vjsol.macheV.live.DataManager.PreferencesManager
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Animation.GiftingAnimationHelper
import air.vjsol.macheV.live.Utility.Utility

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class FragmentGifting : Fragment(), PreferencesManager.PreferencesCallback, GiftingAnimationHelper.GiftingAnimationCallback {

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_viewer_gifting, container, false)
        // SetLayout
        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.smile_points).text = Utility.getFormattedSmiles()

        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.mv_points).text = Utility.getFormattedPoints()

        initViewPager(view)

        view.findViewById<FrameLayout>(com.vjsol.macheV.live.android.R.id.main_container).setOnClickListener {
            closeGifting()
        }

        // The button disables itself before asking the activity for a purchase. Nothing in this
        // fragment re-enables it, so it stays disabled until the view is created again.
        view.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.btn_point_puchase).setOnClickListener { v ->
            v.isEnabled = false
            (activity as ViewerActivity2).requestPointPurchase(false)
        }

        // After this, balance changes reach onSmilesChanged and onPointsChanged.
        MainApplication.preferencesManager.addPreferenceManagerCallback(this)

        // The balances are read again after registering, so a change made between the first read
        // and registration still shows.
        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.smile_points)?.text = Utility.getFormattedSmiles()

        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.mv_points)?.text = Utility.getFormattedPoints()

        return view
    }

    override fun onResume() {
        super.onResume()
        // Applies any animation that is already running, before callbacks arrive.
        onGiftingEvent()
        GiftingAnimationHelper.giftingListener = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MainApplication.preferencesManager.addPreferenceManagerCallback(null)
    }

    private fun initViewPager(view: View) {

        val adapter = FollowSectionsPagerAdapter(childFragmentManager)
        // The three grids differ only in two flags. The first tab has isSmile true, the second has
        // both flags false, and the third has isSagawa true. The order they are added sets the tab
        // order.
        adapter.addFragment(FragmentGiftingGrid().apply {
            arguments = Bundle().also { it.putBoolean("isSmile", true); it.putBoolean("isSagawa", false) }
        }, "スマイル")
        adapter.addFragment(FragmentGiftingGrid().apply {
            arguments = Bundle().also { it.putBoolean("isSmile", false); it.putBoolean("isSagawa", false) }
        }, "ポイント")
        adapter.addFragment(FragmentGiftingGrid().apply {
            arguments = Bundle().also { it.putBoolean("isSmile", false); it.putBoolean("isSagawa", true) }
        }, "物販")

        // Set up the ViewPager with the sections adapter.
        val mViewPager = view.findViewById<ViewPager>(R.id.view_pager)
        mViewPager.adapter = adapter

        // In landscape the tab bar wraps its content and is centered. In portrait it keeps the
        // layout file's params.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            view.findViewById<TabLayout>(com.vjsol.macheV.live.android.R.id.gifting_tablayout).layoutParams = layoutParams
        }

        view.findViewById<TabLayout>(com.vjsol.macheV.live.android.R.id.gifting_tablayout).setupWithViewPager(mViewPager)

    }

    private fun closeGifting() {
        if (this.isAdded) {
            val transaction: FragmentTransaction = parentFragmentManager.beginTransaction()
            // The arguments are, in order, enter, exit, pop-enter and pop-exit animations.
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up)

            // Detach keeps the fragment in the manager but destroys its view, which runs
            // onDestroyView.
            transaction.detach(this).commit()

        }
    }

    /**
     * Callbacks can arrive after the view is gone. getView() is then null and the update is
     * skipped.
     */
    override fun onSmilesChanged(smiles: String) {
        getView()?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.smile_points)?.text = smiles
    }

    override fun onPointsChanged(points: String) {
        getView()?.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.mv_points)?.text = points
    }

    override fun onGiftingEvent() {
        val counter = GiftingAnimationHelper.counter
        // Example: a counter of 2 disables paging. A counter of 0 with removing false enables it.
        val pagingEnabled = !(counter > 0 || GiftingAnimationHelper.removing)

        getView()?.findViewById<ScrollDisabledViewPager>(com.vjsol.macheV.live.android.R.id.view_pager)?.setPagingEnabled(pagingEnabled)

        // Tabs swallow touches while a gifting animation is running
        val strip = getView()?.findViewById<TabLayout>(com.vjsol.macheV.live.android.R.id.gifting_tablayout)?.getChildAt(0)
        // The TabLayout's first child is the strip that holds one view per tab.
        if (strip != null) {
            val tabStrip = strip as LinearLayout
            for (i in 0 until tabStrip.childCount) {
                // A listener that returns true consumes the touch, so the tab ignores it. The
                // lambda captures this call's pagingEnabled, so every gifting event replaces the
                // listeners.
                tabStrip.getChildAt(i)?.setOnTouchListener { _: View, _: MotionEvent? -> !pagingEnabled }
            }
        }
    }
}
