/*
 * Shows the phone's emulated e-cards as swipeable pages and lets the user add, revoke and use
 * them. VCardAdapter reads the personalized SVNR list from EcardHCEPersonalization on every call,
 * so positions, IDs and pages follow that list. After a revoke or a finished personalization,
 * notifyDataSetChanged brings the pager up to date and fires the observer set up in onViewCreated,
 * which toggles the revoke and card-token buttons. Personalization runs on a single-thread
 * executor and posts its result back to the UI thread. Status text arrives by broadcast between
 * onResume and onPause.
 */
package at.co.callara.app.android.ok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;
import at.co.callara.ecard.nfc.android.hce.personalization.EcardHCEPersonalization;

import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.PrimitiveTLV;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HCEFragment extends BaseFragment {

	private final static Logger logger = LoggerFactory.getLogger(HCEFragment.class);
	private TextView textView;
	ViewPager2 viewPager;
	private VCardAdapter vCardAdapter;
	private ExecutorService executorService;

	/**
	 * An ERROR extra takes precedence and turns the bubble red; otherwise MESSAGE is shown on the
	 * normal bubble. Intents without extras are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle messageBundle = intent.getExtras();
			if (messageBundle == null) {
				return;
			}

			String err = messageBundle.getString("ERROR");
			if (err != null) {
				textView.setText(err);
				textView.setBackgroundResource(R.drawable.ic_bubble_top_red);
				return;
			}

			String msg = messageBundle.getString("MESSAGE");
			textView.setText(msg);
			textView.setBackgroundResource(R.drawable.ic_bubble_top);
		}
	};

	private class VCardAdapter extends FragmentStateAdapter {

		private List<VCardFragment> vcards = new LinkedList<>();

		public VCardAdapter(@NonNull Fragment fragment) {
			super(fragment);
		}

		/**
		 * A position past the end of the list gives null, which getItemId(int) turns into -1.
		 */
		public String getSVNR(int position) {
			// get VCard at given position in SVNR (AID)

			List<String> svnrlist = EcardHCEPersonalization.getSVNR();
			if (position < svnrlist.size()) {
				return svnrlist.get(position);
			}
			else {
				return null;
			}
		}

		/**
		 * Linear search using equals; returns -1 when the SVNR is absent.
		 */
		public int getPosition(String svnr) {
			// get Position of VCard in SVNR (AID)

			List<String> svnrlist = EcardHCEPersonalization.getSVNR();
			for(int i = 0; i < svnrlist.size(); i++) {
				if (svnrlist.get(i).equals(svnr)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * The same SVNR digit string always maps to the same ID, which lets FragmentStateAdapter
		 * keep each page tied to its card when the list changes.
		 */
		private long getItemId(String svnr) {
			// calculate item ID from SVNR (AID)

			return Long.parseUnsignedLong(svnr, 10);
		}

		/**
		 * Selects the card in the emulated file system, reads the GDO elementary file and returns
		 * the value of its TLV as hex. Any failure along the way yields "Invalid CIN", so the page
		 * can still be built.
		 */
		private String getCIN(String svnr)
		{
			// return Card Issuer Number of VCard

			try {
				FileSystem fileSystem = new FileSystem(getContext());
				fileSystem.selectVCard(svnr);

				byte[] ef = fileSystem.readBinary(FileID.MF_EF_GDO);
				PrimitiveTLV gdo = new PrimitiveTLV(ef);
				return HexString.hexifyByteArray(gdo.getValue());
			} catch (Exception ignore) {
				return "Invalid CIN";
			}
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// called from framework with position of VCard

			String svnr = getSVNR(position);
			// The CIN text gets a security-level suffix; for example, level 1 gives the CIN
			// followed by " (tee)". Any other level leaves the text unchanged.
			String cin = getCIN(svnr);

			// security level: 0 = software, 1 = TEE, 2 = StrongBox
			switch(EcardHCEPersonalization.getSecurityLevel(svnr)) {
			case 0:
				cin += " (sw)";
				break;
			case 1:
				cin += " (tee)";
				break;
			case 2:
				cin += " (sb)";
				break;
			}

			return VCardFragment.newInstance(svnr, cin);
		}

		@Override
		public int getItemCount() {
			return EcardHCEPersonalization.getSVNR().size();
		}

		@Override
		public long getItemId(int position) {
			// called from framework: return unique ID of item (= VCard at position)

			String svnr = getSVNR(position);
			if (svnr == null) {
				return -1;
			}

			return getItemId(svnr);
		}

		@Override
		public boolean containsItem(long itemId) {
			// called from framework: checks whether an item with this ID exists

			List<String> svnrlist = EcardHCEPersonalization.getSVNR();
			// Rescans the current list, so a revoked card's ID stops matching right after the
			// revoke, and the adapter can then drop that card's page.
			for (String svnr: svnrlist) {
				if (getItemId(svnr) == itemId) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// called from framework to create the view
		View v = inflater.inflate(R.layout.hce_fragment, container, false);
		this.textView = v.findViewById(R.id.hce_message);

		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		this.vCardAdapter = new VCardAdapter(this);
		viewPager = view.findViewById(R.id.vCardPager);
		viewPager.setAdapter(this.vCardAdapter);

		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				textView.setText(getString(R.string.msg_cardterminal));
			}
		});

		// This list is read once here, only to set the initial button state; later changes are
		// handled by the observer below.
		final List<String> svnrList = EcardHCEPersonalization.getSVNR();

		final Button revokeButton = view.findViewById(R.id.buttonRevoke);
		final Button cardtokenButton = view.findViewById(R.id.buttonCardtoken);

		if (svnrList.size() == 0) {
			// at start of application no VCard personalized -> hide Revoke Button and all that

			revokeButton.setVisibility(View.INVISIBLE);
			revokeButton.setEnabled(false);

			cardtokenButton.setVisibility(View.INVISIBLE);
			cardtokenButton.setEnabled(false);

			textView.setText(getString(R.string.msg_no_vcard));
		}

		vCardAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

			@Override
			public void onChanged() {
				// A personalization that ends after the user has left this screen has no views to update.
				if (!isAdded()) {
					return;
				}

				if (vCardAdapter.getItemCount() > 0) {
					revokeButton.setEnabled(true);
					revokeButton.setVisibility(View.VISIBLE);

					cardtokenButton.setEnabled(true);
					cardtokenButton.setVisibility(View.VISIBLE);

					textView.setText(getString(R.string.msg_cardterminal));
				}
				else {
					revokeButton.setVisibility(View.INVISIBLE);
					revokeButton.setEnabled(false);

					cardtokenButton.setVisibility(View.INVISIBLE);
					cardtokenButton.setEnabled(false);

					textView.setText(getString(R.string.msg_no_vcard));
				}
			}
		});

		revokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The pager position indexes the same SVNR list the adapter uses, so the card
				// revoked is the one on screen. When the last card is gone, the observer hides the
				// buttons.
				int item = viewPager.getCurrentItem();
				String svnr = EcardHCEPersonalization.getSVNR().get(item);

				EcardHostEmulationService.revokeVCard(getContext(), svnr);
				vCardAdapter.notifyDataSetChanged();
			}
		});

		cardtokenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sscb.stateChange(ApplicationState.State.AUTHENTICATE);
			}
		});

		// A new executor is created with each view and shut down in onDestroyView. Runs are
		// handled one at a time, so a queued run waits for the one before it.
		executorService = Executors.newSingleThreadExecutor();
		final Button addButton = view.findViewById(R.id.buttonAddVCard);
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {

				// Disabling the button and dropping queued input stop a second tap from starting
				// another personalization. Both result paths below re-enable the button.
				addButton.setEnabled(false);
				addButton.cancelPendingInputEvents();

				final URL url;
				final String nextSVNR;

				// Create SVNR, skipping numbers that a remaining card still holds (as after a revoke)
				int next = vCardAdapter.getItemCount() + 1;
				// Starts at count + 1 and moves on while that last digit is taken, for at most ten
				// steps. Example: with cards "1234567891" and "1234567893", next starts at 3,
				// which is taken, so the new SVNR is "1234567894".
				for (int i = 0; i < 10 && EcardHCEPersonalization.getSVNR().contains("123456789" + (next % 10)); i++) {
					next++;
				}
				nextSVNR = "123456789" + (next % 10);

				try {
					// A malformed CPS base URL is rethrown unchecked from the click handler.
					url = new URL(getCPSURL() + "/cps/v1");
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}

				// Taken here, as the fragment may be detached before the background run ends.
				final Context context = getContext();
				final Activity activity = getActivity();

				executorService.execute(new Runnable() {
					@Override
					public void run() {
						// Run on background thread

						EcardHCEPersonalization personalization = new EcardHCEPersonalization(context, url, null);

						try {
							PackageManager packageManager = context.getPackageManager();
							// StrongBox is requested only when the device declares the StrongBox
							// keystore feature.
							boolean secure = packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);

							personalization.personalize(nextSVNR, secure);

							// The adapter and views are touched only on the UI thread. After the
							// refresh, the pager jumps to the new card's page, found by its SVNR.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Run on UI thread

									vCardAdapter.notifyDataSetChanged();

									int pos = vCardAdapter.getPosition(nextSVNR);
									viewPager.setCurrentItem(pos);
									addButton.setEnabled(true);
								}
							});
						} catch (Exception e) {
							// Any failure, including one from personalize, is logged and shown in
							// red, and the button is re-enabled for another try.
							logger.error("Personalization failed with ", e);

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Run on UI thread

									addButton.setEnabled(true);
									textView.setText("Personalization failed with " + e.getMessage());
									textView.setBackgroundResource(R.drawable.ic_bubble_top_red);

								}
							});
						}
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		// called from framework: application gets foreground

		super.onResume();

		// Registered here and unregistered in onPause, so the calls stay paired and broadcasts
		// update the text only while the fragment is in the foreground.
		getContext().registerReceiver(receiver, new IntentFilter("at.co.callara.app.android.ok"));
	}

	@Override
	public void onPause() {
		// called from framework: application gets background
	
		super.onPause();

		getContext().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroyView() {
		// A personalization already started still runs to its end.
		executorService.shutdown();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		EcardHostEmulationService.setLoggedIn(true);
	}

	@Override
	public void onStop() {
		logger.debug("HCEFragment stopped");

		super.onStop();
	}
}
