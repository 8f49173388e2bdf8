/*
 * Binds each carousel event to a row with a Fresco-loaded image, an optional live indicator and an
 * optional description, and opens the event's detail web page when the image is tapped.
 * setCarousel only stores the list and does not notify the adapter, so the caller must refresh it
 * afterwards; until a list is set the count is zero. Each bind stores the event's code as the
 * image's tag, and the click handler reads it back to build the web view parameters, which
 * requires the hosting activity to be a HomePage.
 */
package air.vjsol.macheV.live.Adapters.Top;

import air.vjsol.macheV.live.Constants;
import air.vjsol.macheV.live.HomePage;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.Model.Top.CarouselModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class CarouselImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private ArrayList<CarouselModel> events;

    public CarouselImageAdapter(Activity activity){
        this.activity = activity;
    }

    public void setCarousel(ArrayList<CarouselModel> events) {
        this.events = events;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) {return;}

        ViewHolder viewHolder = (ViewHolder) holder;


        // Asks the pipeline to resize the decoded image to about 300 by 300 pixels and to use the
        // default disk cache.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(UriUtil.parseUriOrNull(events.get(position).getCarouselImage()))
                .setResizeOptions(new ResizeOptions(300, 300))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();

        // Passing the recycled view's old controller lets Fresco reuse it instead of starting from
        // scratch; animated images are not played automatically.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.carouselImage.getController())
                .setAutoPlayAnimations(false)
                .setImageRequest(imageRequest)
                .build();

        // A non-empty image string gets a white background tint and an empty one clears it; both
        // branches set the tint so a recycled holder never keeps the previous event's value.
        // getCarouselImage and getCarouselDesc must be non-null, since equals is called on them.
        if (!events.get(position).getCarouselImage().equals("")) {
            viewHolder.carouselImage.setBackgroundTintList(activity.getResources().getColorStateList(R.color.white));
        }else{
            viewHolder.carouselImage.setBackgroundTintList(null);
        }

        viewHolder.carouselImage.setController(controller);
        // The tag carries the event code that onClick reads back.
        viewHolder.carouselImage.setTag(events.get(position).getCarouselCode());

        // GONE rather than INVISIBLE, so a row that is not live, or has no description, gives up
        // that space.
        viewHolder.liveIndicator.setVisibility(events.get(position).isCarouselLive()? View.VISIBLE : View.GONE);
        viewHolder.txtDesc.setText(events.get(position).getCarouselDesc());
        viewHolder.txtDesc.setVisibility(events.get(position).getCarouselDesc().equals("") ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        if (events == null) return 0;

        return events.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.adapter_carousel, parent, false);
        return new ViewHolder(view);
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        SimpleDraweeView carouselImage;
        TextView txtDesc, liveIndicator;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            carouselImage = itemView.findViewById(R.id.carousel_image);
            txtDesc = itemView.findViewById(R.id.text_desc);
            liveIndicator = itemView.findViewById(R.id.live_indicator);

            carouselImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String params;
                // A code of "default_event_image" opens nothing; any other code is joined with the
                // base URL and the stored login token into a string starting with a comma, e.g.
                // code 12 gives ", event_id : '12', baseUrl: '...', login_token:'...'", which goes
                // to HomePage.callWebView with the event detail page.
                if (v.getTag().toString().equals("default_event_image"))
                    return;
                else {
                    params = ", event_id : '" + v.getTag().toString() +
                            "', baseUrl: '" + Constants.BASE_URL +
                            "', login_token:'" + MainApplication.preferencesManager.getLoginToken() + "'";
                    ((HomePage)activity).callWebView("05-event-detail.html", params, "");
                }

        }
    }
}
