/*
 * Shows a paged list of branches loaded by a BranchSearchLoader and opens a map for the tapped
 * branch. onCreateView requests the first page with initLoader, and loadBranches requests later
 * pages and retries with restartLoader, all under loader id 1100. onLoadFinished then creates the
 * adapter, appends a page, marks a keyword exhausted, or shows an error. The loading flag is the
 * shared gate: a request starts only while it is false, and a result is applied only while it is
 * true. After a failure it stays true, so only a retry that clears it first can load again.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.synera.cards.client.MapActivity;
import com.synera.cards.client.R;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;

import java.util.ArrayList;

import app.adapter.BranchAdapter;
import app.loaders.BranchSearchLoader;
import app.util.LocationTracker;

public class BranchListFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks, BranchAdapter.BranchListener, LocationTracker.LocationCallback {
    private View progressView;
    private View errorView;
    private View reconnectView;
    /**
     * Set when a request starts and cleared when its result is applied, but held true after a
     * failed load so that further requests are ignored until a retry clears it.
     */
    boolean loading = false;
    private String cardId;
    private TextView messageView;
    private Button reconnectButton;
    /**
     * Offset of the last page request; RetryClickListener reuses it to retry that same page.
     */
    int offset = 0;
    private ProgressBar progressBar;
    BranchAdapter adapter;
    OnlineCardListener listener;
    private LoaderManager loaderManager;
    MyRecyclerView recyclerView;
    private View progressLayout;
    /**
     * Fragment-wide search keyword from setSearchArgs, passed to every loader alongside the
     * per-page keyword from the request bundle.
     */
    private String keyword = null;

    public interface OnlineCardListener {
    }

    /**
     * Puts the list footer into its spinner state, hiding the error and reconnect views; it does
     * nothing until onCreateView has inflated the footer.
     */
    final void showListProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onLocation(double latitude, double longitude) {
    }

    public final void search(String code) {
        if (adapter != null) {
            adapter.selectParent(code);
        }
    }

    /**
     * 0 shows the full-screen spinner, 1 hides the spinner, message and reconnect button, and 2
     * shows the message with the reconnect button; any other value changes nothing.
     */
    public final void setViewState(int state) {
        switch (state) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                reconnectButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    public final void setSearchArgs(String keyword, String cardId) {
        this.keyword = keyword;
        this.cardId = cardId;
    }

    /**
     * A call made while a request is in flight is dropped silently, so callers that retry clear
     * loading first. The keyword is added to the bundle only when it is non-null.
     */
    public final void loadBranches(int offset, String keyword) {
        if (!loading) {
            this.offset = offset;
            loading = true;
            Bundle args = new Bundle();
            args.putInt("offset", this.offset);
            if (keyword != null) {
                args.putString("keyword", keyword);
            }
            if (recyclerView != null) {
                showListProgress();
            }
            if (loaderManager == null) {
                loaderManager = getLoaderManager();
            }
            // restartLoader replaces any earlier loader with id 1100, so each accepted call gets a
            // fresh loader from onCreateLoader.
            loaderManager.restartLoader(1100, args, this);
        }
    }

    /**
     * Attaching fails with a ClassCastException naming the activity unless the host implements
     * OnlineCardListener.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The page keyword comes from the request bundle and is null for the first page and for
     * retries; this.keyword is passed alongside it as a separate argument.
     */
    @Override
    public final Loader<ArrayList<Branch>> onCreateLoader(int id, Bundle args) {
        String pageKeyword = args.getString("keyword");
        return new BranchSearchLoader(getActivity(), args.getInt("offset"), pageKeyword, this.keyword);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_branches, viewGroup, false);
        recyclerView = (MyRecyclerView) v.findViewById(R.id.fragment_onlinecard);
        // The footer is inflated against the list but not attached to it here; its child views
        // carry the paging spinner and error states.
        progressLayout = layoutInflater.inflate(R.layout.list_progress, recyclerView, false);

        progressView = progressLayout.findViewById(R.id.list_progress);
        errorView = progressLayout.findViewById(R.id.list_error);
        reconnectView = progressLayout.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new RetryClickListener(this));
        progressBar = (ProgressBar) v.findViewById(R.id.activity_store_progress);
        messageView = (TextView) v.findViewById(R.id.activity_store_msg);
        reconnectButton = (Button) v.findViewById(R.id.activity_store_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // loading has to be cleared first: after a failed first load it is still true, and
                // loadBranches would ignore the call.
                loading = false;
                setViewState(0);
                loadBranches(0, null);
            }
        });

        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        if (!loading) {
            loading = true;
            setViewState(0);
            Bundle args = new Bundle();
            args.putString("keyword", null);
            args.putInt("offset", 0);
            loaderManager.initLoader(1100, args, this);
        }

        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try {
                    Branch branch = (Branch) adapter.getItem(position);
                    Intent i = new Intent(getActivity(), MapActivity.class);
                    i.putExtra("cardid", cardId);
                    i.putExtra("ooi_arg", branch.id);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return v;
    }

    /**
     * Results that arrive while loading is false are dropped. With no adapter yet, a list builds
     * the adapter, while null shows state 2 and leaves loading true until the reconnect button is
     * tapped. With an adapter, an empty page marks its keyword exhausted and hides the footer,
     * null shows the footer error and leaves loading true, and a non-empty page is appended.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList<Branch> branches = (ArrayList<Branch>) data;
        if (loading) {
            loading = false;
            if (this.adapter == null) {
                if (branches != null) {
                    setViewState(1);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter = new BranchAdapter(getActivity(), cardId, branches, this);
                    recyclerView.setAdapter(adapter);
                } else {
                    loading = true;
                    setViewState(2);
                }
            } else {
                // The keyword is read from the loader that produced this page, so the page is
                // filed under the keyword it was requested with.
                String pageKeyword = ((BranchSearchLoader) loader).keyword;
                if (branches != null && branches.size() == 0) {
                    adapter.markExhausted(pageKeyword);
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                    }
                } else if (branches == null) {
                    loading = false;
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.VISIBLE);
                        if (reconnectView != null) {
                            reconnectView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.VISIBLE);
                        }
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                    }
                    loading = true;
                } else {
                    adapter.addBranches(pageKeyword, branches);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
