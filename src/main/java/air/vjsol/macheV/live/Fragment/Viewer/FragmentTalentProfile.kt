/*
 * Shows a talent's profile and photo gallery in a sliding-up panel over ViewerActivity2, and
 * removes itself when the panel collapses or the blank area is tapped. On resume it registers with
 * the activity and asks for the profile, which arrives later through setTalentProfile and feeds
 * the grid adapter and the name and code used for sharing. The panel state is kept in a companion
 * field, so a recreated view comes back in the last resting state, and the status bar color
 * follows whether the panel is expanded. Sharing goes to Twitter through an intent with a web
 * fallback, or to Facebook through ShareDialog; gallery taps open a child fragment with normalized
 * tap coordinates.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel
import air.vjsol.macheV.live.R

import android.app.Dialog
import android.os.Bundle

class FragmentTalentProfile : androidx.fragment.app.Fragment(),
    com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener,
    air.vjsol.macheV.live.Adapters.Viewer.TalentProfileAdpater.GalleryListener,
    air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2.FragmentProfileListener {
    private lateinit var adapter: air.vjsol.macheV.live.Adapters.Viewer.TalentProfileAdpater
    /**
     * Holds the share options dialog, so showDialogShareOptions can refuse to stack a second one
     * and closeDialogs can dismiss it.
     */
    private var localDialog: Dialog? = null
    private var shareDialog: com.facebook.share.widget.ShareDialog? = null
    private val dialogUtils = air.vjsol.macheV.live.Utility.DialogUtils()
    /**
     * Filled by setTalentProfile; until then getMessage and getProfileUrl use these initial
     * values.
     */
    private var talentName = ""
    private var talentCode = ""

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        val view = inflater.inflate(R.layout.fragment_viewer_talent_profile, container, false)
        val viewAlnga = view.findViewById<android.view.View>(com.vjsol.macheV.live.android.R.id.blank_area)

        // onResume runs after this and is what registers the fragment to receive the profile, so
        // the lateinit adapter is set before setTalentProfile can use it.
        adapter = air.vjsol.macheV.live.Adapters.Viewer.TalentProfileAdpater(context, this)
        shareDialog = com.facebook.share.widget.ShareDialog(this)

        viewAlnga.setOnClickListener { closeProfile() }
        view.findViewById<android.widget.ImageButton>(com.vjsol.macheV.live.android.R.id.slide_down).setOnClickListener { closeProfile() }
        // Naming the gallery as the scrollable view lets the panel tell a list scroll apart from a
        // drag of the panel itself.
        view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout)
            .setScrollableView(view.findViewById<androidx.recyclerview.widget.RecyclerView>(com.vjsol.macheV.live.android.R.id.gallery_recycler))
        // Fraction of the layout height where the panel rests when anchored: 0.85 in landscape,
        // 0.75 in portrait.
        val anchorPoint =
            if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                0.85f
            } else 0.75f
        view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout)
            .anchorPoint = anchorPoint
        view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout)
            .addPanelSlideListener(this)

        // DRAGGING is not a resting state, so it is not restored; null (first open, or after
        // closeProfile) anchors the panel.
        if (lastState != null && lastState != com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.DRAGGING) {
            view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout)
                .panelState = lastState
        } else {
            view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout)
                .panelState = com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.ANCHORED
        }
        // Fades the blank area in after 400 ms over 750 ms; closeProfile fades it back out.
        view.findViewById<android.view.View>(com.vjsol.macheV.live.android.R.id.blank_area)
            .animate()
            .alpha(1f)
            .setStartDelay(400)
            .setDuration(750)
        // Reads lastState before the next line overwrites it, so the bar is white only when the
        // panel was restored as EXPANDED.
        changeStatusBarColor(lastState === com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED)
        lastState = view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(com.vjsol.macheV.live.android.R.id.sliding_layout).panelState

        initRecycler(view)
        return view
    }

    /**
     * Runs on every resume, so the activity always points at the current instance; the casts throw
     * ClassCastException if the host is any other activity.
     */
    override fun onResume() {
        super.onResume()
        (activity as air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2).setProfileFragmentListener(this)
        (activity as air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2).requestTalentProfile()
    }

    override fun setTalentProfile(talentProfileModel: air.vjsol.macheV.live.Model.Viewer2.TalentProfileModel) {
        // Kept in the companion field so the galleries outlive this instance; closeProfile sets it
        // back to null.
        FragmentTalentProfile.model = talentProfileModel.galleriers
        talentName = talentProfileModel.name
        talentCode = talentProfileModel.talentCode
        adapter.setProfileModel(talentProfileModel)
    }

    /**
     * Returns quietly if the view is already gone; otherwise re-enables the panel.
     */
    override fun galleryClosed() {
        val view = view ?: return
        val layout = view.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout?>(com.vjsol.macheV.live.android.R.id.sliding_layout)
        layout?.isEnabled = true
    }

    override fun closeDialogs() {
        if (localDialog != null) {
            if (localDialog?.isShowing!!) {
                localDialog?.dismiss()
            }
        }
    }

    private fun initRecycler(view: android.view.View) {
        // Portrait gives 3 columns, landscape 6.
        val spanCount = if (resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
            6
        else
            3
        val mLayoutManager =
            androidx.recyclerview.widget.GridLayoutManager(activity, spanCount, androidx.recyclerview.widget.GridLayoutManager.VERTICAL, false)
        mLayoutManager
            .spanSizeLookup = object : androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {

            // In portrait a type 2 item spans all 3 columns while every other item takes one.
            override fun getSpanSize(position: Int): Int {
                // Items of view type 2 take the whole row
                return if (adapter.getItemViewType(position) != 2) 1 else spanCount
            }
        }
        // Lets items draw into the padding area while they scroll.
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(com.vjsol.macheV.live.android.R.id.gallery_recycler).clipToPadding = false
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(com.vjsol.macheV.live.android.R.id.gallery_recycler).layoutManager = mLayoutManager
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(com.vjsol.macheV.live.android.R.id.gallery_recycler).adapter = adapter
    }


    /**
     * Fades the blank area out over 300 ms, then after 250 ms detaches the fragment, so the detach
     * starts before the fade ends. model is cleared at once, lastState only when the delayed block
     * runs.
     */
    private fun closeProfile() {
        view
            ?.findViewById<android.view.View>(com.vjsol.macheV.live.android.R.id.blank_area)
            ?.animate()
            ?.setStartDelay(0)
            ?.alpha(0f)
            ?.setDuration(300)
        android.os.Handler().postDelayed({
            // The fragment may have been removed during the delay; without this check
            // parentFragmentManager would throw.
            if (isAdded) {
                val transaction = parentFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_up,
                    R.anim.slide_in_down,
                    R.anim.slide_out_down,
                    R.anim.slide_out_up
                )
                // commitAllowingStateLoss keeps the detach from throwing if the activity has
                // already saved its state.
                transaction
                    .detach(this@FragmentTalentProfile)
                    .commitAllowingStateLoss()
            }
            // Reset even when the fragment is no longer added, so the next open starts ANCHORED.
            lastState = null
        }, 250)
        model = null
    }

    override fun onPanelStateChanged(
        panel: android.view.View,
        previousState: com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState?,
        newState: com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState?
    ) {
        // Every change is recorded, including DRAGGING, which onCreateView then skips.
        lastState = newState
        when (newState) {
            // Collapsing the panel is treated as closing the profile.
            com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED -> closeProfile()
            else -> changeStatusBarColor(newState === com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED)
        }
    }

    override fun onPanelSlide(panel: android.view.View, slideOffset: Float) {}


    /**
     * true sets a white bar with dark icons on API 23 and up; false sets a transparent bar.
     */
    private fun changeStatusBarColor(b: Boolean) {
        if (b) {
            activity?.window?.statusBarColor = android.graphics.Color.WHITE
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Replaces the whole flag set with the light status bar flag alone.
                activity?.window?.decorView?.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            activity?.window?.statusBarColor = android.graphics.Color.TRANSPARENT

            val flags = activity?.window?.decorView?.systemUiVisibility

            // The light flag is cleared only when it is the only flag set; with other flags
            // present the flags stay as they are.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && flags == android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                // flags equals the light flag here, so the xor yields 0.
                val lflags = flags xor android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

                activity?.window?.decorView?.systemUiVisibility = lflags
            }

        }
    }

    override fun toggleFollow() {
        // The value passed to requestFollow comes from the logged-in check of preferencesManager.
        val isFollowed = MainApplication.preferencesManager.isUserLoggedIn()
        (activity as air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2).requestFollow(isFollowed)
    }

    override fun showDialogShareOptions() {
        if (localDialog != null && localDialog?.isShowing!!) {
            return
        }
        localDialog = dialogUtils.showDialogNewShareOptions(activity)


        localDialog?.findViewById<android.widget.LinearLayout>(R.id.share_twitter)?.setOnClickListener {

            shareTwitter()
        }



        localDialog?.findViewById<android.widget.LinearLayout>(R.id.share_facebook)?.setOnClickListener {

            shareFacebook()
        }

        // requireNonNull throws NullPointerException before show if the dialog has no window.
        air.vjsol.macheV.live.Utility.Utility.hideSystemUI((java.util.Objects.requireNonNull(localDialog?.window)))
        localDialog?.show()
    }

    private fun shareTwitter() {
        localDialog?.dismiss()
        // Month and day have no leading zeros; hours, minutes and seconds are two digits, all in
        // Tokyo time.
        val df = java.text.SimpleDateFormat("yyyy-M-d HH:mm:ss", java.util.Locale.JAPAN)
        df.timeZone = java.util.TimeZone.getTimeZone("Asia/Tokyo")
        val date = java.util.Date()
        // Message line, profile URL, a blank line, then the timestamp.
        val urlRoomPheonix = getMessage() + getProfileUrl() + "\n\n" + df.format(date)
        val twitterIntent = android.content.Intent(android.content.Intent.ACTION_SEND)
        twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlRoomPheonix)
        twitterIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        twitterIntent.type = "text/plain"

        val packManager = context?.packageManager
        val resolvedInfoList = packManager?.queryIntentActivities(
            twitterIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
        )

        var resolved = false
        if (resolvedInfoList != null) {
            for (resolveInfo in resolvedInfoList) {
                // The first resolved activity whose package starts with the Twitter app prefix
                // becomes the explicit target.
                if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                    twitterIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name
                    )
                    resolved = true
                    break
                }
            }
        }
        if (resolved) {
            startActivity(twitterIntent)

        } else {

            // With no Twitter app, the web intent carries the message and URL as query parameters.
            val i = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://twitter.com/intent/tweet?text=" + getMessage() + "&url=" + getProfileUrl())
            )
            // Chrome is tried first; if it is missing, ActivityNotFoundException clears the
            // package so any app that handles the link opens it.
            i.setPackage("com.android.chrome")
            try {
                startActivity(i)
            } catch (ex: android.content.ActivityNotFoundException) {
                i.setPackage(null)
                startActivity(i)
            }
        }
    }

    private fun shareFacebook() {

        localDialog?.dismiss()
        // When ShareDialog cannot show link content, the share is dropped without notice.
        if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent::class.java)) {
            val linkContent = com.facebook.share.model.ShareLinkContent.Builder()
                .setContentUrl(android.net.Uri.parse(getProfileUrl()))
                .setQuote(getMessage())
                .build()
            shareDialog?.show(linkContent, com.facebook.share.widget.ShareDialog.Mode.AUTOMATIC)
        }
    }

    private fun getMessage(): String {
        return  talentName+"さんを応援しよう!" + "\n"
    }

    private fun getProfileUrl(): String {
        // Built from SITE_DOMAIN, then /talent/, the talent code and /profile.
        return   air.vjsol.macheV.live.Constants.SITE_DOMAIN + "/talent/" + talentCode + "/profile"
    }

    /**
     * Tap coordinates are divided by the panel size, so x 270 on a 1080-wide panel gives 0.25;
     * with no view both become 0. The gallery replaces whatever fragment is in
     * pop_up_layout_container.
     */
    override fun itemClicked(x: Float, y: Float, tag: Int) {

        val fragment = air.vjsol.macheV.live.Fragment.Viewer.FragmentViewerGallery()
        val transaction = childFragmentManager.beginTransaction()

        val height = if (view != null) {
            view?.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout?>(com.vjsol.macheV.live.android.R.id.sliding_layout)?.height
        } else {
            null
        }
        val width = if (view != null) {
            view?.findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout?>(com.vjsol.macheV.live.android.R.id.sliding_layout)?.width
        } else {
            null
        }
        val normY = if (height != null) {
            y / height
        } else {
            0f
        }
        val normX = if (width != null) {
            x / width
        } else {
            0f
        }
        val bundle = Bundle()
        bundle.putFloat("x", normX)
        bundle.putFloat("y", normY)
        bundle.putInt("position", tag)
        fragment.arguments = bundle
        transaction.replace(R.id.pop_up_layout_container, fragment).commitAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // Puts the status bar back to transparent while the fragment is off screen.
        changeStatusBarColor(false)
    }

    companion object {
        /**
         * Static, so it is shared by every instance and survives view and fragment recreation
         * until closeProfile clears it.
         */
        var model: java.util.ArrayList<TalentProfileModel.ProfileGallery>? = null
        /**
         * Also static, which is what lets a recreated fragment restore the panel position.
         */
        private var lastState: com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState? = null
    }
}
