/*
 * Base for the app's screens. It logs lifecycle events and, on attach, keeps the host as the
 * StateChangeCallBack that subclasses use to switch state. It also reads the server URLs from the
 * default shared preferences.
 */
package at.co.callara.app.android.ok;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(BaseFragment.class);
    /**
     * Null until onAttach runs.
     */
    StateChangeCallBack sscb;

    @Override
    public void onStart() {
        logger.debug(getClass().getName() + " started");
        super.onStart();
    }

    @Override
    public void onStop() {
        logger.debug(getClass().getName() + " stopped");
        super.onStop();
    }

    @Override
    public void onPause() {
        logger.debug(getClass().getName() + " paused");
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.debug(getClass().getName() + " resumed");
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        logger.debug(getClass().getName() + " attached");
        super.onAttach(context);
        // The host Context must implement StateChangeCallBack, or this cast throws
        // ClassCastException during attach.
        sscb = (StateChangeCallBack) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug(getClass().getName() + " detached");
    }

    /**
     * Returns the stored server URL preference, or BuildConfig.SERVER_URL when none is stored.
     */
    public String getServerURL() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getString(R.string.server_url_key), BuildConfig.SERVER_URL);
    }

    /**
     * When no CPS URL is stored, falls back to the same SERVER_URL default as getServerURL.
     */
    public String getCPSURL() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getString(R.string.cps_url_key), BuildConfig.SERVER_URL);
    }
}
