/*
 * Binds one card per event into a RecyclerView. Each card loads the event image through Fresco,
 * resizes that image to an 860:420 ratio after layout, fills in the name and time, and nests a
 * TodaysTalentsAdapter in a seven-column grid for that event's talents. setItems supplies the list
 * but does not notify the adapter, so the caller has to trigger the refresh. Tapping the image
 * reads the card code stored on the image's tag during binding and asks the hosting HomePage to
 * open the event detail page with it.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.TodayCardModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class TodaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private ArrayList<TodayCardModel> cards;

    public TodaysAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list reference. Until this is called the list is null and getItemCount
     * reports zero.
     */
    public void setItems(ArrayList<TodayCardModel> cards) {
        this.cards = cards;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof TodaysAdapter.ViewHolder)) {
            return;
        }
        ViewHolder todaysHolder = (ViewHolder) holder;

        // Decodes the image at roughly 250x250 to limit memory. A string that does not parse as a
        // URI gives a null source.
        ImageRequest imageRequest2 = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(cards.get(position).getTodayCardImage()))
                .setResizeOptions(new ResizeOptions(250, 250))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();

        // Passing the holder's current controller lets Fresco reuse it when a recycled holder is
        // bound to a new position.
        PipelineDraweeControllerBuilder controllerBuilder2 = Fresco.newDraweeControllerBuilder()
                .setOldController(todaysHolder.eventImage.getController())
                .setImageRequest(imageRequest2);
        AbstractDraweeController controller2 = controllerBuilder2.build();

        todaysHolder.eventImage.setController(controller2);
        // The card code travels to onClick through this tag. It is rewritten on every bind, so a
        // recycled holder opens the event it currently shows.
        todaysHolder.eventImage.setTag(cards.get(position).getTodayCardCode());

        // Keep the event image at an 860x420 aspect ratio once its width is known
        todaysHolder.eventImage.post(() -> {
            // Posting waits until the view has been measured, because before that the width reads
            // 0. The multiplication runs before the integer division: a width of 1000 gives 420000
            // / 860 = 488. Math.round receives an int, so it changes nothing.
            int height = Math.round(todaysHolder.eventImage.getMeasuredWidth() * 420 / 860);
            todaysHolder.eventImage.getLayoutParams().height = height;
            todaysHolder.eventImage.requestLayout();
        });

        // A fresh inner adapter and grid layout manager are created on every bind. Nested
        // scrolling is off so the inner grid moves with the outer list instead of scrolling on its
        // own.
        TodaysTalentsAdapter talentsAdapter = new TodaysTalentsAdapter(activity);
        talentsAdapter.setItems(cards.get(position).getTodayTalentModels());
        todaysHolder.todaysTalents.setNestedScrollingEnabled(false);
        todaysHolder.todaysTalents.setLayoutManager(new GridLayoutManager(activity, 7, RecyclerView.VERTICAL, false));
        todaysHolder.todaysTalents.setHasFixedSize(true);
        todaysHolder.todaysTalents.setAdapter(talentsAdapter);

        todaysHolder.eventName.setText(cards.get(position).getTodayCardName());
        todaysHolder.time.setText(cards.get(position).getTodayCardTime());
    }

    @Override
    public int getItemCount() {
        int cardsCount = 0;
        if (cards != null) {
            cardsCount = cards.size();
        }
        return cardsCount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View agendaView = LayoutInflater.from(activity).inflate(R.layout.adapter_live_today, parent, false);
        return new ViewHolder(agendaView);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView eventImage;
        RecyclerViewEmptySupport todaysTalents;
        TextView eventName;
        TextView time;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            eventImage = itemView.findViewById(R.id.event_image);
            todaysTalents = itemView.findViewById(R.id.todays_talents);
            eventName = itemView.findViewById(R.id.event_name);
            time = itemView.findViewById(R.id.time);

            eventImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Builds a comma-led list of key/value pairs: the event id from the tag, the base URL
            // and the stored login token. It is passed to callWebView with the page name. The
            // activity must be a HomePage, or the cast throws ClassCastException.
            String params = ", event_id : '" + view.getTag().toString() + "'";
            params = params + ", baseUrl: '" + Constants.BASE_URL+"'";
            params = params + ", login_token:'" + MainApplication.preferencesManager.getLoginToken()+ "'";
            ((HomePage) activity).callWebView("05-event-detail.html", params, "");
        }
    }
}
