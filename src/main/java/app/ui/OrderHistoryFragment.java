/*
 * Shows the user's order history from the shared OrderHistoryViewmodel, switching between a
 * loading state, an empty state and a RecyclerView list as the view model's LiveData changes.
 * Errors appear in the empty text and in a retry snackbar, after which resetError is called on the
 * view model. While the fragment is resumed, a broadcast receiver for the "updateorderstatus"
 * action asks the view model to reload, and onDetach unregisters it. The adapter is built once per
 * view, on the first non-empty list.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.ResultResponse;

import java.util.List;

import app.adapter.OrderHistoryAdapter;
import app.util.ContextUtils;

public class OrderHistoryFragment extends AnalyticsFragment {

    RecyclerView list;
    TextView emptyText;
    ImageView emptyImage;
    OrderHistoryViewmodel viewModel;
    OrderHistoryAdapter adapter;
    View rootView;
    BroadcastReceiver receiver;
    Context context;
    OrderHistoryAdapter.OrderListener adapterListener;
    View progressView;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host may not implement OrderListener; the exception is then ignored and the adapter
        // later receives a null listener.
        try {
            adapterListener = (OrderHistoryAdapter.OrderListener) context;
        } catch (ClassCastException exp) {
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        rootView = view;

        emptyText = (TextView) view.findViewById(R.id.nocontent_text);
        progressView = view.findViewById(R.id.progress);
        emptyImage  = (ImageView) view.findViewById(R.id.nocontent_image);

        if(getContext() instanceof OrderHistoryActivity){
            ((OrderHistoryActivity) getContext()).setTitle("My Orders");
        }

        // Reset so that a recreated view builds a fresh adapter for its new RecyclerView.
        adapter = null;
        list = (RecyclerView) view.findViewById(R.id.order_list);

        viewModel = OrderHistoryViewmodel.getInstance();

        // Observing with the view lifecycle owner stops delivery when this view is destroyed.
        viewModel.getError().observe(getViewLifecycleOwner(), new Observer<ResultResponse>() {
            @Override
            public void onChanged(@Nullable ResultResponse resultResponse) {
                // Null errors and code -2 are ignored; any other error fills the empty state and
                // offers a retry snackbar before resetError is called.
                if(resultResponse != null && resultResponse.code != -2){
                    emptyText.setVisibility(View.VISIBLE);
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyText.setText(resultResponse.msg);
                    ContextUtils.showRetrySnackbar(rootView,resultResponse.msg,new OrderHistoryReloadListener(OrderHistoryFragment.this));
                    viewModel.resetError();
                }
            }
        });

        viewModel.getOrderHistory().observe(getViewLifecycleOwner(), new Observer<List>() {
            @Override
            public void onChanged(@Nullable List orders) {

                // The first non-empty list creates the adapter and the layout manager; until then
                // only the loading or empty state is shown.
                if(adapter == null){ // not init

                    if(orders == null){ // not load yet
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    }else if(orders.isEmpty()){ // load and no content
                        progressView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_orders);
                    }else if(!orders.isEmpty()) { // load and content
                        progressView.setVisibility(View.GONE);
                        adapter = new OrderHistoryAdapter(getContext(),orders,adapterListener);
                        list.setLayoutManager(new LinearLayoutManager(getContext()));
                        list.setAdapter(adapter);
                        emptyText.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                    }

                }else{

                    // Once the adapter exists, null and empty lists still switch to the loading or
                    // empty state, but the adapter keeps its previous items.
                    if(orders == null){ // not load yet
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    }else if(orders.isEmpty()){ // load and no content
                        progressView.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_orders);
                    }else{ // load and content
                        adapter.setItems(orders);
                    }

                }

            }
        });

        return view;
    }

   @Override
   public final void onDetach(){


       // Unregisters on the context saved in onAttach, which is the one onResume registered with,
       // and drops the reference so the receiver is not unregistered twice.
       if(receiver!=null){
           if(context!=null){
               context.unregisterReceiver(receiver);
           }
           receiver = null;
       }

        super.onDetach();
    }

    @Override
    public final void onResume(){
        if(context != null){
            // Matches the "updateorderstatus" action together with the category taken from the
            // account_authority string.
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("updateorderstatus");
            mFilter.addCategory(getString(R.string.account_authority));

            // A receiver left from an earlier resume is unregistered first, so only one is
            // registered at a time.
            if(receiver != null){
                context.unregisterReceiver(receiver);
            }
            receiver =  new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().contentEquals("updateorderstatus")){
                        if(viewModel != null)viewModel.reloadOrderHistory(context);
                    }
                }
            };
            // From API 33 the export flag must be given, and RECEIVER_EXPORTED lets broadcasts
            // from outside the app reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, mFilter,Context.RECEIVER_EXPORTED);
            }else{
                context.registerReceiver(receiver, mFilter);
            }
        }
        super.onResume();
    }


}
