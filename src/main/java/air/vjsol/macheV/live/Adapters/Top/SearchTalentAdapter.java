/*
 * Lists talents found by search, each with a ringed profile image, event name, live marker and
 * three tap targets. Binding stores the talent id on the follow button, and one array of talent,
 * chat room and broadcast ids on both the profile button and the room link. ViewHolder.onClick
 * reads these tags to follow or unfollow through the shared Volley helper, open the profile
 * through SearchActivity, or start ViewerActivity2. A follow tap from a logged-out user shows a
 * confirmation dialog leading to LoginActivity instead. Each follow state returned by the server
 * is passed to SearchListCallback.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Activity.Top.LoginActivity;
import air.vjsol.macheV.live.Activity.Top.SearchActivity;
import air.vjsol.macheV.live.Activity.Viewer.ViewerActivity2;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.NetworkHelper.VolleyRequestHelper;
import air.vjsol.macheV.live.R;
import air.vjsol.macheV.live.Utility.DialogUtils;
import air.vjsol.macheV.live.Utility.Utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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

public class SearchTalentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DialogUtils dialogUtils = new DialogUtils();
    /**
     * Last login dialog shown; the confirm listener dismisses it through this field before opening
     * the login screen.
     */
    private Dialog requireLogin;

    private final Activity activity;
    private SearchListCallback callback;

    private ArrayList<FollowListModel> talents;

    public SearchTalentAdapter(Activity activity, SearchListCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Replaces the held list and redraws all rows; addFollowListTalents later appends to the list
     * passed here.
     */
    public void setFollowListTalents(ArrayList<FollowListModel> talents) {
        this.talents = talents;
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless both lists exist. New talents are appended to the held list. With 10
     * existing rows and 5 new ones, rows 10 to 14 are reported inserted.
     */
    public void addFollowListTalents(ArrayList<FollowListModel> talents) {
        if (talents != null && this.talents != null) {
            int startIndex = this.talents.size();
            this.talents.addAll(talents);
            notifyItemRangeInserted(startIndex, talents.size());
        }
    }

    /**
     * Requires a logged-in user, and otherwise only shows the login dialog. While the request
     * runs, the tapped view is disabled and its icon shows a grey heart, so repeated taps cannot
     * send overlapping requests.
     */
    private void followUnfollowTalent(View view, ImageButton imageButton) {

        if (!MainApplication.preferencesManager.isUserLoggedIn()) {
            showLoginDialog();
            return;
        }

        view.setEnabled(false);

        imageButton.setImageResource(R.drawable.uf622_heart_b);
        imageButton.setColorFilter(activity.getResources().getColor(R.color.mv9aabaf));

        // The talent id comes from the follow button's tag, set in onBindViewHolder.
        MainApplication.volleyRequestHelper.followUnfollowTalent(String.valueOf(view.getTag()), new VolleyRequestHelper.VolleyRequestCallback() {
            @Override
            public void finish(JSONObject result) {
                // A missing is_followed key reads as false, which shows the unfollowed icon and
                // reports false to the callback.
                boolean isFollowed = result.optBoolean("is_followed");

                if (isFollowed) {
                    imageButton.setImageResource(R.drawable.uf622_heart_b);
                    imageButton.setColorFilter(null);
                    callback.notifyClick(true);
                    Repro.track("【タップ】フォロー");
                }else {
                    imageButton.setImageResource(R.drawable.black_follow);
                    imageButton.setColorFilter(activity.getResources().getColor(R.color.mv9aabaf));
                    callback.notifyClick(false);
                }

                view.setEnabled(true);
            }

            @Override
            public void error(String errMsgPlsc, String errMsgRspn) {
                // On error only the button is re-enabled; the grey pending icon stays until the
                // row is bound again.
                view.setEnabled(true);
            }
        });
    }

    private void showLoginDialog(){
        Dialog dialog = dialogUtils.showDialogConfirmationForTop(activity, activity.getString(R.string.txt_follow_talent));

        TextView cancel = dialog.findViewById(R.id.cancel);
        TextView confirm = dialog.findViewById(R.id.confirm);

        // Stored so that the confirm listener below can dismiss this dialog before starting
        // LoginActivity with tab extra 1.
        this.requireLogin = dialog;

        cancel.setTextColor(ContextCompat.getColor(activity, R.color.red));
        confirm.setTextColor(ContextCompat.getColor(activity, R.color.mv55c5b9));

        confirm.setOnClickListener(v -> {
            if (requireLogin != null) requireLogin.dismiss();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("tab", 1);
            activity.startActivity(intent);
        });

        dialog.show();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) return;

        ViewHolder viewHolder = (ViewHolder) holder;

        final FollowListModel talent = talents.get(position);

        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(talent.getFollowTalentImage()))
                        .setResizeOptions(new ResizeOptions(200, 200))
                        .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                        .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.talentImage.getController())
                .setImageRequest(imageRequest)
                .build();

        viewHolder.talentImage.setController(controller);

        // The ring shows live state: ongoing radio talents get the mv55c5b9 color, other ongoing
        // talents #EC008C, and idle talents d5dadb. Ongoing rings are 6 wide and idle ones 4.
        // Rounding as a circle with a white overlay color paints the area outside the circle
        // white.
        RoundingParams roundingParams = RoundingParams.fromCornersRadius(1.0f);
        roundingParams.setBorder(
                talent.isFollowTalentIsOnGoing() ? (
                        talent.isFollowTalentIsRadio() ? activity.getResources().getColor(R.color.mv55c5b9) : Color.parseColor("#EC008C")
                ) : activity.getResources().getColor(R.color.d5dadb),
                talent.isFollowTalentIsOnGoing() ? 6 : 4);
        roundingParams.setRoundAsCircle(true);
        roundingParams.setOverlayColor(activity.getResources().getColor(R.color.white));

        // A new hierarchy is built on every bind, replacing the rounding, failure and placeholder
        // images left on a recycled row.
        GenericDraweeHierarchy hierarchyBuilder =
        new GenericDraweeHierarchyBuilder(activity.getResources())
                .setRoundingParams(roundingParams)
                .setFailureImage(activity.getResources().getDrawable(R.drawable.default_profile_picture))
                .setProgressBarImage(activity.getResources().getDrawable(R.drawable.placeholder))
                .build();

        viewHolder.talentImage.setHierarchy(hierarchyBuilder);

        viewHolder.talentName.setText(talent.getFollowTalentName());
        // Treats the literal text "null" the same as an empty event name, showing the grey
        // unregistered label and hiding the flag.
        if (!talent.getFollowTalentEventName().equals("null") && !talent.getFollowTalentEventName().equals("")) {
            viewHolder.eventName.setTextColor(activity.getResources().getColor(R.color.black));
            viewHolder.eventName.setText(talent.getFollowTalentEventName());
            viewHolder.flag.setVisibility(View.VISIBLE);
        }else {
            viewHolder.eventName.setTextColor(activity.getResources().getColor(R.color.mv9aabaf));
            viewHolder.eventName.setText("参加イベント:未登録");
            viewHolder.flag.setVisibility(View.GONE);
        }


        if (talent.isFollowTalentIsOnGoing()) {
            viewHolder.liveIndicator.setVisibility(View.VISIBLE);
            viewHolder.liveIndicator.setBackground(activity.getResources().getDrawable(talent.isFollowTalentIsRadio() ? R.drawable.ic_radio : R.drawable.rounded_corner_pink));
        }else {
            // INVISIBLE rather than GONE keeps the indicator's space, so the row layout stays the
            // same for live and idle talents.
            viewHolder.liveIndicator.setVisibility(View.INVISIBLE);
        }

        if (talent.isFollowTalentIsFollowed()) {
            viewHolder.followButton.setImageResource(R.drawable.uf622_heart_b);
            viewHolder.followButton.setColorFilter(null);
        }else {
            viewHolder.followButton.setImageResource(R.drawable.black_follow);
            viewHolder.followButton.setColorFilter(activity.getResources().getColor(R.color.mv9aabaf));
        }

        // These tags carry the ids that onClick needs; the profile button and room link share one
        // array object.
        viewHolder.followButton.setTag(talent.getFollowTalentId());
        String[] roomTag = new String[] {talent.getFollowTalentId(), talent.getFollowTalentChatRoomId(), talent.getFollowTalentBroadcastId()};
        viewHolder.toRoom.setTag(roomTag);
        viewHolder.profileButton.setTag(roomTag);
    }

    @Override
    public int getItemCount() {
        return talents == null ? 0 : talents.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_search_list, parent, false);
        return new ViewHolder(view);
    }

    /**
     * One listener serves all three tap targets and switches on the tapped view's id.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View liveIndicator;
        ImageButton profileButton;
        ImageButton followButton;
        SimpleDraweeView talentImage;
        TextView talentName;
        TextView eventName;
        RelativeLayout container;
        View flag;
        LinearLayout toRoom;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            liveIndicator = itemView.findViewById(R.id.live_indicator);
            profileButton = itemView.findViewById(R.id.profile_button);
            followButton = itemView.findViewById(R.id.follow_button);
            talentImage = itemView.findViewById(R.id.talent_image);
            talentName = itemView.findViewById(R.id.talent_name);
            eventName = itemView.findViewById(R.id.event_name);
            container = itemView.findViewById(R.id.container);
            flag = itemView.findViewById(R.id.flag_image);
            toRoom = itemView.findViewById(R.id.to_room);

            profileButton.setOnClickListener(this);
            followButton.setOnClickListener(this);
            toRoom.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            container.requestFocus();

            switch (view.getId()) {
                case R.id.follow_button:
                    followUnfollowTalent(view, followButton);
                    break;
                case R.id.profile_button:
                    // Disabled for 1000 ms so a quick second tap cannot open the profile twice;
                    // the Handler posts back to the thread that created it.
                    profileButton.setEnabled(false);
                    String[] talentProfile = (String[]) view.getTag();
                    ((SearchActivity)activity).callTalentProfile(talentProfile);

                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        profileButton.setEnabled(true);
                    }, 1000);

                    break;
                case R.id.to_room:
                    if(view.getTag().toString().equals(""))return;

                    String[] tag = (String[]) view.getTag();
                    String talentId = tag[0];
                    String chatRoomId = tag[1];
                    String broadcastId = tag[2];
                    // Resets these shared fields before each launch, clearing whatever they held
                    // from a previous room.
                    MainApplication.appData.setHasJoinedMinute(false);
                    MainApplication.appData.setBroadcastChats(null);
                    MainApplication.appData.setModel(null);

                    Intent intent = new Intent(activity, ViewerActivity2.class);
                    // REORDER_TO_FRONT brings an existing ViewerActivity2 instance forward instead
                    // of stacking a new one; its result returns to the host activity with request
                    // code 102.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("talent_id", talentId);
                    intent.putExtra("chat_room_id", chatRoomId);
                    intent.putExtra("broadcast_id", broadcastId);

                    activity.startActivityForResult(intent, 102);

                    // Logs a select_content analytics event with content type event and the talent
                    // id as item_id.
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type","event");
                    bundle.putString("item_id",talentId);
                    Utility.sendEventLogs("select_content", bundle);
                    break;
            }

        }
    }

    /**
     * Receives the follow state the server returned after each successful follow or unfollow
     * request.
     */
    public interface SearchListCallback {
        void notifyClick(boolean isFollow);
    }
}
