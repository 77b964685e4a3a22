// Stand-in for zenlarel's GPKeySet: the keys of one GlobalPlatform key set. The app's code uses it only as a type.
package de.zenlarel.opencard.security;

/**
 * A key set for secure channel authentication: static keys, or session keys derived from them.
 */
public class GPKeySet {
}
