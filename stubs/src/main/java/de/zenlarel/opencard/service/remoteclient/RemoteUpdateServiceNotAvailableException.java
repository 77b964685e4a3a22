// Stand-in for zenlarel's RemoteUpdateServiceNotAvailableException: RAM server unreachable.
package de.zenlarel.opencard.service.remoteclient;

import opencard.core.service.CardServiceException;

/**
 * The RAM server could not be reached or did not answer with status 200.
 */
public class RemoteUpdateServiceNotAvailableException extends CardServiceException {

    public RemoteUpdateServiceNotAvailableException(String message) {
        super(message);
    }

    public RemoteUpdateServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
