/*
 * Binds a list of TopCardModel entries to adapter_top_card rows in a RecyclerView, styling each
 * card by its charge label, whether it is on going, whether it is today and whether it is
 * official. setItems must run first: it supplies the list and creates the chat room id array that
 * every bind appends to and getChatRoomIds returns. updateViewerCount changes one card's count in
 * the model and, when that row is laid out, in its visible TextView without a rebind. A tap reads
 * the ids stored in the card's tag, resets some shared app data and opens ViewerActivity2.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.TopCardModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The activity is used for inflating, resources, view lookup and launching; onClick casts it to
 * HomePage, so a tap throws ClassCastException if it is any other Activity type.
 */
public class FreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Null until setItems; the caller's list is held by reference, not copied.
     */
    private ArrayList<TopCardModel> cards;
    /**
     * Ids gathered as rows bind and reset only by setItems, so a row bound again after scrolling
     * back adds its id again.
     */
    private JSONArray chatRoomIds;

    public FreeAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<TopCardModel> items) {
        cards = items;
        // A fresh array per list drops the previous list's ids; before the first call
        // getChatRoomIds returns null.
        chatRoomIds = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates this adapter's ViewHolder, so any other holder type is
        // left untouched.
        if (!(holder instanceof ViewHolder)) return;
        ViewHolder viewHolder = (ViewHolder) holder;
        TopCardModel card = cards.get(position);
        chatRoomIds.put(card.getTopCardChatRoomId());
        // Rows are recycled, so both optional badges start hidden and the branches below show only
        // what this card needs.
        viewHolder.liveViewerCount.setVisibility(View.GONE);
        viewHolder.todayIndicator.setVisibility(View.GONE);

        // Values passed to the viewer when the card is clicked
        String[] parameters = new String[3];

        // onClick relies on this order: index 0 talent id, 1 chat room id, 2 broadcast id.
        parameters[0] = card.getTopCardTalentId();
        parameters[1] = card.getTopCardChatRoomId();
        parameters[2] = card.getTopCardBroadcastId();

        // Set Event Data
        viewHolder.eventCard.setTag(parameters);
        viewHolder.liveViewerCount.setTag(card.getTopCardChatRoomId());

        // The profile picture is fitted and center-cropped to the view, with the default picture
        // shown while loading and on failure.
        Picasso.get().load(card.getTopCardTalentImage())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(viewHolder.talentImage);
        // parseUriOrNull gives null for an unparsable cover string; the cover is decoded at about
        // 200x200 pixels and may render progressively while loading.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(card.getTopCardCoverImage()))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();
        // Passing the view's current controller lets Fresco reuse it for a recycled row; animated
        // covers do not start playing on their own.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.talentCover.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false)
                .build();
        viewHolder.talentCover.setController(controller);
        viewHolder.eventMemo.setText(card.getTopCardMemo());
        viewHolder.eventName.setText(card.getTopCardEventName());
        viewHolder.talentName.setText(card.getTopCardTalentName());

        // Info - Charge Type: Free or Paid
        viewHolder.chargeTypeIndicator.setText(card.getTopCardChargeType());
        // Exact match on the charge label: only that label gets the free background with white
        // text, every other value gets the paid style with black text, and a null label throws
        // NullPointerException.
        if (card.getTopCardChargeType().equals("無料")) {
            viewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_free);
            viewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            viewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_paid);
            viewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#000000"));
        }

        // Info - Visual Mode: Live or Upcoming
        if (card.isOnGoing()) {
            // The pink bordered background replaces the one saved at inflate time and its tint is
            // cleared, which is why the non-live branch must restore both.
            viewHolder.eventTypeIndicator.setBackground(activity.getResources().getDrawable(R.drawable.pink_with_border));
            viewHolder.eventTypeIndicator.setBackgroundTintList(null);
            viewHolder.liveViewerCount.setVisibility(View.VISIBLE);
            // The count must be a decimal integer string or Long.parseLong throws
            // NumberFormatException; US grouping turns "1234567" into "1,234,567".
            Long count = Long.parseLong(card.getTopCardViewerCount());
            String formattedNumber = NumberFormat.getNumberInstance(Locale.US).format(count);
            viewHolder.viewerCount.setText(formattedNumber);
        } else if (!card.isOnGoing()) {
            // Restores the background and tint captured in the ViewHolder constructor, undoing
            // live styling left from an earlier bind of this recycled row.
            viewHolder.eventTypeIndicator.setBackground(viewHolder.eventTypeBackground);
            viewHolder.eventTypeIndicator.setBackgroundTintList(viewHolder.eventTypeTint);
            // Today cards show the literal prefix plus the card time on the orange background;
            // other upcoming cards show the broadcast time. Both branches make the badge visible
            // again after the reset above.
            if (card.isTopCardIsToday()) {
                viewHolder.todayIndicator.setVisibility(View.VISIBLE);
                viewHolder.todayIndicator.setBackground(activity.getResources().getDrawable(R.drawable.top_left_radius_orange));
                viewHolder.todayIndicator.setText("本日" + card.getTopCardTime());
            } else {
                viewHolder.todayIndicator.setVisibility(View.VISIBLE);
                viewHolder.todayIndicator.setBackground(activity.getResources().getDrawable(R.drawable.top_left_radius_blue_green));
                viewHolder.todayIndicator.setText(card.getTopCardBroadcastTime());
            }
            if (card.isTopCardIsOfficial()) {
                // Only official upcoming cards override the restored tint; live cards never reach
                // this.
                viewHolder.eventTypeIndicator.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv9aabaf));
            }
        }
        // Official or Free
        viewHolder.eventTypeIndicator.setText(card.isTopCardIsOfficial() ? "公式配信" : "フリー配信");

        // Info - Event Type: Radio or Video
        viewHolder.videoRadioIndicator.setBackground(activity.getResources().getDrawable(
                card.getTopCardIsRadio() ? R.drawable.ic_radio : R.drawable.rounded_corner_pink));
    }

    @Override
    public int getItemCount() {
        // Zero until setItems supplies a list, so nothing is bound while cards is null.
        return cards == null ? 0 : cards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; parent still
        // supplies the layout params.
        final View view = LayoutInflater.from(activity).inflate(R.layout.adapter_top_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Stops at the first card with this chat room id; does nothing when no card matches or the
     * count is unchanged.
     */
    public void updateViewerCount(String chatRoomId, String viewerCount) {
        if (cards == null) return;
        for (TopCardModel card : cards) {
            if (card.getTopCardChatRoomId().equals(chatRoomId)) {
                if (card.getTopCardViewerCount().equals(viewerCount)) return;
                // The model changes before the on-screen checks, so a row that is off screen shows
                // the new count on its next bind.
                card.setTopCardViewerCount(viewerCount);
                // Looked up by id in the activity, so the screen is only touched while
                // recycler_list_free is in its current layout.
                RecyclerViewEmptySupport recyclerViewEmptySupport = activity.findViewById(R.id.recycler_list_free);
                if (recyclerViewEmptySupport == null) return;
                // The list index is used as the layout position; null when that row is not laid
                // out.
                RecyclerView.ViewHolder holder = recyclerViewEmptySupport.findViewHolderForLayoutPosition(cards.indexOf(card));
                if (holder == null) return;
                TextView viewCount = holder.itemView.findViewById(R.id.viewer_count);
                // Same parsing and grouping as in onBindViewHolder; a non-numeric count throws
                // here after the model was already changed.
                Long count = Long.parseLong(viewerCount);
                String formattedNumber = NumberFormat.getNumberInstance(Locale.US).format(count);
                viewCount.setText(formattedNumber);
                return;
            }
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View videoRadioIndicator;
        LinearLayout liveViewerCount, eventCard;
        TextView viewerCount, eventName, talentName, chargeTypeIndicator, eventMemo, todayIndicator, eventTypeIndicator;
        CircleImageView talentImage;
        SimpleDraweeView talentCover;
        Drawable eventTypeBackground;
        ColorStateList eventTypeTint;

        public ViewHolder(View itemView) {
            super(itemView);
            videoRadioIndicator = itemView.findViewById(R.id.video_radio_indicator);
            chargeTypeIndicator = itemView.findViewById(R.id.charge_type_indicator);
            eventTypeIndicator = itemView.findViewById(R.id.event_type_indicator);
            // Captured once per inflated view, before any bind changes them, so non-live binds can
            // restore the layout's own look.
            eventTypeBackground = eventTypeIndicator.getBackground();
            eventTypeTint = eventTypeIndicator.getBackgroundTintList();
            liveViewerCount = itemView.findViewById(R.id.live_viewer_count);
            todayIndicator = itemView.findViewById(R.id.today_indicator);
            eventMemo = itemView.findViewById(R.id.event_memo);
            talentImage = itemView.findViewById(R.id.talent_image);
            viewerCount = itemView.findViewById(R.id.viewer_count);
            talentCover = itemView.findViewById(R.id.cover_image);
            talentName = itemView.findViewById(R.id.talent_name);
            eventName = itemView.findViewById(R.id.event_name);
            eventCard = itemView.findViewById(R.id.card);
            // One listener per holder; the ids come from the tag each bind sets, so a recycled row
            // opens the card it currently shows.
            eventCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while HomePage's onClickTransition flag is set.
            if (((HomePage) activity).onClickTransition)
                return;
            Log.d("TAG", String.valueOf(v.getTag()));
            // The three-element array set in onBindViewHolder.
            String[] parameters = (String[]) v.getTag();
            String talentId = parameters[0];
            String chatRoomId = parameters[1];
            String broadcastId = parameters[2];

            MainApplication.appData.setHasJoinedMinute(false);
            MainApplication.appData.setBroadcastChats(null);
            MainApplication.appData.setModel(null);

            Intent intent = new Intent(activity, ViewerActivity2.class);
            // REORDER_TO_FRONT brings an existing ViewerActivity2 forward instead of stacking a
            // new one; its result returns to the activity under request code 102.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("talent_id", talentId);
            intent.putExtra("chat_room_id", chatRoomId);
            intent.putExtra("broadcast_id", broadcastId);
            activity.startActivityForResult(intent, 102);

        }

    }

    /**
     * Returns the array itself, not a copy; null before setItems.
     */
    public JSONArray getChatRoomIds() {
        return chatRoomIds;
    }
}
