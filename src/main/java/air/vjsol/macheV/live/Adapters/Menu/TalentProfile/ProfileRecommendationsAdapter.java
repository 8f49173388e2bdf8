/*
 * Shows recommendation comments, each with the author's picture, nickname and text. The last row
 * also shows the total count. When setItems runs for a logged-in user, it finds the entry whose
 * recommendation id matches the member id in preferences. The comment and comment id of that entry
 * are stored so that the host can read them through getComment, getCommentId and hasComment.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile;

import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Menu.ProfileTalent.TalentRecomenndationsModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProfileRecommendationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private ArrayList<TalentRecomenndationsModel> list;
    private String ownComment, commentId;

    public ProfileRecommendationsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<TalentRecomenndationsModel> items) {
        // Cleared first so that an own comment from an earlier list does not carry over.
        ownComment = commentId = null;

        this.list = items;
        // A null list or a logged-out user leaves both fields null.
        if (items != null && MainApplication.preferencesManager.isUserLoggedIn()) {
            for (TalentRecomenndationsModel item : items) {
                // Every matching entry overwrites the fields, so with duplicate ids the last match
                // wins.
                if (item.getRecommendationId().equals(MainApplication.preferencesManager.getMaleMemberId())) {
                    ownComment = item.getRecommendationComment();
                    commentId = item.getRecommendationCommentId();
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public String getCommentId() {
        // Gives "" instead of null when no own comment was found.
        return commentId == null ? "" : commentId;
    }

    public String getComment() {
        // May be null when no own comment was found.
        return ownComment;
    }

    public boolean hasComment() {
        return ownComment != null && !ownComment.isEmpty();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_talent_profile_recommendations, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        // Only the last row shows the total. For example, with 3 items the row at position 2 shows
        // the count 3 between the fixed prefix and suffix, and the other rows hide the counter.
        if (position == getItemCount() - 1) {
            String count = "全" + String.valueOf(getItemCount() + "件");
            viewHolder.counter.setVisibility(View.VISIBLE);
            viewHolder.counter.setText(count);
        } else viewHolder.counter.setVisibility(View.GONE);

        // The default picture shows while loading and stays if loading fails.
        Picasso.get().load(list.get(position).getRecommendationUserImage())
                .fit().centerCrop()
                .placeholder(R.drawable.default_profile_picture)
                .error(R.drawable.default_profile_picture)
                .into(viewHolder.image);

        viewHolder.name.setText(list.get(position).getRecommendationNickName());
        viewHolder.comment.setText(list.get(position).getRecommendationComment());
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView counter, name, comment;
        CircleImageView image;

        public ViewHolder(View view) {
            super(view);

            counter = view.findViewById(R.id.recommendation_count);
            name = view.findViewById(R.id.name);
            comment = view.findViewById(R.id.recommendation);
            image = view.findViewById(R.id.civ_follower_image);
        }
    }
}
