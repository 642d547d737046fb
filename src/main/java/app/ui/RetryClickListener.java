/*
 * Retries the last branch page: it shows the footer spinner, clears the loading gate so
 * loadBranches does not ignore the call, and reloads the same offset without a page keyword.
 */
package app.ui;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    final BranchListFragment fragment;

    RetryClickListener(BranchListFragment branchListFragment) {
        this.fragment = branchListFragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.showListProgress();

        fragment.loading = false;
        fragment.loadBranches(fragment.offset, null);
    }
}
