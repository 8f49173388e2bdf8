/*
 * Shows a pull-to-refresh list of products from the server, reloaded on every resume and on each
 * pull. Tapping a product opens a detail screen once and locks swipe-to-close until this screen
 * resumes. Every way of closing plays the reverse slide through the overridden finish.
 */
package air.vjsol.macheV.live.Activity.Menu;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Adapters.Menu.TalentProductsAdapter;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.Fragment.Menu.ProductDetailFragment;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Menu.ProductModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public class TalentPurchaseActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, TalentProductsAdapter.ProductCallback {

    private SwipeRefreshLayout pullHook;
    private ProductModel productModel = new ProductModel();
    private TalentProductsAdapter productsAdapter;
    private LinearLayout noProduct;
    /**
     * Set when a detail screen is launched and cleared in onResume, so repeated taps before it
     * appears open it only once.
     */
    private boolean isShowingDetail;
    private SlidrInterface slidrInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talent_purchase);
        // Slidr lets the user swipe this activity away; the handle is kept so that gesture can be
        // locked and unlocked.
        slidrInterface = Slidr.attach(this);
        productsAdapter = new TalentProductsAdapter(this, this);
        RecyclerViewEmptySupport rvProduct = findViewById(R.id.rv_products);
        pullHook = findViewById(R.id.pull_hook);
        pullHook.setOnRefreshListener(this);
        rvProduct.setLayoutManager(new LinearLayoutManager(this));
        rvProduct.setHasFixedSize(true);
        rvProduct.setAdapter(productsAdapter);
        noProduct = findViewById(R.id.no_product);

        findViewById(R.id.link_to_contact).setOnClickListener(v -> {
            // Stores the black_question id as the route for the next screen to read, then closes
            // this one.
            MainApplication.appData.setRouteAfterLogin(R.id.black_question);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes when app data holds black_point as the route or purchase_history as the return
        // URL.
        if (MainApplication.appData.getRouteAfterLogin() == R.id.black_point
                || MainApplication.appData.getReturnUrl().equals("purchase_history")) {
            finish();
        }
        // Coming back from a detail page resets the tap guard and re-enables swipe-to-close before
        // reloading.
        isShowingDetail = false;
        slidrInterface.unlock();
        getProducts();
    }

    @Override
    public void onRefresh() {
        getProducts();
    }

    @Override
    public void showDetailPage(String id) {
        if (isShowingDetail) {
            return;
        }
        isShowingDetail = true;
        Intent i = new Intent(this, ProductDetailFragment.class);
        i.putExtra("product_id", id);
        startActivity(i);
        // The detail page slides in from the right, and the lock keeps a swipe from closing this
        // screen behind it.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        slidrInterface.lock();
    }

    @Override
    public void backClicked() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse slide applies to backClicked, the contact link and the onResume exits alike.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void getProducts() {
        // The empty view is hidden while loading and shown again only by the success callback.
        noProduct.setVisibility(View.GONE);
        MainApplication.volleyRequestHelper.getProductsForTalent(new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject json) {
                // Replaces the adapter's whole list with the parsed products, then redraws it.
                ArrayList<ProductModel> list = productModel.createProductList(json);
                productsAdapter.setItems(list);
                productsAdapter.notifyDataSetChanged();
                if (pullHook.isRefreshing()) {
                    pullHook.setRefreshing(false);
                }
                // The empty view appears when the adapter reports at most one item, so a count of
                // 0 or 1 shows it.
                if (productsAdapter.getItemCount() <= 1) {
                    noProduct.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void error(String code, String message) {

            }
        });
    }
}
