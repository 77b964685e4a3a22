// Stand-in wiring for the host that Robolectric provides: installs the AndroidKeyStore stand-in, starts the server
// stand-ins, points the app's own settings at them, makes NFC present and enabled, lets bindService reach the
// app's EcardHostEmulationService as the platform does, and gives each run a fresh process state (the app keeps
// its state in statics, which a phone drops with the process).
package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import at.co.callara.app.android.ok.ApplicationState;
import at.co.callara.app.android.ok.R;
import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.personalization.EcardHCEPersonalization;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import opencard.core.event.EventGenerator;
import opencard.core.service.SmartCard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class Harness {

    private static Servers servers;

    private Harness() {
    }

    /** Prepares a run and returns the running server stand-ins. */
    public static Servers start() throws Exception {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.clearEntries();
        setStatic(ApplicationState.class, "instance", null);
        setStatic(EcardHCEPersonalization.class, "SVNR", null);
        setStatic(EcardHostEmulationService.class, "isLoggedIn", false);
        setStatic(EcardHostEmulationService.class, "currentVCard", null);
        SmartCard.shutdown();
        EventGenerator.getGenerator().removeAllCTListener();
        if (servers == null) {
            servers = new Servers();
        }
        servers.release();
        servers.chunked = false;
        Application app = RuntimeEnvironment.getApplication();
        setURLs(servers.url(), servers.url());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        setNfcEnabled(true);
        Intent intent = new Intent(app, EcardHostEmulationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.buildService(EcardHostEmulationService.class, intent).create().get().onBind(intent));
        return servers;
    }

    /** Sets the app's server and CPS URLs as the Settings screen stores them. */
    public static void setURLs(String serverURL, String cpsURL) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.server_url_key), serverURL)
                .putString(app.getString(R.string.cps_url_key), cpsURL)
                .commit();
    }

    public static void setNfcEnabled(boolean enabled) {
        Shadow.<ShadowNfcAdapter>extract(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
                .setEnabled(enabled);
    }

    /** A phone without NFC: no adapter, also from the NfcManager that the app already holds. */
    public static void removeNfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Application app = RuntimeEnvironment.getApplication();
        Shadow.<ShadowContextImpl>extract(app.getBaseContext()).setSystemService(Context.NFC_SERVICE, new NfcManager(app));
    }

    /**
     * Runs the main looper, as a phone does, while the app's background threads work, until the
     * condition holds or 20 s have passed.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
