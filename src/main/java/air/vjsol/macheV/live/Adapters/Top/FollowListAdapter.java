/*
 * Binds followed talents to rows that show a circular avatar whose border reflects live and radio
 * state, the talent's name and memo, and either the upcoming broadcast's charge, type and schedule
 * or the time of the last broadcast. Each bind stores the talent id on the follow and profile
 * buttons and a three-element id array on the room area, and the click handler reads these tags
 * back. The follow button toggles the follow state on the server through the shared Volley helper
 * and reports the result through FollowListCallback; the profile and room clicks cast the activity
 * to HomePage, so it must be one.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONObject;

public class FollowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the server's follow state after each successful follow request.
     */
    private FollowListCallback callback;
    private final Activity activity;
    /**
     * Null until setFollowListTalents runs, which does not notify the adapter; getItemCount
     * reports zero until then.
     */
    private ArrayList<FollowListModel> talents;

    public FollowListAdapter(Activity activity, FollowListCallback callback){
        this.activity = activity;
        this.callback = callback;
    }

    public void setFollowListTalents(ArrayList<FollowListModel> talents) {
        this.talents = talents;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) {return;}

        ViewHolder viewHolder = (ViewHolder) holder;


        // Avatars are requested at about 150 by 150 pixels through Fresco's small image cache.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(talents.get(position).getFollowTalentImage()))
                .setResizeOptions(new ResizeOptions(150, 150))
                .setCacheChoice(ImageRequest.CacheChoice.SMALL)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.talentImage.getController())
                .setImageRequest(imageRequest)
                .build();

        // Every bound row starts with the plain heart and no grey filter, clearing any look an
        // earlier tap left on a recycled button.
        viewHolder.followButton.setImageResource(R.drawable.uf622_heart_b);
        viewHolder.followButton.setColorFilter(null);
        viewHolder.talentImage.setController(controller);

        RoundingParams roundingParams = RoundingParams.fromCornersRadius(1f);
        // Border colour: an ongoing radio broadcast uses mv55c5b9, any other ongoing broadcast
        // #EC008C, and no broadcast d5dadb; width is 6 while ongoing and 4 otherwise. For example
        // a talent live on radio gets a 6-wide mv55c5b9 ring.
        roundingParams.setBorder(talents.get(position).isFollowTalentIsOnGoing() ? talents.get(position).isFollowTalentIsRadio() ? activity.getResources().getColor(R.color.mv55c5b9): Color.parseColor("#EC008C"): activity.getResources().getColor(R.color.d5dadb), (talents.get(position).isFollowTalentIsOnGoing() ? 6f: 4f));
        roundingParams.setOverlayColor(activity.getResources().getColor(R.color.white));
        roundingParams.setRoundAsCircle(true);
        // A new hierarchy is built on every bind, showing the placeholder while loading and the
        // default profile picture if loading fails.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activity.getResources())
                .setRoundingParams(roundingParams)
                .setFailureImage(activity.getResources().getDrawable(R.drawable.default_profile_picture))
                .setProgressBarImage(activity.getResources().getDrawable(R.drawable.placeholder))
                .build();

        viewHolder.talentImage.setHierarchy(hierarchy);
        viewHolder.talentName.setText(talents.get(position).getFollowTalentName());
        viewHolder.memo.setText(talents.get(position).getFollowTalentMemo());
        // An empty memo removes the memo line from the layout.
        viewHolder.memo.setVisibility(talents.get(position).getFollowTalentMemo().equals("") ? View.GONE : View.VISIBLE);

        // INVISIBLE rather than GONE keeps the indicator's space when no broadcast is running; its
        // background is replaced only while one is.
        viewHolder.liveIndicator.setVisibility(talents.get(position).isFollowTalentIsOnGoing() ? View.VISIBLE : View.INVISIBLE);
        if(talents.get(position).isFollowTalentIsOnGoing()){
            // radio broadcasts get the radio badge, others the pink live badge
            int icon = talents.get(position).isFollowTalentIsRadio()? R.drawable.ic_radio : R.drawable.rounded_corner_pink;
            viewHolder.liveIndicator.setBackground(activity.getResources().getDrawable(icon));
        }

        viewHolder.talentName.setText(talents.get(position).getFollowTalentName());

        // Rows with a scheduled broadcast show the charge, type and schedule block and hide the
        // last-broadcast line; other rows do the reverse.
        if (talents.get(position).isFollowTalentHasSchedule()) {

            viewHolder.chargeType.setText(talents.get(position).getFollowTalentChargeType());
            if (talents.get(position).getFollowTalentChargeType().equals("無料")) { // charge_type is 無料
                viewHolder.chargeType.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv21282a));
                viewHolder.chargeType.setBackgroundResource(R.drawable.top_charge_free);
                viewHolder.chargeType.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                // Clearing the tint matters because a view's background tint stays across
                // setBackgroundResource, and a recycled row may still carry the free branch's
                // tint.
                viewHolder.chargeType.setBackgroundTintList(null);
                viewHolder.chargeType.setBackgroundResource(R.drawable.top_charge_paid);
                viewHolder.chargeType.setTextColor(Color.parseColor("#000000"));
            }

            // While the talent is broadcasting the type label is tinted eb008c and the schedule
            // label is hidden; otherwise the schedule is shown, prefixed with "本日" and tinted dark
            // orange when it falls today, and tinted mv55c5b9 when it does not.
            if(talents.get(position).isFollowTalentIsOnGoing()){
                viewHolder.broadcastType.setBackgroundTintList(activity.getResources().getColorStateList(R.color.eb008c));
                viewHolder.today.setVisibility(View.GONE);
            }else{
                viewHolder.broadcastType.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv9aabaf));

                if (talents.get(position).isFollowTalentIsToday()) {
                    viewHolder.today.setText("本日" + talents.get(position).getFollowTalentSchedule());
                    viewHolder.today.setBackgroundTintList(activity.getResources().getColorStateList(R.color.dark_orange));
                } else {
                    viewHolder.today.setText(talents.get(position).getFollowTalentSchedule());
                    viewHolder.today.setBackgroundTintList(activity.getResources().getColorStateList(R.color.mv55c5b9));
                }

                viewHolder.today.setVisibility(View.VISIBLE);
            }

            // Non-official talents are labelled "フリー配信", official ones "公式配信".
            if (!talents.get(position).isFollowTalentIsOfficial()) {
                viewHolder.broadcastType.setText("フリー配信");
            } else {
                viewHolder.broadcastType.setText("公式配信");
            }

            viewHolder.hasSchedule.setVisibility(View.VISIBLE);
            viewHolder.last.setVisibility(View.GONE);
        } else {
            viewHolder.hasSchedule.setVisibility(View.GONE);
            viewHolder.last.setVisibility(View.VISIBLE);

            String last = talents.get(position).getFollowTalentLastBroadcast();
            // The literal string "null" is shown as nothing, so a last broadcast of "null" yields
            // just "前回配信：".
            viewHolder.last.setText("前回配信：" + (!last.equals("null") ? last : ""));
        }

        viewHolder.followButton.setTag(talents.get(position).getFollowTalentId());
        viewHolder.profileButton.setTag(talents.get(position).getFollowTalentId());

        // The order talent id, chat room id, broadcast id must match the indices read in onClick.
        String[] tag = {talents.get(position).getFollowTalentId(), talents.get(position).getFollowTalentChatRoomId(),talents.get(position).getFollowTalentBroadcastId() };
        viewHolder.toRoom.setTag(tag);
    }

    @Override
    public int getItemCount() {
        if (talents == null) return 0;

        return talents.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_follow_list, parent, false);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        View liveIndicator;
        TextView broadcastType, chargeType, talentName, today, memo;
        ImageButton followButton, profileButton;
        SimpleDraweeView talentImage;
        LinearLayout hasSchedule, toRoom;
        TextView last;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            liveIndicator = itemView.findViewById(R.id.live_indicator);
            profileButton = itemView.findViewById(R.id.profile_button);
            broadcastType = itemView.findViewById(R.id.broadcast_type);
            followButton = itemView.findViewById(R.id.follow_button);
            talentImage = itemView.findViewById(R.id.talent_image);
            hasSchedule = itemView.findViewById(R.id.has_schedule);
            talentName = itemView.findViewById(R.id.talent_name);
            chargeType = itemView.findViewById(R.id.charge_type);
            today = itemView.findViewById(R.id.today_indicator);
            last = itemView.findViewById(R.id.last_broadcast);
            toRoom = itemView.findViewById(R.id.to_room);
            memo = itemView.findViewById(R.id.memo);

            toRoom.setOnClickListener(this);
            followButton.setOnClickListener(this);
            profileButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.follow_button:
                    // Disabled until the request answers, so repeated taps cannot send overlapping
                    // requests; meanwhile the heart is greyed.
                    v.setEnabled(false);
                    ImageButton mFollowButton = (ImageButton) v;

                    mFollowButton.setImageResource(R.drawable.uf622_heart_b);
                    mFollowButton.setColorFilter(activity.getResources().getColor(R.color.mv9aabaf));

                    // The server's reply decides the look: is_followed true restores the plain
                    // heart, tells the callback true and sends a Repro tracking event; anything
                    // else, including a missing key, shows the black follow icon in grey and tells
                    // the callback false. An error only re-enables the button and leaves the grey
                    // look set before the request.
                    MainApplication.volleyRequestHelper.followUnfollowTalent(String.valueOf(mFollowButton.getTag()), new VolleyRequestHelper.VolleyRequestCallback() {
                        @Override
                        public void finish(JSONObject response) {
                            if (response.optBoolean("is_followed")) {
                                mFollowButton.setImageResource(R.drawable.uf622_heart_b);
                                mFollowButton.setColorFilter(null);
                                callback.notifyClick(true);
                                Repro.track("【タップ】フォロー");
                            } else {
                                mFollowButton.setImageResource(R.drawable.black_follow);
                                mFollowButton.setColorFilter(activity.getResources().getColor(R.color.mv9aabaf));
                                callback.notifyClick(false);
                            }
                            v.setEnabled(true);
                        }

                        @Override
                        public void error(String message, String error) {
                            v.setEnabled(true);
                        }
                    });

                    break;
                case R.id.profile_button:
                    // The profile button stays disabled for one second after the tap, re-enabled
                    // through a Handler on the calling thread's looper, so a quick second tap does
                    // not open the profile twice.
                    profileButton.setEnabled(false);
                    ((HomePage) activity).callTalentProfile((String) v.getTag());

                    new Handler().postDelayed(() -> profileButton.setEnabled(true), 1000);

                    break;
                case R.id.to_room:
                    // Nothing happens while HomePage's onClickTransition flag is set.
                    if (((HomePage) activity).onClickTransition) return;

                    if (v.getTag().toString().equals("")) return;

                    final String[] tag = (String[]) v.getTag();
                    String talentId = tag[0];
                    String chatId = tag[1];
                    String broadcastId = tag[2];

                    // The shared appData values are reset before the viewer starts, so it does not
                    // begin with values left from an earlier broadcast.
                    MainApplication.appData.setHasJoinedMinute(false);
                    MainApplication.appData.setBroadcastChats(null);
                    MainApplication.appData.setModel(null);

                    Intent intent = new Intent(activity, ViewerActivity2.class);
                    // REORDER_TO_FRONT brings an existing viewer activity to the front instead of
                    // stacking another; request code 102 lets the activity's result handling
                    // recognise this launch.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("talent_id", talentId);
                    intent.putExtra("chat_room_id", chatId);
                    intent.putExtra("broadcast_id", broadcastId);
                    activity.startActivityForResult(intent, 102);

                    // Logs a select_content analytics event with content type "event" and the
                    // talent id as item_id.
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "event");
                    bundle.putString("item_id", talentId);
                    Utility.sendEventLogs("select_content", bundle);
            }
        }
    }

    /**
     * Implemented by the list's owner to react to follow changes; isFollowing is the server's
     * is_followed value.
     */
    public interface FollowListCallback{
        void notifyClick(boolean isFollowing);
    }
}
