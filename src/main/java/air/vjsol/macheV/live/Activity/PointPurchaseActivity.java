/*
 * Point-purchase screen that lists point rates from the server. onCreate sets up the list and
 * adapter, then getPointRates asks VolleyRequestHelper for the rates. The callback converts the
 * JSON through PointRates and hands the list to PointPurchaseAdapter. 700 ms later it dismisses
 * the loader and unlocks swipe-back. The global Constants.PURCHASE_LOADING flag allows the loader
 * to be created only while it is false.
 */
package air.vjsol.macheV.live.Activity;

import air.vjsol.macheV.live.Adapters.PointPurchaseAdapter;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.CustomView.CustomHeader;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.Model.PointRates;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONObject;

public class PointPurchaseActivity extends CustomHeader implements View.OnClickListener {

    private RecyclerViewEmptySupport pointList;
    private PointPurchaseAdapter adapter;
    private ArrayList<PointRates> list;
    private VolleyRequestHelper helper;
    private SlidrInterface slidrInterface;
    private PreferencesManager manager;
    private Dialog loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once the global flag is true, no loader is made here and loader stays null, so the
        // dismissal in the callback is skipped.
        if (!Constants.PURCHASE_LOADING) {
            loader = Utility.createDialog(this, true);
            loader.show();
            Constants.PURCHASE_LOADING = true;
        }
        setContentView(R.layout.activity_point_purchase);
        setTitle("ポイント購入");

        // Swipe-to-close is attached but locked until the rates arrive.
        slidrInterface = Slidr.attach(this);
        lockSlidr(true);

        manager = PreferencesManager.getInstance(this);
        LinearLayout fragmentContainer = findViewById(R.id.containerPurchase);

        ImageButton goBack = findViewById(R.id.go_back);
        goBack.setOnClickListener(this);

        helper = new VolleyRequestHelper(this);
        list = new ArrayList<>();
        // Created before the request is sent, so the callback has an adapter to fill.
        adapter = new PointPurchaseAdapter(this);

        pointList = findViewById(R.id.pointsList);
        getPointRates();

        // A local that shadows the PreferencesManager field of the same name.
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        pointList.setHasFixedSize(false);
        pointList.setLayoutManager(manager);
        pointList.setNestedScrollingEnabled(false);
        pointList.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Repro.track("【画面】ポイント購入");
    }

    private void getPointRates() {
        helper.getPointRates(new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                Log.d("TAG_RATES", "finish: " + jsonObject.toString());
                PointRates rates = new PointRates();
                // The list is replaced, not appended to, so a repeated response does not duplicate
                // rows.
                if(list.size() > 0) list.clear();
                list.addAll(rates.setPointRates(jsonObject));
                adapter.setList(list);
                adapter.notifyDataSetChanged();
                new Handler().postDelayed(() -> {
                    if(loader != null && !isDestroyed()) loader.dismiss();
                    lockSlidr(false);
                }, 700);
            }

            @Override
            public void error(String errorCode, String message) {
                Log.d("TAG_RATES", "error: " + message);
            }
        });
    }

    private void lockSlidr(boolean isLock) {
        if(isLock) slidrInterface.lock();
        else slidrInterface.unlock();
    }

    /**
     * Leaves with the slide-right animation, and onClick routes the back button here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        this.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
