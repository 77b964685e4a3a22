// Stand-in for zenlarel's IsoCommandAPDU: builds an ISO 7816-4 command APDU from its fields.
package de.zenlarel.opencard.service.isocard;

import java.io.ByteArrayOutputStream;

import opencard.core.terminal.CommandAPDU;

/**
 * Command APDU encoded from header, data and Le. Short form unless the data exceed 255 bytes or
 * Le exceeds 256, then extended form (Lc and Le in two bytes after a 00 marker).
 */
public class IsoCommandAPDU extends CommandAPDU {

    /**
     * @param data command data; null or empty for none
     * @param le   expected length; negative for none, 256 (short) or 65536 (extended) encode as 0
     */
    public IsoCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
        super(encode(cla, ins, p1, p2, data == null ? new byte[0] : data, le));
    }

    private static byte[] encode(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
        if (data.length > 65535 || le > 65536) {
            throw new IllegalArgumentException("APDU too long");
        }
        boolean extended = data.length > 255 || le > 256;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (extended) {
            out.write(0);
        }
        if (data.length > 0) {
            if (extended) {
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le >= 0) {
            if (extended) {
                out.write(le >> 8);
            }
            out.write(le);
        }
        return out.toByteArray();
    }
}
