/*
 * Drives a two-list carousel inside one row: an image list and a matching time list that marks
 * which image is shown. Scrolling the image list moves the time selection to the same position and
 * restarts a five-second timer. When the timer finishes, the image list advances by one and wraps
 * to the start, so the carousel auto-plays while the two lists stay in step.
 */
package air.vjsol.macheV.live.CustomView;

import air.vjsol.macheV.live.Adapters.Top.CarouselImageAdapter;
import air.vjsol.macheV.live.Adapters.Top.CarouselTimeAdapter;
import air.vjsol.macheV.live.Model.Top.CarouselModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CarouselViewHolder extends RecyclerView.ViewHolder {

    public CarouselModel carouselModel = new CarouselModel();
    public RecyclerView carouselTime, carousel;
    public CarouselTimeAdapter carouselTimeAdapter;
    public CarouselImageAdapter carouselImageAdapter;
    /**
     * Cancels the timer on every scroll step, so auto-advance counts five seconds from the last
     * movement rather than from the previous advance.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if ((recyclerView.getId() == R.id.carousel)) {
                countDownTimer.cancel();
                // getPos is -1 while no item is fully visible, such as mid-swipe; the timer then
                // stays cancelled until a later step lands on a whole item.
                if (getPos() == -1) return;
                carouselTimeAdapter.setItemSelected(getPos());
                carouselTimeAdapter.notifyDataSetChanged();
                // Position 0 uses an animated scroll; every other position is placed at the time
                // list's top edge with zero offset.
                if (getPos() == 0) {
                    carouselTime.smoothScrollToPosition(getPos());
                } else {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) carouselTime.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(getPos(), 0);
                }
                if (carouselTimeAdapter.getItemCount() > 0) {
                    countDownTimer.start();
                }

            }
        }
    };

    /**
     * Runs 5000 ms in total with 1000 ms ticks, and only onFinish acts. Within this class it is
     * started only from the scroll listener.
     */
    public CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            if (carouselImageAdapter == null) return;
            // With 4 images, position 3 jumps straight to 0 without animation, while positions 0
            // to 2 glide to the next one; the timer is then restarted, repeating the cycle.
            if (getPos() == carouselImageAdapter.getItemCount() - 1) {
                carousel.scrollToPosition(0);
            } else {
                carousel.smoothScrollToPosition(getPos() + 1);
            }
            countDownTimer.cancel();
            countDownTimer.start();
        }
    };


    public CarouselViewHolder(View itemView, Activity mActivity) {
        super(itemView);
        PagerSnapHelper pagerSnapHelperTimer = new PagerSnapHelper();

        carouselTime = itemView.findViewById(R.id.carousel_time);
        carousel = itemView.findViewById(R.id.carousel);

        carouselTimeAdapter = new CarouselTimeAdapter(mActivity, carousel);

        GridLayoutManager carouselLayoutManager = new GridLayoutManager(mActivity, 1, RecyclerView.VERTICAL, false);
        carouselTime.setLayoutManager(carouselLayoutManager);
        carouselTime.setNestedScrollingEnabled(false);
        pagerSnapHelperTimer.attachToRecyclerView(carouselTime);
        carouselTime.setHasFixedSize(true);
        carouselTime.setAdapter(carouselTimeAdapter);

        carouselImageAdapter = new CarouselImageAdapter(mActivity);
        carousel.setLayoutManager(new GridLayoutManager(mActivity, 1, RecyclerView.VERTICAL, false));
        pagerSnapHelperTimer.attachToRecyclerView(carousel);
        carousel.setHasFixedSize(true);
        carousel.setAdapter(carouselImageAdapter);
        carousel.addOnScrollListener(scrollListener);
    }

    public void scrollToStart() {
        carousel.scrollToPosition(0);
    }

    /**
     * The cast holds because GridLayoutManager extends LinearLayoutManager. Returns the first
     * fully visible item, or -1 when none is.
     */
    private int getPos() {
        if (carousel == null) return 0;
        return ((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }


}
