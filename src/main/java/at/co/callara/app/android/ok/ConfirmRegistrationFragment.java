/*
 * Collects the CAN before registration. Pressing Done with exactly four characters entered stores
 * the CAN in ApplicationState and switches to REGISTRATION. Otherwise the register button is
 * hidden and disabled. When the screen is built, a CAN already stored is put back into the field;
 * if none is stored, a four-character field value is stored, and anything else hides the button.
 */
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

public class ConfirmRegistrationFragment extends BaseFragment {

    private static final Logger logger = LoggerFactory.getLogger(ConfirmRegistrationFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.confirm_registration_fragment, container, false);

        Button reg = v.findViewById(R.id.regbutton);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is not checked again here; the button is hidden and disabled whenever
                // no valid CAN is known.
                sscb.stateChange(ApplicationState.State.REGISTRATION, "");
            }
        });

        EditText caninput = v.findViewById(R.id.caninput);

        caninput.setOnEditorActionListener((view, result, event) -> {
            // Only the Done action is handled; returning false lets the editor treat other actions
            // in its default way.
            if ( result == EditorInfo.IME_ACTION_DONE ) {
                // Length must be exactly 4: with 3 or 5 characters, nothing is stored and the
                // button is hidden.
                if (caninput.getText().length() == 4) {
                    ApplicationState.getInstance().setCAN(caninput.getText().toString());
                    reg.setEnabled(true);
                    reg.setVisibility(View.VISIBLE);
                    sscb.stateChange(ApplicationState.State.REGISTRATION, "");
                    return true;
                }
                else {
                    reg.setEnabled(false);
                    reg.setVisibility(View.INVISIBLE);
                }
            }
            return false;
        });

        // Runs once per view creation, after the listeners are attached.
        String can = ApplicationState.getInstance().getCAN();
        if (can == null) {
            if (caninput.getText().length() == 4) {
                ApplicationState.getInstance().setCAN(caninput.getText().toString());
            }
            else {
                reg.setEnabled(false);
                reg.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // With a stored CAN the field is prefilled, and the button keeps its layout
            // visibility.
            caninput.setText(can);
        }

        return v;
    }
}
