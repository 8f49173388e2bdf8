/*
 * Shows one title row for each award in a list that is replaced as a whole through setItems.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile;

import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ProfileAwardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private ArrayList<ProfileFragmentModel.AwardsModel> awards;

    public ProfileAwardsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<ProfileFragmentModel.AwardsModel> awards) {
        // Keeps the caller's list by reference and redraws every row right away.
        this.awards = awards;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_talent_profile_award, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast is safe because onCreateViewHolder only ever builds ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.title.setText(awards.get(position).getAwardTitle());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so binding is never reached before setItems.
        return awards == null ? 0 : awards.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);
        }
    }
}
