// Stand-in for zenlarel's RemoteNotificationListener: notifications a RAM server sends.
package de.zenlarel.opencard.service.remoteclient;

/**
 * Receives the server's notifications during a RAM exchange.
 */
public interface RemoteNotificationListener {

    /** id is the server's code, ttc the expected time to completion in seconds. */
    void remoteNotify(int id, String message, int ttc);
}
