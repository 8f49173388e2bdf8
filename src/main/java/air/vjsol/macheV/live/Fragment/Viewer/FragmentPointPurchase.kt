/*
 * Shows a sliding panel of point packages, keeps its header point total current and runs a
 * purchase through PurchaseActivity. onCreateView builds the panel and restores its last state
 * from the shared companion lastState, and onResume fills the adapter from appData.pointsModel. A
 * tapped item is first logged with the server. On success, PurchaseActivity starts with request
 * code 1, and onActivityResult shows the host's success dialog, whose dismissal calls
 * closePointPuchase. Closing fades the blank area, detaches the fragment after 250 ms, resets
 * lastState and then acts according to the host activity type.
 */
package air.vjsol.macheV.live.Fragment.Viewer

import air.vjsol.macheV.live.Activity.Menu.TalentProfileActivity2
import air.vjsol.macheV.live.Activity.Top.PurchaseActivity
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2
import air.vjsol.macheV.live.Adapters.Viewer.PointsAdapter
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport
import air.vjsol.macheV.live.DataManager.PreferencesManager
import air.vjsol.macheV.live.HomePage
import air.vjsol.macheV.live.MainApplication
import air.vjsol.macheV.live.Model.Viewer2.PointRatesModel
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.Utility

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.vjsol.macheV.live.android.R as AppR

import io.repro.android.Repro

import org.json.JSONObject

class FragmentPointPurchase : Fragment(), PointsAdapter.PointsListCallback, SlidingUpPanelLayout.PanelSlideListener, PreferencesManager.PreferencesCallback {
    companion object {
        /**
         * Kept in the companion so it outlives each fragment instance: onPanelStateChanged writes
         * it, onCreateView restores from it, and the delayed close sets it to null so the next
         * opening starts anchored.
         */
        private var lastState: SlidingUpPanelLayout.PanelState? = null
    }

    private lateinit var adapter: PointsAdapter
    /**
     * Read from the "isBeforeJoin" argument. When true, closing without a purchase finishes the
     * host, and a purchase in ViewerActivity2 requests room entry.
     */
    private var isBeforeJoin: Boolean = false
    /**
     * Set by the fragment's own close paths and by a HomePage purchase; HomePage calls changeIcon
     * only while it is true, and clearing it makes that happen once per close.
     */
    private var isInsideExit: Boolean = false
    /**
     * The points argument is ignored; the text is rebuilt from Utility.getFormattedPoints(). view
     * is null after the view is destroyed, and then nothing is updated.
     */
    override fun onPointsChanged(points: String?) {
        val txt = Utility.getFormattedPoints() + "pt"
        view?.findViewById<TextView>(AppR.id.header_points)?.let {
            it.setText(txt)
        }
    }

    override fun onSmilesChanged(smiles: String?) {

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_viewer_point_purchase, container, false)
        adapter = PointsAdapter(this)

        val args = arguments

        isBeforeJoin = args?.getBoolean("isBeforeJoin", false) ?: false

        val preferencesManager = MainApplication.preferencesManager
        // Registers for onPointsChanged; onDestroyView calls the same method with null.
        preferencesManager.addPreferenceManagerCallback(this)
        val txt = Utility.getFormattedPoints() + "pt"
        val points = root.findViewById<TextView>(AppR.id.header_points)
        points.text = txt

        val sliding_layout = root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout)
        // The anchor is a fraction of the panel's travel: 0.85 in landscape, 0.75 in portrait.
        sliding_layout.anchorPoint = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) .85f else 0.75f

        root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout).addPanelSlideListener(this)

        root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout)?.let {
            val state = lastState
            // DRAGGING is a transient state, so it and a null state fall back to ANCHORED. A panel
            // left EXPANDED before rotation reopens EXPANDED.
            it.panelState = if (state != null && state != SlidingUpPanelLayout.PanelState.DRAGGING) {
                lastState
            } else {
                SlidingUpPanelLayout.PanelState.ANCHORED
            }
        }

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) root.findViewById<TextView>(AppR.id.purchase_general_rule).gravity = Gravity.CENTER

        initRecycler(root)
        // Lets the panel coordinate its drag with the list's own scrolling.
        root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout).setScrollableView(root.findViewById<RecyclerViewEmptySupport>(AppR.id.point_purhcase_recycler))
        root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout).addPanelSlideListener(this)

        root.findViewById<View>(AppR.id.blank_area).setOnClickListener (object : View.OnClickListener {
            override fun onClick(p0: View?) {
                isInsideExit = true
                closePointPuchase(false)
            }
        })
        root.findViewById<ImageButton>(AppR.id.slide_down).setOnClickListener (object : View.OnClickListener {
            override fun onClick(p0: View?) {
                isInsideExit = true
                closePointPuchase(false)
            }
        })

        // The fade-in starts after 400 ms and runs 750 ms; closePointPuchase fades the same view
        // out over 300 ms.
        root.findViewById<View>(AppR.id.blank_area).animate().alpha(1f).setStartDelay(400).setDuration(750)

        // Reads lastState before the next line overwrites it with the panel state just applied.
        changeStatusBarColor(lastState === SlidingUpPanelLayout.PanelState.EXPANDED)
        lastState = root.findViewById<SlidingUpPanelLayout>(AppR.id.sliding_layout)?.panelState

        // With no activity or a HomePage host, the container's layout params are replaced so its
        // top margin is 0.
        if (activity === null || activity is HomePage) {
            val params = SlidingUpPanelLayout.LayoutParams()
            params.topMargin = 0
            root.findViewById<LinearLayout>(AppR.id.ll_view_container).layoutParams = params
        }

        Repro.track("【画面】ポイント購入")
        return root
    }

    override fun onResume() {
        super.onResume()
        // After a purchase the window stops taking touches
        if (HomePage.hasPurchased) activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val appData = MainApplication.appData
        val model = appData.pointsModel
        // With no cached model the adapter keeps whatever list it already has.
        if (model != null) {
            adapter.setList(model)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val preferencesManager = MainApplication.preferencesManager
        preferencesManager.addPreferenceManagerCallback(null)
    }

    private fun initRecycler(root: View) {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        root.findViewById<RecyclerViewEmptySupport>(AppR.id.point_purhcase_recycler).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }
    }

    /**
     * hasPurchased only changes the isBeforeJoin branch: true keeps the host activity open.
     */
    fun closePointPuchase(hasPurchased: Boolean) {
        view?.findViewById<View>(AppR.id.blank_area)?.animate()?.let {
            it
            .setStartDelay(0)
            .alpha(0f)
            .setDuration(300)
        }
        // The 250 ms delay lets the fade begin before the detach. isAdded guards against the
        // fragment having left its manager meanwhile, while lastState is cleared in either case.
        Handler().postDelayed(Runnable {
            if (isAdded) {
                val ft = parentFragmentManager.beginTransaction()
                ft.setCustomAnimations(
                        R.anim.slide_in_up, R.anim.slide_in_down,
                        R.anim.slide_out_down, R.anim.slide_out_up
                )
                // Detach keeps the fragment in the manager with its view torn down, and the custom
                // animations apply to this transaction.
                ft.detach(this@FragmentPointPurchase).commit()
            }
            lastState = null
        }, 250)
        if (isBeforeJoin) {
            if (!hasPurchased && activity != null) {
                activity?.finish()
            }
        } else if (activity != null) {
            // ViewerActivity2 reopens gifting; HomePage swaps its icon only for exits flagged by
            // isInsideExit.
            when (activity) {
                is ViewerActivity2 -> {
                    (activity as ViewerActivity2).showGifting()
                }
                is HomePage -> {
                    if (isInsideExit) {
                        isInsideExit = false
                        (activity as HomePage).changeIcon()
                    }
                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // For HomePage the bar stays white, because changeStatusBarColor checks the host type
        // before isLight.
        changeStatusBarColor(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1 matches the request code used in itemClicked; any other code or a non-OK result is
        // ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val act = activity
                when (act) {
                    is HomePage -> {
                        // Read in onResume, which then makes the window ignore touches.
                        HomePage.hasPurchased = true
                        isInsideExit = true
                        act.showDialogPointPurchaseSuccess(DialogInterface.OnDismissListener {
                            closePointPuchase(true)
                        })
                    }
                    is ViewerActivity2 -> {
                        act.showDialogPointPurchaseSuccess(DialogInterface.OnDismissListener {
                            // Before joining, room entry is requested first, then the panel closes
                            // with hasPurchased true, so the activity is not finished.
                            if (isBeforeJoin) {
                                (activity as ViewerActivity2).requestEnterRoom()
                            }
                            closePointPuchase(true)
                        })
                    }
                    is TalentProfileActivity2 -> {
                        act.showDialogPurchaseSuccess(DialogInterface.OnDismissListener {
                            closePointPuchase(true)
                        })
                    }
                }
            }
        }
    }

    override fun itemClicked(item: PointRatesModel) {
        // The server log is written before any store purchase; PurchaseActivity opens only from
        // its success callback, and failures are only logged.
        MainApplication.volleyRequestHelper.addPurchaseLog(item.productId, object: VolleyRequestHelper.VolleyRequestCallback {
            override fun finish(result: JSONObject) {
                // The callback is asynchronous, so the fragment may have lost its activity, or the
                // activity may be finishing, by the time it runs.
                if (activity != null && (activity?.isFinishing == null || activity?.isFinishing == false)) {
                    val transactionId = result.optString("transaction_id")
                    val orientation = if (activity != null && activity!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
                    val intent = Intent(activity, PurchaseActivity::class.java)
                    // An existing PurchaseActivity in the task is brought forward instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtra("orientation", "portrait")
                    intent.putExtra("product_id", item.productId)
                    intent.putExtra("store_price", item.storePrice)
                    intent.putExtra("item_id", item.itemId)
                    intent.putExtra("add_point", item.point)
                    intent.putExtra("transaction_id", transactionId)
                    intent.putExtra("money", item.money)
                    // Overwrites the "portrait" extra put above, so the actual orientation is what
                    // PurchaseActivity receives.
                    intent.putExtra("orientation", orientation)
                    startActivityForResult(intent, 1)
                }
            }

            override fun error(error_code: String?, errorMessage: String?) {
                Log.d("MACHEVARA PURCHASELOG", "error: $errorMessage")
            }
        })

    }

    override fun onPanelSlide(panel: View?, slideOffset: Float) {}

    /**
     * Every new state is stored for the next opening. COLLAPSED closes the panel, and any other
     * state sets a light bar only when EXPANDED.
     */
    override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
        lastState = newState
        when (newState) {
            SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                isInsideExit = true
                closePointPuchase(false)
            }
            else -> {
                changeStatusBarColor(newState === SlidingUpPanelLayout.PanelState.EXPANDED)
            }
        }
    }

    /**
     * Light mode sets a white bar and dark status icons. Otherwise the bar becomes transparent,
     * and the light flag is cleared only when it is the sole flag set: a value equal to
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR xor itself gives 0, and any other combination is left as is.
     */
    private fun changeStatusBarColor(isLight: Boolean) {
        if (activity is HomePage || isLight) {
            activity?.window?.statusBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Assigning replaces every other system UI visibility flag on the decor view, not
                // just this one.
                activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            activity?.window?.statusBarColor = Color.TRANSPARENT
            val sysUiVisibility = activity?.window?.decorView?.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sysUiVisibility != null && sysUiVisibility == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                activity?.window?.decorView?.systemUiVisibility = sysUiVisibility.xor(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
    }
}
