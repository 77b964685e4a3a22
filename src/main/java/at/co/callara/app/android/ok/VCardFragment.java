/*
 * Shows the svnr and cin values passed in its arguments, each formatted by a string resource. It
 * passes svnr to EcardHostEmulationService.selectVCard both when the view is built and each time
 * the fragment resumes. newInstance is how callers supply the values; without arguments both
 * fields stay null. A failed selection is rethrown unchecked, so it crashes the lifecycle call
 * instead of being shown.
 */
package at.co.callara.app.android.ok;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.HCEException;

public class VCardFragment extends Fragment {
    private static final String ARG_SVNR = "svnr";
    private static final String ARG_CIN = "cin";

    private String svnr;
    private String cin;

    TextView svnrView;
    TextView cinView;

    public VCardFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the values in the arguments bundle lets them come back when the system recreates the
     * fragment through the empty constructor.
     */
    public static VCardFragment newInstance(String svnr, String cin) {
        VCardFragment fragment = new VCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SVNR, svnr);
        args.putString(ARG_CIN, cin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            svnr = getArguments().getString(ARG_SVNR);
            cin = getArguments().getString(ARG_CIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_v_card, container, false);

        svnrView = view.findViewById(R.id.vcard_svnr);
        // attr_svnr and attr_cin are format strings, so whatever svnr and cin hold, even null, is
        // inserted into the shown text.
        svnrView.setText(getString(R.string.attr_svnr, svnr));
        cinView = view.findViewById(R.id.vcard_cin);
        cinView.setText(getString(R.string.attr_cin, cin));

        try {
            EcardHostEmulationService.selectVCard(svnr);
        } catch (HCEException e) {
            throw new RuntimeException(e);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Repeating the call here reapplies the selection each time the fragment returns to
            // the foreground, not only when its view is created.
            EcardHostEmulationService.selectVCard(svnr);
        } catch (HCEException e) {
            throw new RuntimeException(e);
        }
    }
}
