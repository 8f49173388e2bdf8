/*
 * Builds a product list with a header row: position 0 is always a header with a back button, and
 * every other row shows one product's image and points. Both kinds of click go to the
 * ProductCallback passed in. The back button calls backClicked, and a product row calls
 * showDetailPage with the product id that was stored as the row's tag at bind time. Images load
 * through the Fresco pipeline.
 */
package air.vjsol.macheV.live.Adapters.Menu;

import air.vjsol.macheV.live.Model.Menu.ProductModel;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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

public class TalentProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<ProductModel> products;
    private ProductCallback callback;

    public TalentProductsAdapter(Activity activity, ProductCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Does not notify the RecyclerView, so the caller must trigger a refresh after setting items.
     */
    public void setItems(ArrayList<ProductModel> items) {
        this.products = items;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A header holder has nothing to bind.
        if (!(holder instanceof ViewHolder)) return;

        ViewHolder viewHolder = (ViewHolder) holder;
        ProductModel model = products.get(position);

        // The click handler reads this tag, and String.valueOf turns a null id into "null".
        viewHolder.product.setTag(model.getProductId());

        // Decodes down to about 200x200 with progressive rendering. parseUriOrNull gives a null
        // source for an unparsable URL.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtil.parseUriOrNull(model.getProductImageUrl()))
                .setProgressiveRenderingEnabled(true)
                .setResizeOptions(new ResizeOptions(200, 200))
                .setCacheChoice(ImageRequest.CacheChoice.DEFAULT)
                .build();
        // Passing the old controller lets Fresco reuse it when the holder is recycled.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(viewHolder.productImage.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(false);

        AbstractDraweeController animatedController = controllerBuilder.build();
        viewHolder.productImage.setController(animatedController);

        viewHolder.productPrice.setText(model.getProductPoints());
    }

    @Override
    public int getItemCount() {
        // With no list set, the count is 1, so the header still shows. An empty list gives 0, so
        // even the header disappears.
        return products == null ? 1 : products.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 1 (the header). Other positions keep the default type from the
        // superclass.
        if (position == 0) return 1;
        else return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the header layout with ViewHolder1. Any other type gets a product row.
        if (viewType != 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_talent_purchase_product, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_talent_purchase_header, parent, false);
            return new ViewHolder1(view);
        }
    }

    private class ViewHolder1 extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageButton back;

        public ViewHolder1(View view) {
            super(view);

            back = view.findViewById(R.id.back);
            back.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            callback.backClicked();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout product;
        SimpleDraweeView productImage;
        TextView productPrice;

        ViewHolder(View view) {
            super(view);

            product = view.findViewById(R.id.product);
            productImage = view.findViewById(R.id.product_image);
            productPrice = view.findViewById(R.id.product_price);

            product.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            callback.showDetailPage(String.valueOf(view.getTag()));
        }
    }

    /**
     * Implemented by the host to react to product taps and the header's back button.
     */
    public interface ProductCallback {
        void showDetailPage(String productId);

        void backClicked();
    }
}
