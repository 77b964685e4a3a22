package at.co.callara.app.android.ok;

/**
 * represents the callback of a fragment to change the activity state
 */

public interface StateChangeCallBack {
    /**
     * performs a state change
     *
     * @param state
     */
    public void stateChange(ApplicationState.State state);

    /**
     * Variants that carry a message with the new state.
     */
    public void stateChange(ApplicationState.State state, CharSequence styledMessage);

    public void stateChange(ApplicationState.State state, String message);
}
