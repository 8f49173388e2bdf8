/*
 * Accepts a Volley string request's response and error and does nothing with either, so neither
 * outcome has any effect.
 */
package air.vjsol.macheV.live.Activity.Broadcast

import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper

class UnblockUserCallback : VolleyRequestHelper.VolleyRequestCallbackString {

    override fun finishString(response: String) {
    }

    override fun error(error_code: String, errorMessage: String) {
    }

}
