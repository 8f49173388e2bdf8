/*
 * Feeds a RecyclerView of event cards for the search screen, plus an optional header row for
 * suggested events. The list is replaced wholesale by setEvents, extended at a page offset by
 * addEvents, or extended at its end by addSuggested, which also records where the header row sits.
 * getItemViewType compares each position with that mark to pick the header or card layout in
 * onCreateViewHolder. Binding loads each event image through Fresco and stores the event code as
 * the card's tag. A tap on the card reads that code back and, subject to a 3000 ms throttle, opens
 * the event detail page through SearchActivity's web view with the code escaped for a JavaScript
 * string.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.SearchEventModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class SearchEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<SearchEventModel> events;
    /**
     * When true, closed events show the indicator with the grey ended label; when false, the
     * indicator appears only for ongoing events, whether open or closed.
     */
    private boolean filtered = false;

    /**
     * Starts at construction time, so taps within CLICK_TIME_INTERVAL of creating the adapter are
     * also dropped by showEventDetailWebView.
     */
    private long mLastClickTime = System.currentTimeMillis();
    private int CLICK_TIME_INTERVAL = 3000;

    /**
     * Adapter position drawn as the suggested-events header; -1 matches no position, so no header
     * shows until addSuggested or setTitlePosition sets it.
     */
    private int titlePos = -1;

    public SearchEventAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list object itself, so addEvents and addSuggested later insert into that
     * same list; every row is redrawn.
     */
    public void setEvents(ArrayList<SearchEventModel> events, boolean filtered) {
        this.events = events;
        this.filtered = filtered;
        notifyDataSetChanged();
    }

    /**
     * Inserts each event from index page * 30 onward, one notification per row, so page 2 places
     * the first new event at 60 and the next at 61. The held list must already be set and hold at
     * least page * 30 items, or add throws IndexOutOfBoundsException.
     */
    public void addEvents(ArrayList<SearchEventModel> events, int page) {
        int startIndex = page * 30;
        for (SearchEventModel event : events) {
            this.events.add(startIndex, event);
            notifyItemInserted(startIndex);
            startIndex++;
        }
    }

    /**
     * Appends after the current items, or from 0 when no list was set yet, and records that first
     * index as the header position. The first suggested event therefore shares its position with
     * the header row and is drawn by the header layout.
     */
    public void addSuggested(ArrayList<SearchEventModel> events) {
        int startIndex;
        if (this.events == null) {
            this.events = new ArrayList<>();
            startIndex = 0;
        }else {
            startIndex = this.events.size();
        }

        setTitlePosition(startIndex);

        for (SearchEventModel event : events) {
            this.events.add(startIndex, event);
            notifyItemInserted(startIndex);
            startIndex++;
        }
    }

    public void setTitlePosition(int position) {
        titlePos = position;
    }

    /**
     * Drops taps less than 3000 ms after the last accepted one: with the last accepted tap at t, a
     * tap at t + 2500 returns here, while one at t + 3000 proceeds and becomes the new reference.
     */
    private void showEventDetailWebView(String EventCode) {

        long clickTime = System.currentTimeMillis();

        if(clickTime - mLastClickTime < CLICK_TIME_INTERVAL){
            return;
        }
        mLastClickTime = clickTime;



        // Builds extra fields for the page as JavaScript object text. Only the event code goes
        // through escapeJsString, so a quote inside the code cannot close its quoted value.
        String scheme = ", event_id : '" + escapeJsString(EventCode) + "', baseUrl: '" + Constants.BASE_URL + "', login_token:'" + MainApplication.preferencesManager.getLoginToken() + "'";
        ((SearchActivity)activity).callWebView("05-event-detail.html", scheme);
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == '%' || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header rows use TitleViewHolder and stop here, so the event lookup below runs only for
        // card rows.
        if (!(holder instanceof ViewHolder)) return;

        ViewHolder viewHolder = (ViewHolder) holder;

        int itemType = holder.getItemViewType();

        switch (itemType) {
            case 1:
                //Title
                return;
        }

        SearchEventModel event = events.get(position);

        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(event.getEventImage()))
                        .setResizeOptions(new ResizeOptions(300, 300))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.eventImage.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .build();

        viewHolder.eventImage.setController(controller);

        // Posted so it runs after layout, when the measured width is known. It then sets the
        // height to keep an 860:420 shape; integer division truncates, so a width of 1080 gives
        // 453600 / 860 = 527.
        viewHolder.eventImage.post(() -> {
            int width = viewHolder.eventImage.getMeasuredWidth();

            int height = Math.round(( (420 * width) / 860 ));

            viewHolder.eventImage.getLayoutParams().height = height;
            viewHolder.eventImage.requestLayout();
        });



        // In filtered mode a closed event always shows the grey ended marker. Open events, and
        // every event in unfiltered mode, show the pink live marker only while ongoing.
        if (filtered) {
            if (!event.isEventOpen()) {
                viewHolder.indicatorContainer.setVisibility(View.VISIBLE);
                viewHolder.liveIndicator.setText("終了");
                viewHolder.liveIndicator.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv9aabaf));
            }else {
                viewHolder.indicatorContainer.setVisibility(event.isEventOngoing() ? View.VISIBLE : View.GONE);
                viewHolder.liveIndicator.setText("配信中");
                viewHolder.liveIndicator.setBackgroundTintList(activity.getResources().getColorStateList(R.color.eb008c));
            }
        }else {
            viewHolder.indicatorContainer.setVisibility(event.isEventOngoing() ? View.VISIBLE : View.GONE);
            viewHolder.liveIndicator.setText("配信中");
            viewHolder.liveIndicator.setBackgroundTintList(activity.getResources().getColorStateList(R.color.eb008c));
        }

        viewHolder.eventTitle.setText(event.getEventName());
        // The separator appears only when an end value exists: from A and to B give "A - B", and
        // an empty to value gives just "A".
        String delim = event.getEventTo().equals("") ? "" : " - ";
        viewHolder.eventSchedule.setText(event.getEventFrom() + delim + event.getEventTo());
        viewHolder.eventSchedule.setBackgroundColor(activity.getResources().getColor(event.isEventOpen() ? R.color.mv21282a : R.color.mv9aabaf));

        // ViewHolder.onClick reads the event code back from this tag.
        viewHolder.container.setTag(event.getEventCode());
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    /**
     * Returns 1 for the header position and the default type 0 for every other position;
     * onCreateViewHolder branches on this value.
     */
    @Override
    public int getItemViewType(int position){
        if(position == titlePos){
            return 1;
        }else {
            return super.getItemViewType(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;

        if(viewType != 1){
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_event_search, parent, false);
            viewHolder = new ViewHolder(view);
        }else {
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_search_event_suggested_title, parent, false);
            viewHolder = new TitleViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Holds only the inflated header layout and binds no data.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout indicatorContainer;
        TextView eventSchedule;
        TextView liveIndicator;
        SimpleDraweeView eventImage;
        TextView eventTitle;
        RelativeLayout container;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            indicatorContainer = itemView.findViewById(R.id.indicator_container);
            eventSchedule = itemView.findViewById(R.id.event_schedule);
            liveIndicator = itemView.findViewById(R.id.live_indicator);
            eventImage = itemView.findViewById(R.id.event_image);
            eventTitle = itemView.findViewById(R.id.event_title);
            container = itemView.findViewById(R.id.container);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tag was set in onBindViewHolder, so each bound card passes its own event code.
            showEventDetailWebView(view.getTag().toString());
        }
    }
}
