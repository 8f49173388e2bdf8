/*
 * Lists the events a talent takes part in. Each row shows an image loaded through Fresco and the
 * event name. Each row's container carries its event code as a tag, and a tap passes that code to
 * ProfileEventCallback with openDetail set to false. setItems replaces the list and redraws every
 * row.
 */
package air.vjsol.macheV.live.Adapters.Menu.TalentProfile;

import air.vjsol.macheV.live.Model.Menu.ProfileTalent.ProfileFragmentModel;
import air.vjsol.macheV.live.R;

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

import java.util.ArrayList;

public class ProfileEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ProfileFragmentModel.EventsModel> events;
    private final ProfileEventCallback listener;

    public ProfileEventsAdapter(ProfileEventCallback listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<ProfileFragmentModel.EventsModel> events) {
        this.events = events;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_talent_profile_participating_event, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The click handler reads this tag, and a null code arrives there as the string "null".
        viewHolder.container.setTag(events.get(position).geteventCode());

        // The image is decoded down to about 200x200 and rendered progressively. A URL that cannot
        // be parsed gives a null source.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(events.get(position).getEventImageUrl()))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();
        // Reusing the holder's previous controller lets Fresco swap the request when the row is
        // recycled.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.image.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false);

        AbstractDraweeController animatedController = controllerBuilder.build();
        viewHolder.image.setController(animatedController);

        viewHolder.eventName.setText(events.get(position).getEventName());
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows, so the events list is never read before setItems.
        return events == null ? 0 : events.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View line;
        SimpleDraweeView image;
        LinearLayout container;
        TextView eventName;

        ViewHolder(View view) {
            super(view);

            line = view.findViewById(R.id.line);
            image = view.findViewById(R.id.event_image);
            container = view.findViewById(R.id.container);
            eventName = view.findViewById(R.id.event_name);
            // Only the container listens for taps, so the tag set on it in onBindViewHolder is the
            // one read.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // This adapter always passes openDetail as false.
            listener.itemClicked(String.valueOf(view.getTag()), false);
        }
    }

    public interface ProfileEventCallback {
        void itemClicked(String eventCode, Boolean openDetail);
    }
}
