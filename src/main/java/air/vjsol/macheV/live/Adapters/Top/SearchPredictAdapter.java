/*
 * Shows up to 30 talent names as search suggestions and reports a tapped name to the owning screen
 * through SearchPredictCallback. The caller hands over the list with setPredictiveTexts. Each
 * bound row stores its name as the tag of its container, and the click handler reads that tag back
 * and passes it to the callback.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Model.Top.FollowListModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchPredictAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private final SearchPredictCallback callback;

    private ArrayList<FollowListModel> talents;

    public SearchPredictAdapter(Activity activity, SearchPredictCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Only swaps the list reference and sends no adapter notification, so the caller must trigger
     * the refresh.
     */
    public void setPredictiveTexts(ArrayList<FollowListModel> talents) {
        this.talents = talents;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) return;

        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.predictText.setText(talents.get(position).getFollowTalentName());
        viewHolder.layoutContainer.setTag(talents.get(position).getFollowTalentName());
    }

    @Override
    public int getItemCount() {
        if (talents == null) return 0;

        // Caps the row count at 30: 45 talents show 30 rows, while 12 show all 12.
        return talents.size() > 30 ? 30 : talents.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_search_predict, parent, false);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView predictText;
        LinearLayout layoutContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            predictText = itemView.findViewById(R.id.predict_text);
            layoutContainer = itemView.findViewById(R.id.layout_container);

            layoutContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            callback.notifyClick(view.getTag().toString());
        }
    }

    /**
     * Receives the talent name taken from the tapped row's tag.
     */
    public interface SearchPredictCallback {
        void notifyClick(String predictText);
    }
}
