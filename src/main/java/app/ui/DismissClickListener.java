package app.ui;

import android.view.View;

/**
 * Dismisses PointsFragment.dialog on click. That dialog must not be null at that point.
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
        fragment.dialog.dismiss();
    }

    final PointsFragment fragment;
}
