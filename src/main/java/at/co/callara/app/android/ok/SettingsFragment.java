/*
 * Loads the preference screen from XML and gives the two URL preferences the same placeholder
 * whenever they hold nothing. The reset preference writes that placeholder back into both. The two
 * URLs and the reset entry are shown or hidden according to the global developer-options flag.
 * Back asks the host activity, through StateChangeCallBack, to switch to SELECT_MODE.
 */
package at.co.callara.app.android.ok;

import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.OnBackPressedCallback;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_screen, rootKey);

        // These lookups expect the XML to define each key; a missing key leaves null here, and the
        // next call on it throws NullPointerException.
        EditTextPreference setURLPreference = findPreference(getString(R.string.server_url_key));
        EditTextPreference setCPSURLPreference = findPreference(getString(R.string.cps_url_key));

        // getText is null while nothing has been stored, so null and empty both get the
        // placeholder; any stored value is kept.
        if(setURLPreference.getText() == null || setURLPreference.getText().isEmpty()) {
            setURLPreference.setText("https://rest-server.example");
        }

        if(setCPSURLPreference.getText() == null || setCPSURLPreference.getText().isEmpty()) {
            setCPSURLPreference.setText("https://rest-server.example");
        }

        Preference resetPreference = findPreference(getString(R.string.reset_preferences_key));

        // Returning true marks the click as handled; the listener reuses the two preference
        // objects found above.
        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                setURLPreference.setText("https://rest-server.example");
                setCPSURLPreference.setText("https://rest-server.example");
                return true;
            }
        });

        // These keys are only shown while the Android developer options are enabled.
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent,
            // and the catch then leaves visibility as the XML declared it.
            if(Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) > 0) {
                setURLPreference.setVisible(true);
                setCPSURLPreference.setVisible(true);
                resetPreference.setVisible(true);
            } else {
                setURLPreference.setVisible(false);
                setCPSURLPreference.setVisible(false);
                resetPreference.setVisible(false);
            }
        } catch (Settings.SettingNotFoundException e) {
            // ignore
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // now handle the back click
                StateChangeCallBack state = (StateChangeCallBack)getContext();
                // The cast requires the host activity to implement StateChangeCallBack; otherwise
                // back throws ClassCastException.
                state.stateChange(ApplicationState.State.SELECT_MODE);
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
