/*
 * Reacts to tab changes on a two-tab TalentProfileActivity2 screen, where position 0 is a gallery
 * and position 1 is a shopping tab. Each change swaps the tab icon. Selecting the shopping tab
 * locks the activity's swipe-back, and selecting the gallery tab unlocks it. After the shopping
 * tab is selected, a 500 ms delayed task finds the fragment the view pager is showing and passes
 * it the activity's downloadEvents.
 */
package air.vjsol.macheV.live.Activity.Menu

import air.vjsol.macheV.live.Fragment.Menu.TalentProfile.ShoppingFragment
import air.vjsol.macheV.live.R
import android.graphics.Color
import android.os.Handler
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class TalentProfileTabListener(private val activity: TalentProfileActivity2) :
    TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // A null tab or any position other than 0 or 1 changes nothing.
        when(tab?.position) {
            0 -> {
                tab.setIcon(R.drawable.black_gallery)
                // Only unselected icons are tinted gray here; selected icons get no tint.
                tab.icon?.setTint(Color.GRAY)

            }
            1 -> {
                tab.setIcon(R.drawable.black_shopping_cart)
                tab.icon?.setTint(Color.GRAY)
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        when(tab?.position) {
            0 -> {
                tab.setIcon(R.drawable.black_gallery_2)
                activity.slidrInterface?.unlock()
            }
            1 -> {
                tab.setIcon(R.drawable.black_shopping_cart_2)
                activity.slidrInterface?.lock()
                // FragmentPagerAdapter tags its fragments as "android:switcher:<pagerId>:<position>"
                Handler().postDelayed({
                    // The tag uses the pager's currentItem when the delayed task runs, not
                    // position 1. If the user has moved on by then, a different fragment is found.
                    val vpAdapter =
                        activity.supportFragmentManager.findFragmentByTag("android:switcher:" + com.vjsol.macheV.live.android.R.id.view_pager + ":" + activity.findViewById<ViewPager>(
                            com.vjsol.macheV.live.android.R.id.view_pager
                        ).currentItem)
                    // Skips the call when the tag lookup finds nothing or finds a fragment that is
                    // not a ShoppingFragment.
                    if (vpAdapter is ShoppingFragment) {
                        vpAdapter.setData(activity.downloadEvents, false)
                    }
                }, 500)
            }
        }
    }

}
