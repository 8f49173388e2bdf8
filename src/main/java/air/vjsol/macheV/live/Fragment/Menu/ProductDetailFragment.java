/*
 * Loads one product by the id passed in the launching intent and shows its image, description,
 * notes and a list of priced variants, then lets the user spend points on the chosen variant.
 * onCreate binds the views and calls getProductDetail, whose callback fills the model and builds
 * the variant rows. The checked row sets selectedRadio and productName, which
 * showDialogPurchaseConfirmation and processProductPurchase later read. The purchase button is
 * disabled while a request or the confirmation dialog is pending. The Slidr swipe-to-close gesture
 * is locked while the dialog is open.
 */
package air.vjsol.macheV.live.Fragment.Menu;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Activity.PointPurchaseActivity;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Menu.ProductDetailModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.util.Objects;

import org.json.JSONObject;

public class ProductDetailFragment extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView productImage;
    private TextView productDescription, productNotes;
    private TextView userPoints, headerTitle, totalPrice;
    private Button buttonPurchase;
    private RadioGroup variantRadioGroup;
    /**
     * The currently checked variant button; its tag holds that variant's point price as a string,
     * which the dialog and the purchase request both read.
     */
    private RadioButton selectedRadio;
    private ProductDetailModel model;
    private String productName, productId;

    private Dialog dialog;
    private SlidrInterface slidrInterface;
    private LinearLayout variantContainer, layoutDetails, layoutSuccess;
    private RelativeLayout detailContent;

    /**
     * Created up front so the detail callback has an instance to fill.
     */
    public ProductDetailFragment(){
        model = new ProductDetailModel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_product_detail);

        // The returned interface is kept so the confirmation dialog can lock and unlock the swipe
        // gesture.
        slidrInterface = Slidr.attach(this);
        // requireNonNull only guards the intent itself; a missing "product_id" extra is still
        // passed on as null.
        productId = Objects.requireNonNull(getIntent()).getStringExtra("product_id");

        findViewById(R.id.back).setOnClickListener(view -> finish());
        productDescription = findViewById(R.id.product_description);
        buttonPurchase = findViewById(R.id.button_purchase_product);
        variantContainer = findViewById(R.id.variant_container);
        variantRadioGroup = findViewById(R.id.radio_group);
        userPoints = findViewById(R.id.tv_current_points);
        layoutDetails = findViewById(R.id.layout_details);
        layoutSuccess = findViewById(R.id.layout_success);
        detailContent = findViewById(R.id.detail_content);

        productImage = findViewById(R.id.product_image);
        productNotes = findViewById(R.id.product_notes);
        headerTitle = findViewById(R.id.header_title);
        totalPrice = findViewById(R.id.price);

        TextView contactLink = findViewById(R.id.tv_contact_link);

        // These views and the two dialog buttons all share onClick, which dispatches on the view
        // id.
        findViewById(R.id.bt_route_to_point_purchase).setOnClickListener(this);
        buttonPurchase.setOnClickListener(this);
        contactLink.setOnClickListener(this);

        // Runs last because its callback writes into the views bound above.
        getProductDetail(productId);
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that calls finish(), including the back arrow and the contact link, exits
        // with this slide-right animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Confirm dismisses the dialog first; the purchase button stays disabled because
            // processProductPurchase disables it again.
            case R.id.dialog_confirm:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                processProductPurchase();
                slidrInterface.unlock();
                break;
            case R.id.tv_contact_link:
                // Stores "purchase_history" in shared app data as the return destination before
                // closing this screen.
                MainApplication.appData.setReturnUrl("purchase_history");
                finish();
                break;
            case R.id.dialog_cancel:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Re-enables the button that showDialogPurchaseConfirmation disabled.
                buttonPurchase.setEnabled(true);
                slidrInterface.unlock();
                break;
            case R.id.bt_route_to_point_purchase:
                startPointPurchaseIntent();
                break;
            case R.id.button_purchase_product:
                showDialogPurchaseConfirmation();
                break;
            default: break;
        }
    }

    private void startPointPurchaseIntent() {
        startActivity(new Intent(ProductDetailFragment.this, PointPurchaseActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Hides the content and disables purchase until the response arrives; on error only the button
     * comes back and the content stays hidden.
     */
    private void getProductDetail(String id) {
        buttonPurchase.setEnabled(false);
        detailContent.setVisibility(View.GONE);

        MainApplication.volleyRequestHelper.getProductDetail(id, new VolleyRequestHelper.VolleyRequestCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void finish(JSONObject response) {
                model.createProductDetail(response);
                // The raw value is suffixed without formatting, e.g. 1500 becomes "1500Pt", unlike
                // the formatted variant prices below.
                String mPoints = model.getUserPoints() + "Pt";
                userPoints.setText(mPoints);
                // Decodes at about 200x200, and setOldController reuses the view's existing
                // controller.
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(UriUtil.parseUriOrNull(model.getProductImage()))
                        .setProgressiveRenderingEnabled(true)
                        .setResizeOptions(new ResizeOptions(200, 200))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(productImage.getController())
                        .setImageRequest(imageRequest)
                        .setAutoPlayAnimations(false)
                        .build();
                productImage.setController(controller);
                productDescription.setText(model.getComposedDesc());
                productNotes.setText(model.getComposedNotes());
                variantContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < model.getProductVariants().length(); i++) {
                    JSONObject object = model.getProductVariants().optJSONObject(i);
                    RadioButton radioButton;
                    TextView name;
                    // Each variant gets its own inflated row; the radio is tagged with the "point"
                    // string and given its index as id, so the first variant's radio has id 0.
                    LinearLayout convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_product_radio_button, variantRadioGroup, false);
                    View variant = convertView.findViewById(R.id.variant);
                    radioButton = convertView.findViewById(R.id.radio);
                    radioButton.setTag(object.optString("point"));
                    radioButton.setId(i);
                    name = convertView.findViewById(R.id.name);
                    name.setText(object.optString("product_name"));
                    TextView price = convertView.findViewById(R.id.product_price);
                    price.setText(Utility.localeUSFormatter(object.optString("point")) + "Pt");
                    variantRadioGroup.addView(convertView);
                    // Tapping anywhere on the row checks its radio.
                    variant.setOnClickListener((v)-> radioButton.setChecked(true));
                    RadioButton finalRadioButton = radioButton;
                    TextView finalName = name;
                    // The radios sit inside row layouts rather than directly in the RadioGroup, so
                    // the group does not uncheck them itself; this listener does it. It fires on
                    // uncheck too. Checking B while A is selected runs B's listener, which
                    // unchecks A; A's listener then briefly sets the selection and totals back to
                    // A. B's listener then resumes and sets B, so B ends selected.
                    radioButton.setOnCheckedChangeListener((compoundButton, b) -> {
                        String totalPrice = String.valueOf(finalRadioButton.getTag());
                        if (selectedRadio != null)
                            selectedRadio.setChecked(false);
                        selectedRadio = finalRadioButton;
                        productName = finalName.getText().toString();
                        // Qualified because the local String totalPrice shadows the field.
                        ProductDetailFragment.this.totalPrice.setText(Utility.localeUSFormatter(totalPrice));
                        headerTitle.setText(finalRadioButton.getText());
                        headerTitle.setVisibility(View.VISIBLE);
                    });
                }
                // Targets the radio whose id was set to index 0, so the first variant starts
                // selected and fills the totals.
                variantRadioGroup.check(0);
                // The rows are built and the first one checked even when the container ends up
                // hidden.
                variantContainer.setVisibility(model.hasVariants() ? View.VISIBLE : View.GONE);
                buttonPurchase.setEnabled(true);

                detailContent.setVisibility(View.VISIBLE);
            }

            @Override
            public void error(String errorMsg, String tag) {
                buttonPurchase.setEnabled(true);
            }
        });
    }

    /**
     * Remaining points are the stored balance minus the selected price, e.g. 3000 - "1200" = 1800
     * shows the confirm button. With a price of "5000" the result is -2000, which hides confirm
     * and shows the error. The balance comes from the preferences manager, not from the model
     * loaded here. Long.parseLong throws if the tag is not a plain integer.
     */
    public void showDialogPurchaseConfirmation() {
        buttonPurchase.setEnabled(false);
        slidrInterface.lock();

        String totalPrice = String.valueOf(selectedRadio.getTag());
        String totalPoints = "-" + Utility.localeUSFormatter(totalPrice);

        long remainPoint = MainApplication.preferencesManager.getPointRemain() - Long.parseLong(totalPrice);
        dialog = new Dialog(ProductDetailFragment.this, R.style.custom_dialog_full);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_purchase_confirmation, null);

        TextView usersPoint = dialogView.findViewById(R.id.confirm_user_points);
        TextView productPrice = dialogView.findViewById(R.id.confirm_product_points);
        TextView remainPoints = dialogView.findViewById(R.id.confirm_remain_points);
        TextView error = dialogView.findViewById(R.id.confirm_error);
        Button dialogConfirm = dialogView.findViewById(R.id.dialog_confirm);

        if (remainPoint < 0) {
            dialogConfirm.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        } else {
            dialogConfirm.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }

        usersPoint.setText(Utility.getFormattedPoints());
        productPrice.setText(totalPoints);
        remainPoints.setText(Utility.localeUSFormatter(String.valueOf(remainPoint)));

        // Both dialog buttons go through onClick, which unlocks the swipe gesture and, for cancel,
        // re-enables the button.
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        dialogConfirm.setOnClickListener(this);

        dialog.setContentView(dialogView);
        // With outside taps and back disabled, only cancel or confirm can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Skipped while the activity is finishing, so no dialog is shown on a closing window.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The purchase counts as done only when all three result flags in "res" are true; the details
     * layout is then swapped for the success layout and the header set to a completion title.
     * Without a "res" object the method returns before the button is re-enabled.
     */
    private void processProductPurchase() {
        buttonPurchase.setEnabled(false);
        String totalPrice = String.valueOf(selectedRadio.getTag());
        MainApplication.volleyRequestHelper.purchaseTalentProduct(productId, productName, totalPrice, new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject response) {
                JSONObject jsonObject = response.optJSONObject("res");
                if (jsonObject == null) return;
                if (jsonObject.optBoolean("virtual_money_log_res") && jsonObject.optBoolean("virtual_money_res") && jsonObject.optBoolean("talent_product_purchase_log_res")) {
                    layoutDetails.setVisibility(View.GONE);
                    layoutSuccess.setVisibility(View.VISIBLE);
                    headerTitle.setText("購入完了");
                }
                buttonPurchase.setEnabled(true);
            }

            @Override
            public void error(String errorMsg, String tag) {
                buttonPurchase.setEnabled(true);
            }
        });
    }
}
