/*
 * Settings screen built from the prefs XML resource in onCreate, while onCreatePreferences stays
 * empty. It shows the first referer code as the referer summary. The logout preference opens a
 * confirmation dialog whose yes button runs LogoutClickListener, and the about preference opens
 * AboutActivity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.synera.cards.client.AboutActivity;
import com.synera.cards.client.R;

import app.util.QrCodeGenerator;
import app.util.ContextUtils;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static final int DEFAULT_CODE = 0;
    /**
     * Host activity captured in onCreate, used by the click handlers and by LogoutClickListener.
     */
    FragmentActivity activity;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        addPreferencesFromResource(R.xml.prefs);
        PreferenceGroup preferenceGroup = getPreferenceScreen();
        Preference prefLogout = preferenceGroup.findPreference("logout");
        Preference prefAbout = preferenceGroup.findPreference("about");
        Preference prefReferer = preferenceGroup.findPreference("referer");
        String[] referers = QrCodeGenerator.getReferers(getActivity());
        // The logout handler is attached only when at least one referer exists; otherwise tapping
        // logout does nothing here.
        if (referers != null && referers.length > 0) {
            // The first referer must parse as an int, or Integer.valueOf throws
            // NumberFormatException. It is zero-padded to eight digits, so 4211 shows as 00004211.
            prefReferer.setSummary(String.format("%08d", Integer.valueOf(referers[0])));
            prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(activity)
                            .setMessage(ContextUtils.getStringRes(activity, R.string.confirm_signing_out))
                            .setPositiveButton(ContextUtils.getStringRes(activity, R.string.yes), new LogoutClickListener(SettingsFragment.this))
                            .setNegativeButton(ContextUtils.getStringRes(activity, R.string.no), null)
                            .show();
                    // Returning false leaves the click unhandled, so the preference's default
                    // handling still runs.
                    return false;
                }
            });
        }
        prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
                return false;
            }
        });
    }
}
