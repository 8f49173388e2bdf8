/*
 * Click handler that removes the clicked view from layout by setting it GONE.
 */
package air.vjsol.macheV.live.Activity.Viewer

import android.view.View

class HideViewClickListener: View.OnClickListener {
    override fun onClick(v: View) {
        v.visibility = View.GONE
    }
}
