package app.ui;

import android.view.View;

/**
 * Dismisses PointsFragment.useDialog on click. That dialog must not be null at that point.
 */
final class DismissClickListener implements android.view.View.OnClickListener
{

    DismissClickListener(PointsFragment pointsfragment)
    {
        fragment = pointsfragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.useDialog.dismiss();
    }

    final PointsFragment fragment;
}
