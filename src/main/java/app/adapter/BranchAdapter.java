/*
 * Shows a paged list of branches for one card in a RecyclerView, either the root list or the
 * children of one selected parent. Rows come from rootBranches or from the per-parent lists in
 * branchesByParent, chosen by selectedParent, which getItemCount, getItem and onBindViewHolder all
 * consult. Binding the last row of the shown list asks the listener, cast to BranchListFragment,
 * to load the next page unless markExhausted has flagged that list. The fragment hands pages back
 * through addBranches, and selectParent switches lists and requests the first page of a parent not
 * seen before.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.R;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;

import app.config.ApiConfig;
import app.ui.BranchListFragment;
import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public final class BranchAdapter extends RecyclerView.Adapter implements MyRecyclerView.ClickAdapter {
    BranchListener listener;
    /**
     * Held by reference, so addBranches appends to the very list the caller passed to the
     * constructor.
     */
    ArrayList<Branch> rootBranches;
    /**
     * Child pages keyed by parent id; the first page for a parent is stored as given, and later
     * pages are appended to it.
     */
    private HashMap<String, ArrayList<Branch>> branchesByParent = new HashMap<>();
    private LayoutInflater inflater;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean rootExhausted = false;
    /**
     * Per-parent end-of-data flags: selectParent sets false when a parent is first requested, and
     * markExhausted sets true.
     */
    private HashMap<String, Boolean> exhaustedByParent = new HashMap<>();
    /**
     * Null means the root list is shown; otherwise this is the id of the parent whose children are
     * shown.
     */
    private String selectedParent = null;
    public Context context;
    private String cardId;
    private ImageLoader imageLoader;

    @Override
    public final void setClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public interface BranchListener {

    }

    public final class BranchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AdapterView.OnItemClickListener clickListener;
        /**
         * Adapter position from the latest bind, passed as both position and id to the click
         * listener.
         */
        int position;
        public ImageView iconView;
        public TextView nameView;
        public TextView addressView;
        public TextView telView;

        @Override
        public final void onClick(View view) {
            if (this.clickListener != null) {
                // The AdapterView argument is null because the row lives in a RecyclerView, so
                // listeners cannot use it.
                this.clickListener.onItemClick(
                        null,
                        view,
                        this.position,
                        this.position
                );
            }
        }

        public BranchViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.item_name);
            this.iconView = view.findViewById(R.id.item_icon);
            this.addressView = view.findViewById(R.id.item_detail);
            this.telView = view.findViewById(R.id.item_tel);
            view.setOnClickListener(this);
        }
    }

    /**
     * Ids are positions, so they change when the shown list switches and do not follow a branch.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final void bindBranch(BranchViewHolder holder, Branch branch, int position) {
        holder.position = position;
        if (itemClickListener != null) {
            // If the adapter has no listener, the holder keeps whatever listener it already had.
            holder.clickListener = itemClickListener;
        }

        // Binding the last item of a list requests the next page
        if (this.selectedParent == null) {
            // The next offset is the current size: with 20 root rows, binding position 19 calls
            // loadBranches(20, null).
            boolean isLastItem = position == (this.rootBranches.size() - 1);
            if (isLastItem) {
                // The listener must be a BranchListFragment, since it is cast to one.
                if (this.listener != null && !this.rootExhausted) {
                    ((BranchListFragment) this.listener).loadBranches(position + 1, null);
                }
            }
        } else {
            boolean isLastItemInChildList = position == (this.branchesByParent.get(this.selectedParent).size() - 1);
            if (isLastItemInChildList) {
                if (this.listener != null && !this.exhaustedByParent.get(this.selectedParent)) {
                    ((BranchListFragment) this.listener).loadBranches(position + 1, this.selectedParent);
                }
            }
        }

        holder.nameView.setText(branch.name);
        holder.addressView.setText(branch.address);

        String phone = branch.tel;
        boolean hasPhone = phone != null && !phone.isEmpty();
        if (hasPhone) {
            holder.telView.setVisibility(View.VISIBLE);
            holder.telView.setText("📞 " + branch.tel);
        } else {
            holder.telView.setVisibility(View.GONE);
        }

        // Every row loads the same image, the card's icon built from cardId rather than one per
        // branch, with a placeholder drawable while it loads.
        this.imageLoader.loadWithPlaceholder(
                ApiConfig.baseUrl + "/client/getcardimg/" + this.cardId + "/icon",
                holder.iconView,
                ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.app_comment_active, null),
                0,
                0
        );
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BranchViewHolder branchHolder = (BranchViewHolder) holder;
        if (this.selectedParent == null) {
            Branch branch = this.rootBranches.get(position);
            bindBranch(branchHolder, branch, position);
        } else {
            Branch branch = this.branchesByParent.get(this.selectedParent).get(position);
            bindBranch(branchHolder, branch, position);
        }
    }

    public BranchAdapter(FragmentActivity context, String cardId, ArrayList<Branch> rootBranches, BranchListener branchListener) {
        this.context = context;
        this.listener = branchListener;
        this.cardId = cardId;
        this.inflater = LayoutInflater.from(context);
        this.rootBranches = rootBranches;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    public final void addBranches(String parentId, ArrayList<Branch> branches) {
        if (parentId == null) {
            // Root pages are appended whichever list is currently shown.
            this.rootBranches.addAll(branches);
        } else if (this.branchesByParent.containsKey(parentId)) {
            this.branchesByParent.get(parentId).addAll(branches);
        } else {
            // The incoming list becomes the stored list, so later pages for this parent are
            // appended to the caller's list object.
            this.branchesByParent.put(parentId, branches);
        }

        // Refreshes in every case except a child page arriving for a parent other than the one
        // shown, since that page cannot change the visible rows.
        if (parentId == null && this.selectedParent == null) {
            notifyDataSetChanged();
        } else if (parentId != null && this.selectedParent == null) {
            notifyDataSetChanged();
        } else if (parentId == null && this.selectedParent != null) {
            notifyDataSetChanged();
        } else if (this.selectedParent.contentEquals(parentId)) {
            notifyDataSetChanged();
        }
    }

    public final int getItemCount() {
        if (this.selectedParent == null) {
            return this.rootBranches.size();
        } else if (this.branchesByParent.containsKey(this.selectedParent)) {
            return this.branchesByParent.get(this.selectedParent).size();
        } else {
            return 0;
        }
    }

    public final Object getItem(int position) {
        if (this.selectedParent == null) {
            return this.rootBranches.get(position);
        } else if (this.branchesByParent != null) {
            return this.branchesByParent.get(this.selectedParent).get(position);
        } else {
            return null;
        }
    }

    public final void markExhausted(String parentId) {
        if (parentId == null) {
            this.rootExhausted = true;
        } else {
            this.exhaustedByParent.put(parentId, true);
        }
    }

    /**
     * Null returns to the root list. A parent seen for the first time requests offset 0 and starts
     * as not exhausted. The list is refreshed at once and stays empty until that page arrives
     * through addBranches.
     */
    public final void selectParent(String parentId) {
        this.selectedParent = parentId;
        if (parentId == null) {
            notifyDataSetChanged();
        } else if (!this.branchesByParent.containsKey(parentId)) {
            if (this.listener != null) {
                notifyDataSetChanged();
                ((BranchListFragment) this.listener).loadBranches(0, parentId);
            } else {
                notifyDataSetChanged();
            }
            this.exhaustedByParent.put(parentId, false);
        } else {
            notifyDataSetChanged();
        }
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = this.inflater.inflate(R.layout.item_branch, parent, false);
        return new BranchViewHolder(view);
    }
}
