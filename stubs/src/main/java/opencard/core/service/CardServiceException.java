// Stand-in for the OpenCard Framework's CardServiceException: a card service operation failed.
package opencard.core.service;

import opencard.core.OpenCardException;

/**
 * Checked failure of an operation on a card.
 */
public class CardServiceException extends OpenCardException {

    public CardServiceException(String message) {
        super(message);
    }

    public CardServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
