// Stand-in for zenlarel's GPKeySet: the keys of one GlobalPlatform key set (ENC, MAC, DEK).
package de.zenlarel.opencard.security;

import java.security.Key;

/**
 * A key set for secure channel authentication: static keys, or session keys derived from them.
 */
public class GPKeySet {

    public static final int ENC = 0;
    public static final int MAC = 1;
    public static final int DEK = 2;

    private final Key[] keys;

    public GPKeySet(Key enc, Key mac, Key dek) {
        keys = new Key[]{enc, mac, dek};
    }

    /** The key in slot ENC, MAC or DEK. */
    public Key getKey(int slot) {
        return keys[slot];
    }
}
