/*
 * Shows order images in a RecyclerView with one item marked selected at a time. The selected
 * position starts from the constructor argument. Binding marks the matching row selected and
 * remembers its view in selectedView. A tap moves the selection to the tapped row, clears the
 * previous view and reports the Order to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiConfig;
import app.util.GlideHelper;

import com.synera.cards.client.LongTryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Order;

import java.util.ArrayList;
import java.util.List;

public final class OrderAdapter2 extends RecyclerView.Adapter{

    private int selectedPosition=0;
    List<Order> orders;
    private LayoutInflater inflater;
    private Context context;
    private OnOrderSelectListener listener;

    public interface OnOrderSelectListener {
        void onProductSelected(Order product);
    }

    public OrderAdapter2(Context ctx, ArrayList<Order> orders, int pos, OnOrderSelectListener listener){
        this.orders = orders;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context=ctx;
        this.selectedPosition=pos;
        this.listener=listener;
    }

    @Override
    public int getItemCount(){
        return orders.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type){
        View view=inflater.inflate(R.layout.item_longtong, parent, false);
        return new OrderAdapter2.OrderViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, int position){
        OrderViewHolder viewHolder=(OrderViewHolder) holder;
        Order child=orders.get(position);
        // image URL with the last path segment replaced by the density scale
        String imageUrl = ApiConfig.baseUrl + child.image;
        // Replaces everything after the last '/' with spanCount, so an image path ending in "/1"
        // loads as ending in "/3" when spanCount is 3.
        String scaledUrl = imageUrl.substring(0, imageUrl.lastIndexOf('/')) + "/" + viewHolder.spanCount;
        GlideHelper.with(viewHolder.context).load(scaledUrl).centerCrop().into(viewHolder.imageView);
        // Stores the position on the view so the click handler can find the Order.
        viewHolder.itemView.setTag(position);

        if (position==selectedPosition){
            viewHolder.itemView.setSelected(true);
            selectedView=viewHolder.itemView;
        }else {
            // When a recycled view that held the selection is bound to another position, the
            // reference is dropped. A later tap then does not deselect an unrelated row.
            if(viewHolder.itemView==selectedView){selectedView=null;}
            viewHolder.itemView.setSelected(false);
        }

    }

    View selectedView=null;
    final class OrderViewHolder extends RecyclerView.ViewHolder{//a ViewCaching, uses findViewbyId,which is expensive
        Context context;
        /**
         * Stays 2 unless density is above 2, where it becomes the density rounded up: 2.625 gives
         * 3.
         */
        int spanCount=2;
        ImageView imageView;
        View itemView;

        public OrderViewHolder(Context ctx, View parentView) {
            super(parentView);
            itemView=parentView;// = super with local var
            imageView=(ImageView) itemView.findViewById(R.id.image_product);

            float density=ctx.getResources().getDisplayMetrics().density;
            if (density>2){spanCount=(int)Math.ceil(density);}
            context=ctx;

            itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // The tag set in onBindViewHolder gives the position. The old view is
                    // deselected before the tapped one is marked, so only one shows as selected.
                    selectedPosition=(int)view.getTag();
                    if (null != selectedView){
                        selectedView.setSelected(false);
                    }
                    selectedView=view;
                    selectedView.setSelected(true);                                                         //selectedView mem for disselect
                    if (listener != null) {
                        listener.onProductSelected(orders.get(selectedPosition));
                    }
                }
            });

        }
    }
}
