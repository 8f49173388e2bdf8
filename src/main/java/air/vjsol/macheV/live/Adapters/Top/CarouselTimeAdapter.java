/*
 * Binds a row of date and time labels that mirrors the event carousel, one row per event, with the
 * row at itemSelected drawn highlighted. Tapping a row smooth-scrolls the RecyclerView passed to
 * the constructor to that row's position, which each bind stores as the date label's tag. Neither
 * setCarousel nor setItemSelected notifies the adapter, so a change shows only after the caller
 * refreshes the rows; until a list is set the count is zero.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Model.Top.CarouselModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CarouselTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final RecyclerView carousel;
    private ArrayList<CarouselModel> events;
    /**
     * Position of the highlighted row; starts at the first row.
     */
    private int itemSelected = 0;

    public CarouselTimeAdapter(Activity activity, RecyclerView carousel){
        this.activity = activity;
        this.carousel = carousel;
    }

    public void setCarousel(ArrayList<CarouselModel> events) {
        this.events = events;
    }

    public void setItemSelected(int itemSelected) {
        this.itemSelected = itemSelected;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) {return;}

        ViewHolder viewHolder = (ViewHolder) holder;

        // The selected row drops its shadow and shows the pointer triangle; other rows keep the
        // shadow and hide the triangle with INVISIBLE, so the triangle's space stays reserved.
        if (position == itemSelected) {
            viewHolder.shadow.setVisibility(View.GONE);
            viewHolder.triangleContainer.setVisibility(View.VISIBLE);
        }else{
            viewHolder.shadow.setVisibility(View.VISIBLE);
            viewHolder.triangleContainer.setVisibility(View.INVISIBLE);   //hide
        }
        // Live or today events get the orange border and triangle, all others the green pair; each
        // branch sets both drawables so a recycled row never keeps the previous event's colours.
        if (events.get(position).isCarouselLive() || events.get(position).getCarouselIsToday()) {
            viewHolder.llParent.setBackgroundResource(R.drawable.bg_border_orange);
            viewHolder.indicatorTriangle.setImageResource(R.drawable.ic_triangle);
        }else{
            viewHolder.llParent.setBackgroundResource(R.drawable.bg_border_green);
            viewHolder.indicatorTriangle.setImageResource(R.drawable.ic_triangle_green);
        }




        viewHolder.date.setText(events.get(position).getCarouselDate());
        viewHolder.time.setText(events.get(position).getCarouselTime());

        // The bound position is kept as an Integer tag, which onClick unboxes with an int cast.
        viewHolder.date.setTag(position);
    }

    @Override
    public int getItemCount() {
        if (events == null) return 0;

        return events.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_carousel_time, parent, false);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RelativeLayout triangleContainer;
        private LinearLayout llParent;
        private TextView date, time;
        private ImageView indicatorTriangle;
        private View shadow;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.ll_parent);
            indicatorTriangle = itemView.findViewById(R.id.indicator_triangle);
            triangleContainer = itemView.findViewById(R.id.indicator_triangle_container);
            shadow = itemView.findViewById(R.id.shadow);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);

            // The whole row is the click target, not just its labels.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // v is the row itself, so the date label is looked up inside it to read the stored
            // position.
            TextView dateLabel = v.findViewById(R.id.date);

            carousel.smoothScrollToPosition((int)(dateLabel.getTag()));
        }
    }
}
