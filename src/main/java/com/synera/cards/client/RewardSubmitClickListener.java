/*
 * Validates the reward form. When it passes, it hands the ID number and a masked card number to
 * the reward loader and starts the loader.
 */
package com.synera.cards.client;

import android.view.View;

final class RewardSubmitClickListener implements View.OnClickListener {
    final RewardActivity activity;

    RewardSubmitClickListener(RewardActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        String credit_no;
        // The ID must be exactly 13 characters. Null, empty or any other length puts an error on
        // the field and stops.
        if (activity.thaiIdInput.getValue() == null || activity.thaiIdInput.getValue().isEmpty() || activity.thaiIdInput.getValue().length() != 13) {
            activity.thaiIdInput.setError("Invalid input");
            return;
        } else if (activity.creditFirst.length() == 4 && activity.creditSecond.length() == 2 && activity.creditThird.length() == 4) {
            credit_no = String.format("%s-%sxx-xxxx-%s", activity.creditFirst.getText().toString(), activity.creditSecond.getText().toString(), activity.creditThird.getText().toString());
            activity.rewardLoader.levelId = activity.thaiIdInput.getValue();
            activity.rewardLoader.imageUpdate = credit_no;
            activity.addinDialog.dismiss();
            activity.createProgress();
            activity.getSupportLoaderManager().initLoader(3, null, activity.rewardLoader);
        } else {
            // Wrong card part lengths show the error icon and leave the dialog open.
            activity.creditPassIcon.setVisibility(View.VISIBLE);
            activity.creditPassIcon.setImageResource(R.drawable.indicator_input_error);
            return;
        }
    }
}
