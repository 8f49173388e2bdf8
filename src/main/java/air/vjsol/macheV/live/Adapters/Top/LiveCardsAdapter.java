/*
 * Binds a list of TopCardModel entries to adapter_top_card rows, always styled as live: pink
 * bordered event badge, a visible viewer count and a tinted play icon for video cards. setItems
 * must run before binding; it supplies the list and a fresh chat room id array that each bind
 * appends to and getChatRoomIds returns. updateViewerCount changes a card's count in the model
 * and, if its row is laid out in recycler_list, in the visible text. Tapping a card reads the ids
 * stored in its tag, resets some shared app data and starts ViewerActivity2 for a result.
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
import android.graphics.Color;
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
 * onClick casts the activity to HomePage, so a tap throws ClassCastException if it is any other
 * Activity type.
 */
public class LiveCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Null until setItems; held by reference, not copied.
     */
    private ArrayList<TopCardModel> cards;
    /**
     * Each bind appends one id and only setItems resets it, so rebinding a row adds its id again.
     */
    private JSONArray chatRoomIds;

    public LiveCardsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<TopCardModel> items) {
        cards = items;
        chatRoomIds = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only creates this adapter's ViewHolder, so other holder types are
        // left untouched.
        if (!(holder instanceof ViewHolder)) return;
        ViewHolder viewHolder = (ViewHolder) holder;
        TopCardModel card = cards.get(position);
        chatRoomIds.put(card.getTopCardChatRoomId());

        // Reset for recycled rows; only the viewer count is shown again below, so the today badge
        // stays hidden on every card here.
        viewHolder.liveViewerCount.setVisibility(View.GONE);
        viewHolder.todayIndicator.setVisibility(View.GONE);

        // Values passed to the viewer when the card is clicked
        String[] parameters = new String[3];

        // onClick relies on this order: talent id, chat room id, broadcast id.
        parameters[0] = card.getTopCardTalentId();
        parameters[1] = card.getTopCardChatRoomId();
        parameters[2] = card.getTopCardBroadcastId();

        // Set Event Data
        viewHolder.eventCard.setTag(parameters);
        viewHolder.liveViewerCount.setTag(card.getTopCardChatRoomId());

        // Fitted and center-cropped, with the default picture while loading and on failure.
        Picasso.get().load(card.getTopCardTalentImage())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(viewHolder.talentImage);
        // The cover is decoded at about 200x200 pixels; an unparsable cover string gives a null
        // source.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(card.getTopCardCoverImage()))
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();
        // Reusing the view's current controller suits recycled rows; animations do not autoplay.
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
        // Only an exact match gets the free style with white text; any other label gets the paid
        // style, and a null label throws NullPointerException.
        if (card.getTopCardChargeType().equals("無料")) {
            viewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_free);
            viewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            viewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_paid);
            viewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#000000"));
        }

        // Info - Visual Mode: always Live here

        viewHolder.eventTypeIndicator.setBackground(activity.getResources().getDrawable(R.drawable.pink_with_border));
        // The tint is cleared so the pink bordered drawable shows its own colours.
        viewHolder.eventTypeIndicator.setBackgroundTintList(null);
        viewHolder.liveViewerCount.setVisibility(View.VISIBLE);
        // A non-numeric count throws NumberFormatException; "25000" is shown as "25,000" with US
        // grouping.
        Long count = Long.parseLong(card.getTopCardViewerCount());
        String formattedNumber = NumberFormat.getNumberInstance(Locale.US).format(count);
        viewHolder.viewerCount.setText(formattedNumber);

        // Official or Free
        viewHolder.eventTypeIndicator.setText(card.isTopCardIsOfficial() ? "公式配信" : "フリー配信");

        // Info - Event Type: Radio or Video
        viewHolder.videoRadioIndicator.setBackground(activity.getResources().getDrawable(
                card.getTopCardIsRadio() ? R.drawable.ic_radio : R.drawable.ic_round_play));
        // Video cards get the eb008c tint on the play icon; radio cards get the tint cleared,
        // which also removes a tint left from a recycled video row.
        viewHolder.videoRadioIndicator.setBackgroundTintList(!card.getTopCardIsRadio() ? activity.getResources().getColorStateList(R.color.eb008c) : null);
    }

    @Override
    public int getItemCount() {
        // Zero while no list has been set.
        return cards == null ? 0 : cards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.adapter_top_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Stops at the first card with this chat room id; returns early when the count is unchanged
     * and does nothing when no card matches.
     */
    public void updateViewerCount(String chatRoomId, String viewerCount) {
        if (cards == null) return;
        for (TopCardModel card : cards) {
            if (card.getTopCardChatRoomId().equals(chatRoomId)) {
                if (card.getTopCardViewerCount().equals(viewerCount)) return;
                // Set before the screen checks, so an off-screen row picks up the new count on its
                // next bind.
                card.setTopCardViewerCount(viewerCount);
                // Found by id in the activity; nothing visible changes while recycler_list is
                // absent from its layout.
                RecyclerViewEmptySupport recyclerViewEmptySupport = activity.findViewById(R.id.recycler_list);
                if (recyclerViewEmptySupport == null) return;
                // The list index is taken as the layout position; null means the row is not laid
                // out.
                RecyclerView.ViewHolder holder = recyclerViewEmptySupport.findViewHolderForLayoutPosition(cards.indexOf(card));
                if (holder == null) return;
                TextView viewCount = holder.itemView.findViewById(R.id.viewer_count);
                // A non-numeric count throws here after the model has already been changed.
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

        public ViewHolder(View itemView) {
            super(itemView);
            videoRadioIndicator = itemView.findViewById(R.id.video_radio_indicator);
            chargeTypeIndicator = itemView.findViewById(R.id.charge_type_indicator);
            eventTypeIndicator = itemView.findViewById(R.id.event_type_indicator);
            liveViewerCount = itemView.findViewById(R.id.live_viewer_count);
            todayIndicator = itemView.findViewById(R.id.today_indicator);
            eventMemo = itemView.findViewById(R.id.event_memo);
            talentImage = itemView.findViewById(R.id.talent_image);
            viewerCount = itemView.findViewById(R.id.viewer_count);
            talentCover = itemView.findViewById(R.id.cover_image);
            talentName = itemView.findViewById(R.id.talent_name);
            eventName = itemView.findViewById(R.id.event_name);
            eventCard = itemView.findViewById(R.id.card);
            // The ids are read from the tag at tap time, so a recycled holder opens the card it
            // currently shows.
            eventCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while HomePage's onClickTransition flag is set.
            if (((HomePage) activity).onClickTransition)
                return;
            Log.d("TAG", String.valueOf(v.getTag()));
            String[] parameters = (String[]) v.getTag();
            String talentId = parameters[0];
            String chatRoomId = parameters[1];
            String broadcastId = parameters[2];

            // Shared app data is reset before the viewer opens.
            MainApplication.appData.setHasJoinedMinute(false);
            MainApplication.appData.setBroadcastChats(null);
            MainApplication.appData.setModel(null);

            Intent intent = new Intent(activity, ViewerActivity2.class);
            // An existing ViewerActivity2 is brought forward instead of stacking a new one; the
            // result returns to the activity under request code 102.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("talent_id", talentId);
            intent.putExtra("chat_room_id", chatRoomId);
            intent.putExtra("broadcast_id", broadcastId);
            activity.startActivityForResult(intent, 102);

        }

    }

    /**
     * The array itself, not a copy; null before setItems.
     */
    public JSONArray getChatRoomIds() {
        return chatRoomIds;
    }
}
