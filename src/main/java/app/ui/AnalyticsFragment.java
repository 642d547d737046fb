/*
 * Base fragment that logs a Firebase Analytics screen_view event on every resume. It gets the
 * analytics instance when attached, and the event's screen name is the runtime subclass's simple
 * name, so a BranchListFragment reports "BranchListFragment".
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsFragment extends Fragment {
    private FirebaseAnalytics analytics = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", this.getClass().getSimpleName());
            analytics.logEvent("screen_view", bundle);
        }
    }
}
