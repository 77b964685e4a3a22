// Stand-in for the OpenCard Framework's CardServiceInvalidParameterException: a bad argument.
package opencard.core.service;

/**
 * Unchecked: secure channel methods throw it without declaring it.
 */
public class CardServiceInvalidParameterException extends IllegalArgumentException {

    public CardServiceInvalidParameterException(String message) {
        super(message);
    }
}
