/*
 * Hosts a three-tab pager of talent ranking, user ranking and gifting list fragments. The selected
 * tab's title is shown in a bold font and the others in a regular one. Fonts are loaded through
 * setTabFont, called by the selection listener and once directly for the first tab. While the
 * fragment is resumed the status bar is white with dark icons, and onPause makes it transparent
 * again.
 */
package air.vjsol.macheV.live.Fragment.Common

import air.vjsol.macheV.live.Adapters.Top.FollowSectionsPagerAdapter
import air.vjsol.macheV.live.R

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.fragment_viewer_right.view.*

class FragmentRoomRight : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_viewer_right, container, false)
        val sectionsPagerAdapter =
            FollowSectionsPagerAdapter(childFragmentManager)
        // The order of addFragment calls fixes tab positions: 0 is talent ranking, 1 is user
        // ranking and 2 is the gifting list. Each title contains a line break, so it shows on two
        // lines.
        sectionsPagerAdapter.addFragment(FragmentTalentRanking(), "タレント\nランキング")
        sectionsPagerAdapter.addFragment(FragmentUserRanking(), "ユーザー\nランキング")
        sectionsPagerAdapter.addFragment(FragmentGiftingLogs(), "ギフティング\nリスト")
        val viewPager: ViewPager = view.findViewById(R.id.right_view_pager)
        viewPager.adapter = sectionsPagerAdapter
        view.right_tablayout.setupWithViewPager(viewPager)

        view.right_tablayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Reaches the tab's title by position. Child 0 of the TabLayout holds one
                    // LinearLayout per tab, and that layout's child at index 1 is cast to
                    // TextView; a different tab view structure would make these casts throw.
                    val nav = view.right_tablayout.getChildAt(0) as ViewGroup
                    val tab = nav.getChildAt(it.position) as LinearLayout
                    val tv = tab.getChildAt(1) as TextView
                    setTabFont(R.font.meiryo01_font, tv)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    val nav = view.right_tablayout.getChildAt(0) as ViewGroup
                    val tab = nav.getChildAt(it.position) as LinearLayout
                    val tv = tab.getChildAt(1) as TextView
                    setTabFont(R.font.meiryob_font, tv)
                }
            }
        })

        // setupWithViewPager already selected tab 0 before the listener was added, so that tab
        // gets its bold font here directly.
        val nav = view.right_tablayout.getChildAt(0) as ViewGroup
        val tab = nav.getChildAt(0) as LinearLayout
        val tv = tab.getChildAt(1) as TextView
        setTabFont(R.font.meiryob_font, tv)
        return view
    }

    // The font is applied only when the callback delivers it. Without a context nothing happens,
    // and on failure the reason code is logged and the text keeps its current typeface.
    private fun setTabFont(resource: Int, v: TextView) {
        context?.let {
            ResourcesCompat.getFont(it, resource, object : ResourcesCompat.FontCallback() {
                override fun onFontRetrievalFailed(reason: Int) {
                    Log.w("onFontRetrievalFailed", reason.toString())
                }
                override fun onFontRetrieved(typeface: Typeface) {
                    v.setTypeface(typeface, Typeface.NORMAL)
                }
            }, null)
        }
    }

    override fun onResume() {
        super.onResume()
        changeStatusBarColor(true)
    }

    private fun changeStatusBarColor(isWhite: Boolean) {
        if (isWhite) {
            activity?.window?.statusBarColor = Color.WHITE
            // On API 23 and later, all visibility flags are replaced by the light-status-bar flag
            // alone, which gives dark icons on the white bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.window ?.decorView ?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            activity?.window?.statusBarColor = Color.TRANSPARENT
            val flat = activity?.window?.decorView?.systemUiVisibility

            // xor toggles the flag. With flags equal to SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000),
            // as set on resume, the result is 0; with the flag already off, it would be switched
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flat?.let {
                    activity?.window?.decorView?.systemUiVisibility = flat.xor(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        changeStatusBarColor(false)
    }

}
