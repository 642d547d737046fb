/*
 * LiveData observer that shows the activity's progress indicator when the observed Boolean is true
 * and dismisses it when false.
 */
package com.synera.cards.client;

import androidx.lifecycle.Observer;

final class MycardsLoadingObserver implements Observer {
    final MycardsActivity activity;

    MycardsLoadingObserver(MycardsActivity activity) {
        this.activity = activity;
    }

    public void onChanged(Object booleans) {
        Boolean value = (Boolean) booleans;
        // A null value is ignored and leaves the progress state unchanged.
        if (value != null) {
            boolean enable = value;
            if (enable) {
                activity.createProgress();
            } else {
                activity.dismisProgress();
            }
        }
    }
}
