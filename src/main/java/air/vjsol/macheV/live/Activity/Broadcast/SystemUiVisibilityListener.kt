/*
 * Re-applies immersive sticky mode whenever the system UI reports that the fullscreen flag is
 * cleared, so the navigation bar hides again. Other visibility changes are ignored.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import android.view.View

internal class SystemUiVisibilityListener(private val decorView: View) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
