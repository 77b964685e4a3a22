// Stand-in for the OpenCard Framework's OpenCardException: root of its checked exceptions.
package opencard.core;

/**
 * Base of the checked exceptions thrown by terminals and card services.
 */
public class OpenCardException extends Exception {

    public OpenCardException(String message) {
        super(message);
    }

    public OpenCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
