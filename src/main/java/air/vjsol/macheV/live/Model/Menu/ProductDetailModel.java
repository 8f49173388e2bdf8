/*
 * Parses a product-detail response and exposes its image, variant list, user point balance,
 * description and notes. createProductDetail must run first to fill the fields; it returns early
 * and leaves them null when the object has no res entry. The description and notes getters split
 * the stored text on CRLF pairs and rejoin the pieces with single newlines. getUserPoints also
 * writes the balance to preferences.
 */
package air.vjsol.macheV.live.Model.Menu;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailModel {
    private String productImage;
    private JSONArray productVariants;
    private String userPoints;
    private String productDesc;
    private String productNotes;

    /**
     * True only with two or more entries, so a single product counts as having no variants.
     */
    public boolean hasVariants() {
        return productVariants.length() > 1;
    }

    public JSONArray getProductVariants() {
        return productVariants;
    }

    public String getUserPoints() {
        // Each call parses the raw string as a long and saves it as the remaining points before
        // returning a formatted copy.
        MainApplication.preferencesManager.setPointRemain(Long.parseLong(userPoints));

        return Utility.localeUSFormatter(userPoints);
    }

    public String getProductImage() {
        return productImage;
    }

    private String getProductDesc() {
        return productDesc;
    }

    private String[] getProductDescExploded() {
        return getProductDesc().split("\\r\\n");
    }

    public String getComposedDesc() {
        StringBuilder description = new StringBuilder();

        // For "a\r\nb" the pieces a and b become "a\nb"; a newline is prefixed only once the
        // builder holds text, so leading empty pieces add nothing.
        for (String value : getProductDescExploded()) {
            if (!description.toString().equals(""))
                value = "\n" + value;

            description.append(value);
        }

        return description.toString();
    }

    private String[] getProductNotesExploded() {
        return getProductNotes().split("\\r\\n");
    }

    public String getComposedNotes() {
        StringBuilder notes = new StringBuilder();

        for (String value : getProductNotesExploded()) {
            if (!notes.toString().equals(""))
                value = "\n" + value;

            notes.append(value);
        }

        return notes.toString();
    }

    public String getProductNotes() {
        return productNotes;
    }

    public void createProductDetail(JSONObject object) {
        JSONObject response = object.optJSONObject("res");

        if (response == null)
            return;

        // A missing balance falls back to the string 0, which Long.parseLong in getUserPoints
        // accepts.
        userPoints = response.optString("male_virtual_money", "0");

        JSONObject productDetails = response.optJSONObject("product_details");
        productImage = productDetails.optString("product_image_url", "");
        productDesc = productDetails.optString("description", "");
        productNotes = productDetails.optString("notes", "");

        productVariants = productDetails.optJSONArray("products");
    }
}
