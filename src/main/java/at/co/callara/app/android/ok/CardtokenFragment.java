package at.co.callara.app.android.ok;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for the VPNR the cardtoken is created for, keeps it in ApplicationState and moves on to
 * CARDTOKEN.
 */
public class CardtokenFragment extends BaseFragment {

    private static final Logger logger = LoggerFactory.getLogger(CardtokenFragment.class);

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.cardtoken_fragment, container, false);

        EditText vpnrinput = v.findViewById(R.id.vpnrinput);

        Button cardtoken = v.findViewById(R.id.cardtokenbutton);
        cardtoken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmVPNR(vpnrinput);
            }
        });

        // An empty field returns false, so the editor action is not consumed.
        vpnrinput.setOnEditorActionListener((view, result, event) ->
                result == EditorInfo.IME_ACTION_DONE && confirmVPNR(vpnrinput));

        // A VPNR stored earlier is prefilled.
        String vpnr = ApplicationState.getInstance().getCardtokenInput();
        if (vpnr != null) {
            vpnrinput.setText(vpnr);
        }

        return v;
    }

    /**
     * Stores the trimmed VPNR and goes to CARDTOKEN. An empty field only shows a hint at the field
     * and returns false.
     */
    private boolean confirmVPNR(EditText vpnrinput) {
        String vpnr = vpnrinput.getText().toString().trim();
        if (vpnr.isEmpty()) {
            vpnrinput.setError(getText(R.string.msg_vpnr_required));
            return false;
        }
        logger.debug("VPNR entered, continue with cardtoken");
        ApplicationState.getInstance().setCardtokenInput(vpnr);
        sscb.stateChange(ApplicationState.State.CARDTOKEN, "");
        return true;
    }
}
