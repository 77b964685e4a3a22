/*
 * Builds the outcome screen from the ApplicationState singleton. When the state is OK it shows a
 * green image, a fixed message and the card token. Otherwise it shows the styled message in a red
 * bubble sized by its length, and only for ERROR_SERVICELINE it makes that message tappable to
 * dial a number. The restart button and the back key both make the same request, sscb.stateChange
 * with AUTHENTICATE.
 */
package at.co.callara.app.android.ok;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(ResultFragment.class);

    public ResultFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // back returns to authentication
                sscb.stateChange(ApplicationState.State.AUTHENTICATE);
            }
        };
        // The callback is registered with this fragment as its lifecycle owner, so it is active
        // only while the fragment is at least started and is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.result_fragment, container, false);

        Button restartButton = view.findViewById(R.id.restartbutton);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sscb.stateChange(ApplicationState.State.AUTHENTICATE);
            }
        });

        ApplicationState appState = ApplicationState.getInstance();
        TextView resultMsg = view.findViewById(R.id.resultmsg);

        ImageView resultImg = view.findViewById(R.id.imageView);

        // The state is read once, when the view is inflated, so the screen keeps showing that
        // state until a new view is built.
        if(appState.getState() == ApplicationState.State.OK) {
            resultImg.setImageResource(R.drawable.ic_smartphone_green);
            resultMsg.setText("Cardtoken wurde erstellt.");

            TextView cardtokenText = view.findViewById(R.id.textView_next_checkin);
            cardtokenText.setText("Cardtoken: " + appState.getCardtoken());
            cardtokenText.setVisibility(View.VISIBLE);
        } else {
            resultMsg.setText(appState.getStyledMessage());
            // The threshold counts characters of the styled message: a message of 119 or more gets
            // the larger ic_bubble_top_red bubble, and one of 118 or fewer gets the small one.
            resultImg.setImageResource(R.drawable.ic_smartphone_ecard_error);

            // use the larger bubble for longer messages
            if(appState.getStyledMessage().length() > 118) {
                resultMsg.setBackgroundResource(R.drawable.ic_bubble_top_red);
            } else {
                resultMsg.setBackgroundResource(R.drawable.ic_bubble_top_small_red);
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts dp to pixels, and the added 0.5 rounds to nearest rather than truncating:
            // at density 1.33, 12 becomes 16.46 and then 16, where truncation gives 15, and 52
            // becomes 69; at density 2 they are 24 and 104.
            int paddingPixel = (int)(12 * metrics.density + 0.5f);
            int paddingPixelBottom = (int)(52 * metrics.density + 0.5f);
            resultMsg.setPadding(0, paddingPixel, 0, paddingPixelBottom);

            // ACTION_DIAL opens the dialer with the uri_serviceline number filled in and does not
            // place the call itself.
            if(appState.getState() == ApplicationState.State.ERROR_SERVICELINE) {
                resultMsg.setClickable(true);
                resultMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(getString(R.string.uri_serviceline)));
                        startActivity(intent);
                    }
                });
            }
        }

        return view;
    }
}
