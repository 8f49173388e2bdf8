/*
 * Parses a points-rate response into one entry per object in response.point_rates; a null result
 * or a missing key yields an empty list rather than an error.
 */
package air.vjsol.macheV.live.Model.Viewer2

import air.vjsol.macheV.live.Utility.Utility
import org.json.JSONArray
import org.json.JSONObject

class PointRatesModel {

    var tax = ""
    var money = ""
    var point = ""
    var itemId = ""
    var productId = ""
    var storePrice = ""
    var servicePoint = ""

    /**
     * The setter stores the raw string, and each read formats it again through
     * Utility.localeUSFormatter and adds a prefix sign.
     */
    var storePriceString = ""
    get() {return "\u00a5" + Utility.localeUSFormatter(field)}
    var pointString = ""
    get() {return Utility.localeUSFormatter(field) + "pt"}

    fun parsePointsResult(result: JSONObject?): ArrayList<PointRatesModel> {
        val data: JSONObject = result?.optJSONObject("response") ?: JSONObject()
        val pointData: JSONArray = data.optJSONArray("point_rates") ?: JSONArray()
        val list: ArrayList<PointRatesModel> = ArrayList()

        for (i in 0 until pointData.length()) {
            val point = pointData.optJSONObject(i)

            val model = PointRatesModel()
            model.productId = point.optString("product_id");//product_id
            model.money = point.optString("money");
            model.itemId = point.optString("item_id");//item_id
            // The same key fills both the display field and the raw field, because the display
            // getter formats on every read while point keeps the unformatted value.
            model.pointString = point.optString("point");
            model.point = point.optString("point");
            model.servicePoint = point.optString("service_point");//service_point
            model.tax = point.optString("tax")
            model.storePriceString = point.optString("store_price");//store_price
            model.storePrice = point.optString("store_price");//store_price

            list.add(model);
        }

        return list
    }
}
