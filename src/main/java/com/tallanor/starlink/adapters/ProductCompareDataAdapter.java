/*
 * Drives a product list or grid from a caller-owned list in which null stands for the loading row,
 * with the same paging rule as the order list. A scroll listener added in the constructor calls
 * onLoadMore when the last position shows and sets loading until the caller calls setLoaded. A
 * cell tap resolves its position through getAdapterPosition and hands the product to
 * onProductClick, which chooses by whether the hosting Activity has a calling Activity.
 */
package com.tallanor.starlink.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.ProductDetaills;
import com.tallanor.starlink.R;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.models.ProductData;

import java.util.List;

/**
 * Product cells (image, name, price text); a null item is the loading row shown while the next
 * page is fetched (view type 0, data cells are view type 1). Scrolling to the last item asks the
 * OnLoadMoreListener for more, once, until setLoaded() is called.
 *
 * A tap on a cell, when the hosting Activity was started for a result (the Compare picker),
 * returns the product as "title", "id" and "img" with RESULT_OK and closes the Activity;
 * otherwise it opens the product.
 */
public class ProductCompareDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_PROG = 0;
    public static final int VIEW_ITEM = 1;

    /**
     * This is the caller's list by reference, read for counts, binding and taps; the caller
     * notifies the adapter after changing it.
     */
    private List<ProductData> productList;
    private Context context;
    private LayoutInflater inflater;

    /**
     * True from the moment more items were asked for until setLoaded().
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    public ProductCompareDataAdapter(List<ProductData> products, Context context, RecyclerView recyclerView) {
        this.productList = products;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only this adapter's list is watched; a GridLayoutManager is a LinearLayoutManager.
                if (recyclerView.getAdapter() != ProductCompareDataAdapter.this
                        || !(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // With 12 cells in a two-column grid the last position is 11; once it is visible,
                // 11 >= 11 and one request fires. An empty list reports -1 as the last visible
                // position and is stopped by totalItemCount > 0.
                if (!loading && onLoadMoreListener != null && totalItemCount > 0
                        && lastVisibleItem >= totalItemCount - 1) {
                    loading = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * @return 0 for the loading row (a null item), 1 for a product cell
     */
    @Override
    public int getItemViewType(int position) {
        return productList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            return new ProductViewHolder(inflater.inflate(R.layout.product_grid_cell, parent, false));
        }
        return new ProgressViewHolder(inflater.inflate(R.layout.list_loading_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Anything that is not a ProductViewHolder is the progress row, the only other kind
        // created.
        if (!(holder instanceof ProductViewHolder)) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }
        ProductViewHolder productHolder = (ProductViewHolder) holder;
        ProductData product = productList.get(position);

        productHolder.tvName.setText(product.getName());
        // The price text is shown exactly as the product supplies it; no formatting happens here.
        productHolder.tvPrice.setText(product.getPrice_display());
        // Placeholder and error images are set on every bind, before the URL, so a recycled cell
        // shows the placeholder while its image loads.
        productHolder.image.setDefaultImageResId(R.drawable.image_loading_box);
        productHolder.image.setErrorImageResId(R.drawable.image_loading_box);
        productHolder.image.setImageUrl(product.getThumbnail(), AppController.getInstance().getImageLoader());
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Lets the next scroll to the end ask for more items again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private void onProductClick(ProductData product) {
        // getCallingActivity is non-null only when the Activity was started for a result, which
        // tells the picker apart from plain browsing.
        if (context instanceof Activity && ((Activity) context).getCallingActivity() != null) {
            Activity activity = (Activity) context;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("title", product.getName());
            // The id goes back as text, alongside the name and the thumbnail URL.
            returnIntent.putExtra("id", String.valueOf(product.getId()));
            returnIntent.putExtra("img", product.getThumbnail());
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        } else {
            Intent intent = new Intent(context, ProductDetaills.class);
            // The product id travels as text under the "slug" key, with the name as "title".
            intent.putExtra("slug", String.valueOf(product.getId()));
            intent.putExtra("title", product.getName());
            context.startActivity(intent);
        }
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView tvName;
        public TextView tvPrice;

        public ProductViewHolder(View v) {
            super(v);
            image = (NetworkImageView) v.findViewById(R.id.productCellImage);
            tvName = (TextView) v.findViewById(R.id.productCellName);
            tvPrice = (TextView) v.findViewById(R.id.productCellPrice);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the cell is being removed or laid out again; a null entry
                    // is the loading row and is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || productList.get(position) == null) {
                        return;
                    }
                    onProductClick(productList.get(position));
                }
            });
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.loadingRowProgress);
        }
    }

}
