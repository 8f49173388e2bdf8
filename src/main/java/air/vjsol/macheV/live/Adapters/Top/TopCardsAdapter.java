/*
 * Drives the home page's main list. Position 0 shows a carousel built from the JSON given to
 * setCarouselData, and every other position shows an event card from the list given to setItems.
 * Binding a card loads the avatar through Picasso and the cover through Fresco, and sets the
 * charge, live or scheduled, official and radio indicators. It also appends the card's chat room
 * id to a JSONArray exposed by getChatRoomIds. updateViewerCount later edits a card's count in
 * place. Tapping a card opens ViewerActivity2 with ids stored on the card's tag, and the carousel
 * countdown is started on bind and attach and cancelled on detach.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.CustomView.CarouselViewHolder;
import air.vjsol.macheV.live.CustomView.RecyclerViewEmptySupport;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.CarouselModel;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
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
import org.json.JSONObject;

public class TopCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private ArrayList<TopCardModel> cards;
    /**
     * Carousel JSON. processCarousel does nothing while this is null.
     */
    private JSONObject object;
    /**
     * Chat room ids gathered as cards are bound. setItems replaces this with an empty array.
     */
    private JSONArray chatRoomIds;

    public TopCardsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list after calling this.
     */
    public void setItems(ArrayList<TopCardModel> cards) {
        this.cards = cards;
        chatRoomIds = new JSONArray();
    }

    public void setCarouselData(JSONObject object) {
        this.object = object;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CarouselViewHolder) {
            processCarousel(holder);
        }

        // A carousel holder stops here. This means the model at index 0 of cards is never read by
        // the binding path.
        if (!(holder instanceof TopCardsAdapter.ViewHolder)) {
            return;
        }

        ViewHolder cardViewHolder = (ViewHolder) holder;
        TopCardModel model = cards.get(position);
        // Appended on every bind. A card scrolled away and back adds its id again, so the array
        // follows bind order, not list order, and can hold duplicates.
        chatRoomIds.put(model.getTopCardChatRoomId());

        // Both views are hidden first so a recycled holder does not keep its previous card's
        // visibility. The branches below show whichever one applies.
        cardViewHolder.liveViewerCount.setVisibility(View.GONE);
        cardViewHolder.todayIndicator.setVisibility(View.GONE);

        // onClick reads this array back by index in this order: talent, chat room, broadcast.
        String[] tagList = new String[3];
        tagList[0] = model.getTopCardTalentId();
        tagList[1] = model.getTopCardChatRoomId();
        tagList[2] = model.getTopCardBroadcastId();

        cardViewHolder.eventCard.setTag(tagList);
        cardViewHolder.liveViewerCount.setTag(model.getTopCardChatRoomId());

        // Picasso fits and centre-crops the avatar, showing the default profile picture while
        // loading and if the load fails.
        Picasso.get().load(model.getTopCardTalentImage()).fit().centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(cardViewHolder.talentImage);

        // The cover renders progressively at roughly 200x200. Animated covers do not start playing
        // by themselves.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.getTopCardCoverImage()))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(cardViewHolder.talentCover.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false);
        AbstractDraweeController controller = controllerBuilder.build();

        cardViewHolder.talentCover.setController(controller);
        cardViewHolder.eventMemo.setText(model.getTopCardMemo());
        cardViewHolder.eventName.setText(model.getTopCardEventName());
        cardViewHolder.talentName.setText(model.getTopCardTalentName());
        cardViewHolder.chargeTypeIndicator.setText(model.getTopCardChargeType());

        // An exact match with this literal gets the free background and white text. Any other
        // value gets the paid background and black text. A null charge type throws
        // NullPointerException here.
        if (model.getTopCardChargeType().equals("無料")) {
            cardViewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_free);
            cardViewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            cardViewHolder.chargeTypeIndicator.setBackgroundResource(R.drawable.top_charge_paid);
            cardViewHolder.chargeTypeIndicator.setTextColor(Color.parseColor("#000000"));
        }

        // A live card gets the pink drawable with its tint cleared so the drawable's own colours
        // show, plus the viewer count. The count must parse as a long: "1234567" displays as
        // "1,234,567", and a non-numeric value throws NumberFormatException.
        if (model.isOnGoing()) {
            cardViewHolder.eventTypeIndicator.setBackground(activity.getResources().getDrawable(R.drawable.pink_with_border));
            cardViewHolder.eventTypeIndicator.setBackgroundTintList(null);
            cardViewHolder.liveViewerCount.setVisibility(View.VISIBLE);
            cardViewHolder.viewerCount.setText(NumberFormat.getNumberInstance(java.util.Locale.US).format(Long.parseLong(model.getTopCardViewerCount())));

        } else if (!model.isOnGoing()) {
            // Non-live cards restore the background and tint captured in the ViewHolder
            // constructor. This undoes whatever a live card set on a recycled holder.
            cardViewHolder.eventTypeIndicator.setBackground(cardViewHolder.eventTypeBackground);
            cardViewHolder.eventTypeIndicator.setBackgroundTintList(cardViewHolder.eventTypeTint);
            // Today's cards show an orange badge with the literal prefix joined to the card time.
            // Other scheduled cards show a blue-green badge with the broadcast time.
            if (model.isTopCardIsToday()) {
                cardViewHolder.todayIndicator.setVisibility(View.VISIBLE);
                cardViewHolder.todayIndicator.setBackground(activity.getResources().getDrawable(R.drawable.top_left_radius_orange));
                cardViewHolder.todayIndicator.setText("本日" + model.getTopCardTime());
            } else {
                cardViewHolder.todayIndicator.setVisibility(View.VISIBLE);
                cardViewHolder.todayIndicator.setBackground(activity.getResources().getDrawable(R.drawable.top_left_radius_blue_green));
                cardViewHolder.todayIndicator.setText(model.getTopCardBroadcastTime());
            }

            if (model.isTopCardIsOfficial()) {
                // An official, non-live card replaces the restored tint with this colour.
                cardViewHolder.eventTypeIndicator.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv9aabaf));
            }
        }

        // The label is chosen for every card, live or not. The indicator shows the radio icon for
        // radio broadcasts and the pink rounded shape otherwise.
        cardViewHolder.eventTypeIndicator.setText(model.isTopCardIsOfficial() ? "公式配信" : "フリー配信");
        cardViewHolder.videoRadioIndicator.setBackground(activity.getResources().getDrawable(model.getTopCardIsRadio() ? R.drawable.ic_radio : R.drawable.rounded_corner_pink));
    }

    /**
     * Rebuilds the carousel list from the stored JSON on every bind and gives the same list to
     * both the image adapter and the time adapter. It then scrolls back to the first item and
     * starts the countdown only when there are time entries.
     */
    private void processCarousel(RecyclerView.ViewHolder holder) {
        if (object == null) {
            return;
        }
        CarouselViewHolder carouselViewHolder = (CarouselViewHolder) holder;
        ArrayList<CarouselModel> carouselModels = carouselViewHolder.carouselModel.createCarouselList(object);

        carouselViewHolder.carouselImageAdapter.setCarousel(carouselModels);
        carouselViewHolder.carouselImageAdapter.notifyDataSetChanged();
        carouselViewHolder.carouselTimeAdapter.setCarousel(carouselModels);
        carouselViewHolder.carouselTimeAdapter.notifyDataSetChanged();
        carouselViewHolder.scrollToStart();

        if (carouselViewHolder.carouselTimeAdapter.getItemCount() > 0) {
            carouselViewHolder.countDownTimer.start();
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof CarouselViewHolder) {
            CarouselViewHolder carouselViewHolder = (CarouselViewHolder) holder;
            // Each time the carousel returns to the screen with time entries, the countdown is
            // cancelled and started again. Detaching only cancels it.
            if (carouselViewHolder.carouselTimeAdapter.getItemCount() > 0) {
                carouselViewHolder.countDownTimer.cancel();
                carouselViewHolder.countDownTimer.start();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof CarouselViewHolder) {
            CarouselViewHolder carouselViewHolder = (CarouselViewHolder) holder;
            carouselViewHolder.countDownTimer.cancel();
        }
    }

    @Override
    public int getItemCount() {
        int cardsCount = 0;
        if (cards != null) {
            cardsCount = cards.size();
        }
        return cardsCount;
    }

    // The first position always shows the carousel
    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the carousel layout in onCreateViewHolder. Every other position gets the
        // default type 0 and the card layout.
        if (position == 0) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View agendaView = LayoutInflater.from(activity).inflate(R.layout.adapter_carousel_container, parent, false);
            return new CarouselViewHolder(agendaView, activity);
        }
        View cardView = LayoutInflater.from(activity).inflate(R.layout.adapter_top_card, parent, false);
        return new ViewHolder(cardView);
    }

    /**
     * Updates the first card whose chat room id equals chatRoomId; cards with a null id are
     * skipped. An unchanged count stops without touching any view. Otherwise the model is updated
     * first, so a later rebind shows the new value, and then the visible row's text is set: "999"
     * to "1000" shows "1,000". If the list view is missing or the row is not laid out, only the
     * model changes.
     */
    public void updateViewerCount(String chatRoomId, String viewerCount) {
        if (cards == null) {
            return;
        }
        for (TopCardModel model : cards) {
            if (model.getTopCardChatRoomId() != null && model.getTopCardChatRoomId().equals(chatRoomId)) {
                if (model.getTopCardViewerCount().equals(viewerCount)) {
                    break;
                }
                model.setTopCardViewerCount(viewerCount);
                RecyclerViewEmptySupport recyclerView = activity.findViewById(R.id.recycler_list_homepage);
                if (recyclerView == null) {
                    return;
                }
                // The card's index in cards is used as the layout position, because each list
                // position maps to the same index in cards.
                RecyclerView.ViewHolder cardViewHolder = recyclerView.findViewHolderForLayoutPosition(cards.indexOf(model));
                if (cardViewHolder == null) {
                    return;
                }
                TextView viewerCountView = cardViewHolder.itemView.findViewById(R.id.viewer_count);
                viewerCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(Long.parseLong(viewerCount)));
                break;
            }
        }
    }

    /**
     * Returns the adapter's own array, which later binds keep appending to.
     */
    public JSONArray getChatRoomIds() {
        return chatRoomIds;
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View videoRadioIndicator;
        TextView chargeTypeIndicator;
        TextView eventTypeIndicator;
        LinearLayout liveViewerCount;
        TextView todayIndicator;
        TextView eventMemo;
        CircleImageView talentImage;
        TextView viewerCount;
        SimpleDraweeView talentCover;
        TextView talentName;
        TextView eventName;
        LinearLayout eventCard;
        /**
         * The indicator's background and tint as inflated from the layout, captured once so
         * non-live binds can restore them.
         */
        Drawable eventTypeBackground;
        ColorStateList eventTypeTint;

        public ViewHolder(@NonNull View itemView) {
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
            eventTypeBackground = eventTypeIndicator.getBackground();
            eventTypeTint = eventTypeIndicator.getBackgroundTintList();

            eventCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while HomePage's onClickTransition flag is set. The activity must
            // be a HomePage, or the cast throws ClassCastException.
            if (((HomePage) activity).onClickTransition) {
                return;
            }

            Log.d("TAG", String.valueOf(view.getTag()));

            // The tag holds the three-element array set in onBindViewHolder: talent, chat room,
            // broadcast.
            String[] ids = (String[]) view.getTag();
            String talentIdIntent = ids[0];
            String chatRoomIdIntent = ids[1];
            String broadcastIdIntent = ids[2];

            // Clears the join flag, chat list and model held in MainApplication.appData before the
            // viewer starts.
            MainApplication.appData.setHasJoinedMinute(false);
            MainApplication.appData.setBroadcastChats(null);
            MainApplication.appData.setModel(null);

            Intent viewerActivity = new Intent(activity, ViewerActivity2.class);
            // REORDER_TO_FRONT brings an existing ViewerActivity2 in the task to the front instead
            // of stacking another one. The result returns to this activity under request code 102.
            viewerActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            viewerActivity.putExtra("talent_id", talentIdIntent);
            viewerActivity.putExtra("chat_room_id", chatRoomIdIntent);
            viewerActivity.putExtra("broadcast_id", broadcastIdIntent);

            activity.startActivityForResult(viewerActivity, 102);
        }
    }
}
