/*
 * Drives the order history RecyclerView from a caller-owned list in which a null entry stands for
 * the loading row. getItemViewType picks the holder kind, onBindViewHolder fills an order row and
 * rebuilds its product sub-rows, and a row tap opens OrderDetails with the order's id. The scroll
 * listener registered in the constructor shares the loading flag with setLoaded, so the caller
 * must call setLoaded after its page arrives before another request can fire.
 */
package com.tallanor.starlink.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.OrderDetails;
import com.tallanor.starlink.R;
import com.tallanor.starlink.app.AppController;
import com.tallanor.starlink.models.OrderData;
import com.tallanor.starlink.models.ProductData;

import java.util.List;

/**
 * The order history: one row per order (number, date, status and its products); a null item is
 * the loading row shown while the next page is fetched. Scrolling to the last row asks the
 * OnLoadMoreListener for more, once, until setLoaded() is called.
 */
public class OrderViewDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A null list entry maps to VIEW_PROG and anything else to VIEW_ITEM.
     */
    private static final int VIEW_PROG = 0;
    private static final int VIEW_ITEM = 1;

    /**
     * This is the caller's list by reference; getItemCount, binding and the row click handler all
     * read it directly.
     */
    private List<OrderData> orderList;
    private Context context;
    private LayoutInflater inflater;

    /**
     * True from the moment more rows were asked for until setLoaded().
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;

    public OrderViewDataAdapter(List<OrderData> orders, Context context, RecyclerView recyclerView) {
        this.orderList = orders;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Registered once on the RecyclerView given here. It reads loading and onLoadMoreListener
        // on every scroll, so a listener set later still takes effect.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only this adapter's list is watched; a GridLayoutManager is a LinearLayoutManager.
                if (recyclerView.getAdapter() != OrderViewDataAdapter.this
                        || !(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                // Counts come from the layout manager, so a null loading row, when present, is
                // part of the total.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // With 20 rows the last is position 19, so showing it fires one request. An empty
                // list gives -1 as the last visible position, which would pass -1 >= -1, so
                // totalItemCount > 0 stops it. loading is set before calling out, so scroll events
                // during the load do nothing.
                if (!loading && onLoadMoreListener != null && totalItemCount > 0
                        && lastVisibleItem >= totalItemCount - 1) {
                    loading = true;
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return orderList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            // attachToRoot false: the RecyclerView attaches the row itself.
            return new OrderViewHolder(inflater.inflate(R.layout.order_list_row, parent, false));
        }
        return new ProgressViewHolder(inflater.inflate(R.layout.list_loading_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only two holder kinds are ever created, so anything that is not an OrderViewHolder is
        // the progress row.
        if (!(holder instanceof OrderViewHolder)) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }
        OrderViewHolder orderHolder = (OrderViewHolder) holder;
        OrderData order = orderList.get(position);

        // Each field goes through a format string resource, with the value as its argument.
        orderHolder.tvNumber.setText(context.getString(R.string.order_row_number, order.getName()));
        orderHolder.tvDate.setText(context.getString(R.string.order_row_date, order.getAddedDate()));
        orderHolder.tvStatus.setText(context.getString(R.string.order_row_status, order.getStatus()));

        // The product rows are rebuilt on every bind, since a recycled row may hold another order.
        orderHolder.llProducts.removeAllViews();
        List<ProductData> products = order.getProduct();
        if (products != null) {
            // The shared image loader is fetched once for all products of this order.
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            for (ProductData product : products) {
                // Inflated with llProducts as parent for its layout params, then added by hand
                // below.
                View productView = inflater.inflate(R.layout.order_list_product, orderHolder.llProducts, false);
                NetworkImageView image = (NetworkImageView) productView.findViewById(R.id.orderProductImage);
                TextView name = (TextView) productView.findViewById(R.id.orderProductName);
                TextView options = (TextView) productView.findViewById(R.id.orderProductOptions);

                image.setDefaultImageResId(R.drawable.image_loading_box);
                image.setErrorImageResId(R.drawable.image_loading_box);
                image.setImageUrl(product.getThumbnail(), imageLoader);
                name.setText(product.getName());
                // Options text ends with a newline ("Size : M\nColor : Red\n"); it is trimmed off.
                String opt = product.getOptions();
                if (opt != null && !opt.trim().isEmpty()) {
                    options.setText(opt.trim());
                    options.setVisibility(View.VISIBLE);
                } else {
                    options.setVisibility(View.GONE);
                }
                orderHolder.llProducts.addView(productView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    /**
     * Lets the next scroll to the end ask for more rows again.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Without a listener, the scroll check never fires a request.
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNumber;
        public TextView tvDate;
        public TextView tvStatus;
        public LinearLayout llProducts;

        public OrderViewHolder(View v) {
            super(v);
            tvNumber = (TextView) v.findViewById(R.id.orderRowNumber);
            tvDate = (TextView) v.findViewById(R.id.orderRowDate);
            tvStatus = (TextView) v.findViewById(R.id.orderRowStatus);
            llProducts = (LinearLayout) v.findViewById(R.id.orderRowProducts);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the row was removed or the data changed before layout; the
                    // null check ignores taps on the loading row.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || orderList.get(position) == null) {
                        return;
                    }
                    // OrderDetails reads the id with getString, so it goes as text.
                    Intent intent = new Intent(context, OrderDetails.class);
                    intent.putExtra("order_id", String.valueOf(orderList.get(position).getId()));
                    context.startActivity(intent);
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
