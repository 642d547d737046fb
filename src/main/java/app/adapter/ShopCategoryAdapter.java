/*
 * Shows shop categories in a RecyclerView and reports taps to a ShopCategoryListener. Each row has
 * a name, a product count, a thumbnail and a tinted arrow. setCategories replaces the list and
 * refreshes, and until it is called the list is empty. Each view holder reads the session token
 * and the stored muuid value once, when it is created, and appends both as query parameters to
 * every thumbnail URL it loads.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.R;
import com.synera.cards.client.models.ShopCategory;

import app.config.ApiConfig;
import app.util.CardApi;
import app.util.ImageLoader;

import java.util.List;

public final class ShopCategoryAdapter extends RecyclerView.Adapter {
    private List<ShopCategory> categories;
    private ShopCategoryListener listener;
    private LayoutInflater inflater;

    public ShopCategoryAdapter(Context context, ShopCategoryListener listener) {
        this.listener = listener;
        ImageLoader.getInstance(context);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept by reference, so changes the caller makes show only after another refresh.
     */
    public final void setCategories(List<ShopCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (this.categories == null) {
            return 0;
        }
        return this.categories.size();
    }

    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ShopCategoryViewHolder categoryHolder = (ShopCategoryViewHolder) holder;
        ShopCategory category = this.categories.get(position);
        categoryHolder.bind(category);
    }

    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShopCategoryViewHolder(inflater.inflate(R.layout.item_shop_category, parent, false), listener);
    }

    public interface ShopCategoryListener {
        void onCategoryClick(ShopCategory category);
    }

    final class ShopCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ShopCategoryListener listener;
        public ShopCategory category;
        public TextView titleView;
        public TextView summaryView;
        public ImageView imageView;
        public ImageView arrowView;
        private ImageLoader imageLoader;
        private String token;
        private String uuid;

        public ShopCategoryViewHolder(View view, ShopCategoryListener listener) {
            super(view);
            this.titleView = view.findViewById(androidx.media.R.id.title);
            this.summaryView = view.findViewById(R.id.summary);
            this.imageView = view.findViewById(R.id.image);
            this.arrowView = view.findViewById(androidx.media.R.id.right_icon);

            View parentView = view.findViewById(R.id.item_parent);
            // This inner view and the whole row both send clicks to onClick, so a tap on either
            // reports the bound category.
            parentView.setOnClickListener(this);

            this.listener = listener;
            Drawable placeholder;
            // Each holder gets its own loader instead of the shared instance.
            this.imageLoader = new ImageLoader(this.titleView.getContext());
            this.itemView.setOnClickListener(this);
            // Token and uuid are read once here, so a holder keeps the values it read even if they
            // change later.
            this.token = CardApi.findToken(this.titleView.getContext());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.titleView.getContext());
            this.uuid = prefs.getString("muuid", null);
            // Despite the variable name, this drawable becomes the arrow icon, tinted with the
            // accent color.
            placeholder = ResourcesCompat.getDrawable(this.imageView.getResources(), R.drawable.ic_right_arrow, null);

            DrawableCompat.setTint(placeholder, this.imageView.getResources().getColor(R.color.accent));
            DrawableCompat.setTint(placeholder, this.imageView.getResources().getColor(R.color.accent));
            this.arrowView.setImageDrawable(placeholder);
        }

        public final void bind(ShopCategory category) {
            this.category = category;
            this.titleView.setText(category.name);

            int productCount;
            try {
                // A missing or non-numeric count shows as 0 items; the count both selects the
                // plural form and fills its placeholder.
                productCount = Integer.valueOf(category.product_count);
            } catch (Exception e) {
                productCount = 0;
            }
            this.summaryView.setText(this.summaryView.getResources().getQuantityString(R.plurals.numberOfitems, productCount, productCount));

            this.imageLoader.loadImage(
                    ApiConfig.baseUrl + category.thumbnail + "?token=" + this.token + "&uuid=" + this.uuid,
                    this.imageView,
                    ResourcesCompat.getDrawable(this.summaryView.getResources(), R.drawable.card_thumbnail_loading, null),
                    0, 0, 0
            );
        }

        /**
         * Reports the category from the latest bind, so a recycled row reports what it shows.
         */
        public final void onClick(View view) {
            this.listener.onCategoryClick(this.category);
        }
    }
}
