/*
 * Checks the points add dialog's input; when valid, it stores thaiIdInput's value and a masked
 * card code on the fragment's useCallbacks, closes the dialog and starts loader 3, otherwise it
 * marks the failing field.
 */
package app.ui;

import android.view.View;

import com.synera.cards.client.R;

final class ValidateCardClickListener implements View.OnClickListener {
    final PointsFragment.PointProductFlow flow;

    ValidateCardClickListener(PointsFragment.PointProductFlow flow) {
        this.flow = flow;
    }

    @Override
    public final void onClick(View view) {
        // thaiIdInput's value must be exactly 13 characters; the null and empty checks guard the
        // length call.
        if(this.flow.pointsFragment.thaiIdInput.getValue() != null && !this.flow.pointsFragment.thaiIdInput.getValue().isEmpty() && this.flow.pointsFragment.thaiIdInput.getValue().length() == 13) {
            // Card parts must be 4, 2 and 4 characters long.
            if(this.flow.pointsFragment.creditFirst.length() == 4 && (this.flow.pointsFragment.creditSecond.length() == 2) && (this.flow.pointsFragment.creditThird.length() == 4)) {
                // Masks the middle, e.g. 1234, 56, 7890 gives "1234-56xx-xxxx-7890".
                String code = String.format("%s-%sxx-xxxx-%s", this.flow.pointsFragment.creditFirst.getText().toString(), this.flow.pointsFragment.creditSecond.getText().toString(), this.flow.pointsFragment.creditThird.getText().toString());
                // The filters go on the same callbacks object passed to initLoader below.
                PointsFragment.PointProductFlow useCallbacks = this.flow.pointsFragment.useCallbacks;
                useCallbacks.filterSerial = this.flow.pointsFragment.thaiIdInput.getValue();
                useCallbacks.filterCode = code;
                this.flow.addInDialog.dismiss();
                if(this.flow.pointsFragment.pointListener != null) {
                    this.flow.pointsFragment.pointListener.createProgress();
                }
                this.flow.pointsFragment.getLoaderManager().initLoader(3, null, this.flow.pointsFragment.useCallbacks);
                return;
            }

            // A bad card number shows the error indicator, while a bad serial
            // sets an error on the serial input.
            this.flow.pointsFragment.creditPassIcon.setVisibility(View.VISIBLE);
            this.flow.pointsFragment.creditPassIcon.setImageResource(R.drawable.indicator_input_error);
            return;
        }

        this.flow.pointsFragment.thaiIdInput.setError("Invalid input");
    }
}
