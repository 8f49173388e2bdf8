/*
 * Turns the point_rates array nested under response into a list of PointRates entries, each
 * copying product_id, money, item_id, point and store_price as strings. setPointRates can be
 * called on any instance and builds new ones. Only point has a public setter, so the other fields
 * keep their parsed values.
 */
package air.vjsol.macheV.live.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointRates {

    public String getProductId() {
        return productId;
    }

    private void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMoney() {
        return money;
    }

    private void setMoney(String money) {
        this.money = money;
    }

    public String getItemId() {
        return itemId;
    }

    private void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getStorePrice() {
        return storePrice;
    }

    private void setStorePrice(String storePrice) {
        this.storePrice = storePrice;
    }

    private String productId, money, itemId, point, storePrice;

    public ArrayList<PointRates> setPointRates(JSONObject response) {

        JSONArray pointRates = response.optJSONObject("response").optJSONArray("point_rates");
        ArrayList<PointRates> rateList = new ArrayList<>();

        for (int i = 0; i < pointRates.length(); i++) {
            JSONObject object = pointRates.optJSONObject(i);

            PointRates rate = new PointRates();
            // optString yields an empty string for a missing key, so absent fields become empty
            // rather than null.
            rate.setProductId(object.optString("product_id"));
            rate.setMoney(object.optString("money"));
            rate.setItemId(object.optString("item_id"));
            rate.setPoint(object.optString("point"));
            rate.setStorePrice(object.optString("store_price"));

            rateList.add(rate);
        }

        return rateList;
    }

}
