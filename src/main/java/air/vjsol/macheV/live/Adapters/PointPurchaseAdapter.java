/*
 * Shows point packages as rows of points and price. A tap opens PointPurchaseDetailActivity with
 * that package's fields as extras, then closes the list screen. The tap handler is attached at
 * bind time and shares one last-click time across all rows, so taps within a second of the last
 * accepted one are ignored. The list comes from setList.
 */
package air.vjsol.macheV.live.Adapters;

import air.vjsol.macheV.live.Activity.PointPurchaseActivity;
import air.vjsol.macheV.live.Activity.PointPurchaseDetailActivity;
import air.vjsol.macheV.live.Model.PointRates;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PointPurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    /**
     * Shared by every row, so the one-second guard covers taps on any two rows, not just repeats
     * on one row.
     */
    private long mLastClickTime;
    private ArrayList<PointRates> list;
    /**
     * These fields are overwritten on every create and bind, so they only hold the views of the
     * most recently handled row.
     */
    private LinearLayout pointPurchase;
    private TextView tvPrice, tvAmount;

    public PointPurchaseAdapter(Activity activity) {
        this.activity = activity;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.point_item_list, parent, false);
        pointPurchase = view.findViewById(R.id.ll_point);
        tvPrice = view.findViewById(R.id.txt_price);
        tvAmount = view.findViewById(R.id.txt_amount);
        return new PointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // bind to the views of this holder, which may be a recycled one
        pointPurchase = holder.itemView.findViewById(R.id.ll_point);
        tvPrice = holder.itemView.findViewById(R.id.txt_price);
        tvAmount = holder.itemView.findViewById(R.id.txt_amount);
        PointRates gift = list.get(position);
        // For example, a getPoint of "1200" becomes "1,200pt", and a store price of "980" becomes
        // "980円".
        String point = formatNumber(gift.getPoint()).concat("pt");
        String amount = formatNumber(gift.getStorePrice()).concat("円");
        tvPrice.setText(point);
        tvAmount.setText(amount);
        // Each bind replaces the listener, and the lambda captures this position's gift.
        pointPurchase.setOnClickListener(v -> {
            // mis-clicking prevention, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            // Example: with accepted taps at 5000 ms, a tap at 5600 is ignored and leaves the time
            // at 5000, while a tap at 6100 is accepted.
            mLastClickTime = SystemClock.elapsedRealtime();

            // In any other host activity the tap is used up and only updates the click time.
            if (activity instanceof PointPurchaseActivity) {
                Intent purchaseDetail = new Intent(activity, PointPurchaseDetailActivity.class);
                purchaseDetail.putExtra("points", gift.getPoint());
                purchaseDetail.putExtra("amount", gift.getStorePrice());

                purchaseDetail.putExtra("product_id", gift.getProductId());

                purchaseDetail.putExtra("productValue", gift.getStorePrice());
                purchaseDetail.putExtra("itemId", gift.getItemId());
                purchaseDetail.putExtra("addPoint", gift.getPoint());
                purchaseDetail.putExtra("money", gift.getMoney());
                activity.startActivity(purchaseDetail);
                // Finishing after the start removes the list screen, so going back from the detail
                // screen does not return here.
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    private String formatNumber(String num) {
        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
        // Throws NumberFormatException for text that is not a plain integer within the int range,
        // such as "1,200" or "".
        int formatNum = Integer.parseInt(num);
        return myFormatter.format(formatNum);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public void setList(ArrayList<PointRates> list) {
        // Does not notify, so the caller must refresh the RecyclerView after setting the list.
        this.list = list;
    }

    /**
     * Holds no view fields; onBindViewHolder looks the views up in the item view each time.
     */
    private class PointViewHolder extends RecyclerView.ViewHolder {

        PointViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


}
