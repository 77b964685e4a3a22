/*
 * Hosts the screens in the R.id.main container and serves as the state-change callback. Each
 * stateChange call stores the new state and message in ApplicationState, swaps in the fragment for
 * that state and adds the swap to the back stack. The String overload turns the text into HTML
 * first. onStop turns off NFC reader mode and shuts down the OpenCard framework.
 */
package at.co.callara.app.android.ok;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import opencard.core.service.SmartCard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity implements StateChangeCallBack
{
	private final static Logger logger = LoggerFactory.getLogger(MainActivity.class);
	private final static String TAG_OPERATION_MODE_FRAGMENT = "OperationModeFragment";
	private final static String TAG_AUTHENTICATE_FRAGMENT = "AuthenticateFragment";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		logger.debug("MainActivity created");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// setup a toolbar
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		toolbar.setTitle("");
		this.setSupportActionBar(toolbar);

		FragmentManager fm = getSupportFragmentManager();
		// The fragment manager restores its fragments after recreation, so the start screen is
		// added only when none with this tag exists yet.
		Fragment modeFragment = fm.findFragmentByTag(TAG_OPERATION_MODE_FRAGMENT);
		if (modeFragment == null) {

			fm.beginTransaction().add(R.id.main, new OperationModeFragment(), TAG_OPERATION_MODE_FRAGMENT).commit();
		}
	}

	@Override
	protected void onStart() {
		logger.debug("MainActivity started");

		super.onStart();
	}

	@Override
	protected void onStop() {
		logger.debug("MainActivity stopped");

		super.onStop();

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			nfcAdapter.disableReaderMode(this);
		}

		try {
			SmartCard.shutdown();
		} catch (Exception ex) {
			logger.error("Problem stopping OCF", ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu, menu);

		// only show if power user
		int dev_setting = 0;
        try {
			dev_setting = Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        } catch (Settings.SettingNotFoundException e) {}

        // Returning false hides the menu. A missing developer-settings flag counts as 0, so the
        // menu shows only when developer options are on.
        return dev_setting > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.show_settings) {

			stateChange(ApplicationState.State.SETTINGS);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void stateChange(ApplicationState.State newState) {
		stateChange(newState, (CharSequence) null);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void stateChange(ApplicationState.State newState, String msg) {
		// Error states cut the message to at most 60 characters and wrap it in the internal-error
		// template; a 75-character message keeps its first 57 characters plus "...". Other states
		// parse msg itself as HTML.
		final CharSequence encodedMsg =
			(newState == ApplicationState.State.ERROR) || (newState == ApplicationState.State.ERROR_SERVICELINE)
					? Html.fromHtml(MainActivity.this.getString(R.string.msg_error_internal, "" + (msg.length() > 60 ? msg.substring(0, 57) + "..." : msg)), Html.FROM_HTML_MODE_LEGACY)
					: Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);

		stateChange(newState, encodedMsg);
	}

	@Override
	public void stateChange(ApplicationState.State newState, CharSequence encodedMsg) {

		ApplicationState appState = ApplicationState.getInstance();
		appState.setState(newState);
		// A null message keeps the styled message stored earlier.
		if (encodedMsg != null) {
			appState.setStyledMessage(encodedMsg);
		}
			
		Fragment newFragment;
		FragmentManager fm = getSupportFragmentManager();

		if (newState == ApplicationState.State.AUTHENTICATE) {
			// go to home fragment

			for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
				// One pop per back-stack entry lets AUTHENTICATE start over from the bottom. The
				// pops are queued and run before the transaction committed below.
				fm.popBackStack();
			}
		}

		FragmentTransaction fragTrans = fm.beginTransaction();

		switch (newState) {
			case OK:
			case ERROR:
			case ERROR_SERVICELINE:
				newFragment = new ResultFragment();
				break;
			case REGISTRATION:
				newFragment = new RegisterCardFragment();
				break;
			case CARDTOKEN:
				newFragment = new CreateCardtokenFragment();
				break;
			case CONFIRM_REGISTRATION:
				newFragment = new ConfirmRegistrationFragment();
				break;
			case AUTHENTICATE:
				newFragment = new AuthenticateFragment();
				break;
			case SETTINGS:
				newFragment = new SettingsFragment();
				break;
			case CONFIRM_CARDTOKEN:
				newFragment = new CardtokenFragment();
				break;
			case HOST_CARD_EMULATION:
				newFragment = new HCEFragment();
				break;
			default:
				newFragment = new OperationModeFragment();
		}

		fragTrans.replace(R.id.main, newFragment);
		// Every transition goes on the back stack, so Back returns to the previous screen.
		fragTrans.addToBackStack(null);
		fragTrans.commit();
	}

}
