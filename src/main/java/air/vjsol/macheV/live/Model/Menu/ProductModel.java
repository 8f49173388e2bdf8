/*
 * Builds a list of products from a JSON response and formats each product's point cost for
 * display. createProductList can be called on any instance and returns new instances, each filled
 * from one res entry; entries that are not JSON objects are skipped. The list always starts with a
 * blank ProductModel whose fields are unset.
 */
package air.vjsol.macheV.live.Model.Menu;

import air.vjsol.macheV.live.Utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductModel {
    public String getProductImageUrl() {
        return productImageUrl;
    }

    public String getProductId() {
        return productId;
    }

    private String productId;
    private String productImageUrl;
    private String productPoints;
    private boolean hasManyPoinst;

    public ProductModel() {

    }

    public String getProductPoints() {
        // An empty string or the literal text null both become 0 before formatting; any other
        // value, such as 1500, is passed to localeUSFormatter unchanged.
        String points = !productPoints.isEmpty() ? (!productPoints.equals("null") ? productPoints : "0") : "0";
        String plus = "";

        // A fixed suffix is appended only when the response set has_many_points.
        if (hasManyPoinst)
            plus = " \uff5e";

        return "\u5fc5\u8981\u30dd\u30a4\u30f3\u30c8 " + Utility.localeUSFormatter(points) + plus;
    }

    public ArrayList<ProductModel> createProductList(JSONObject object) {
        ArrayList<ProductModel> products = new ArrayList<>();
        ProductModel product = new ProductModel();
        // Index 0 is a placeholder with no id, image or points, and it is present even when res is
        // missing.
        products.add(0, product);

        JSONArray networkProducts = object.optJSONArray("res");
        if (networkProducts == null)
            return products;

        for (int i = 0; i < networkProducts.length(); i++) {
            ProductModel newProduct = new ProductModel();
            JSONObject data = networkProducts.optJSONObject(i);

            if (data != null) {
                newProduct.productId = data.optString("product_id", "");
                newProduct.productImageUrl = data.optString("product_image_url", "");
                newProduct.productPoints = data.optString("points", "0");
                newProduct.hasManyPoinst = data.optBoolean("has_many_points", false);
                products.add(newProduct);
            }
        }

        return products;
    }
}
