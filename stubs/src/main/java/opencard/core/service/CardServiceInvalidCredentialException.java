// Stand-in for the OpenCard Framework's CardServiceInvalidCredentialException: bad secured data.
package opencard.core.service;

/**
 * Thrown when protected data from the card fails its checks.
 */
public class CardServiceInvalidCredentialException extends CardServiceException {

    public CardServiceInvalidCredentialException(String message) {
        super(message);
    }
}
