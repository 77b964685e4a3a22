// Stand-in for zenlarel's HttpURLConnectionFactory: lets the app open the RAM client's connections.
package de.zenlarel.opencard.service.remoteclient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an unconnected HTTP connection for a URL.
 */
public interface HttpURLConnectionFactory {

    HttpURLConnection create(URL url) throws IOException;
}
