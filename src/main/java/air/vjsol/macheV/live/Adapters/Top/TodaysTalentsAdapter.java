/*
 * Supplies the talent thumbnails shown in the grid inside each TodaysAdapter card. The outer
 * adapter creates one instance per card and hands it that event's talent list through setItems; no
 * notify call is made. Each bind loads a thumbnail through Fresco at roughly 150x150 and stores
 * the talent id on the image view as its tag.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Model.Top.TodayTalentModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import java.util.ArrayList;

public class TodaysTalentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Holds the talents of a single event, despite its name. It stays null until setItems runs,
     * and getItemCount then reports zero.
     */
    private ArrayList<TodayTalentModel> cards;

    public TodaysTalentsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list reference. The outer adapter calls this right after construction and
     * before attaching the adapter, so no notify is needed there.
     */
    public void setItems(ArrayList<TodayTalentModel> cards) {
        this.cards = cards;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof TodaysTalentsAdapter.ViewHolder)) {
            return;
        }
        TodaysTalentsAdapter.ViewHolder todaysTalentHolder = (ViewHolder) holder;

        // Decodes at roughly 150x150, smaller than the event image, since these are grid
        // thumbnails. A string that does not parse as a URI gives a null source.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(cards.get(position).getTalentImage()))
                .setResizeOptions(new ResizeOptions(150, 150))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();

        // Reusing the holder's old controller lets Fresco recycle it when the thumbnail view is
        // rebound.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(todaysTalentHolder.talentImage.getController())
                .setImageRequest(imageRequest);
        AbstractDraweeController controller = controllerBuilder.build();

        todaysTalentHolder.talentImage.setController(controller);
        // Rewritten on every bind, so a recycled thumbnail carries the id of the talent it
        // currently shows.
        todaysTalentHolder.talentImage.setTag(cards.get(position).getTalentId());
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
        // Every position uses the same talent thumbnail layout; viewType is not consulted.
        View agendaView = LayoutInflater.from(activity).inflate(R.layout.adapter_live_talent_today, parent, false);
        return new ViewHolder(agendaView);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView talentImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            talentImage = itemView.findViewById(R.id.talent_image);
            talentImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
