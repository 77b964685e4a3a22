package at.co.callara.ecard.nfc.android.hce.apdu;

import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

/**
 * Smart Card Incoming APDU Frame Syntax
 * <p>
 * [CLA INS P1 P2] [Lc1 Lc2 Lc3] [DATA] [Le1 Le2 Le3]
 * <p>
 * Acronyms: CAPDU: Command APDU, RAPDU: Response APDU,
 * Lc=Number of bytes present in the data field of the command,
 * Le=Maximum number of bytes expected in the data field of the response to the command
 * <p>
 * Short length: Lc and Le are coded in one byte each. An Le of zero means 256.
 * <p>
 * Extended length: a zero byte follows the header, then Lc in two bytes (if data is present),
 * the data and Le in two bytes. An extended Le of zero means 65536.
 * <p>
 * Examples for short length:
 * <p>
 * No Le present:  len           = 4
 * Le = 0:         len           = 5. LE == 0 however means 256 (2^8)
 * Le = 1..255:    len           = 5. Le holds number of bytes expected (1..255)
 */
public class CommandAPDU {

    private byte cla; // class byte
    private byte ins; // instruction byte
    private byte p1; // parameter 1
    private byte p2; // parameter 2
    private boolean extended = false; // boolean if extended full length coding is in place or if it is the old way
    private byte[] cdata = null; // command data
    private int le = -1; // expected length of the data response

    /**
     * Parses C-APDU and creates object of its fields
     *
     * @param capdu byte[] C-APDU
     */
    public CommandAPDU(final byte[] capdu) throws HCEException {

        // minimum message being transmitted is 4 bytes long
        if (capdu.length < 4) {
            // Fewer than 4 bytes cannot hold CLA INS P1 P2.
            throw new HCEException("Invalid CAPDU size of " + capdu.length, StatusWord.GENERAL_ERROR);
        }

        // fill first four bytes (minimum message data)
        this.cla = capdu[0];
        this.ins = capdu[1];
        this.p1 = capdu[2];
        this.p2 = capdu[3];

        // if more data has been received, parse this data as well
        if (capdu.length > 4) {

            // get Lc byte as unsigned byte
            int lc = capdu[4] & 0xFF;

            // new variables for handling it as extended or not
            int dataOffset = 5;
            // This counts the bytes after the first length byte.
            int rest_length = capdu.length - 5;

            // only case to check if extended coding has to be in place (lc byte is set to zero and more than zero bytes are left)
            if (lc == 0 && rest_length > 0) {

                this.extended = true;

                // two more length bytes are required
                if (rest_length < 2) {
                    // The zero marker must be followed by two Lc/Le bytes.
                    throw new HCEException("Invalid CAPDU (too few Le bytes)", StatusWord.GENERAL_ERROR);
                }

                // shift first byte by 8 to left => this * 256, add second byte to this value => length of the data
                lc = ((capdu[5] & 0xFF) << 8) + (capdu[6] & 0xFF);

                // the data starts after the three length bytes
                dataOffset = 7;

                // the rest length has to be adjust according the offset (two more bytes are needed for Lc)
                rest_length = capdu.length - dataOffset;
            }

            // data available
            if (rest_length > 0) {

                // check if less data is there than announced in length
                if (rest_length < lc) {
                    // More bytes than lc is allowed, because the surplus is read as Le.
                    throw new HCEException("Invalid CAPDU (invalid lc)", StatusWord.GENERAL_ERROR);
                }

                // copy command data
                this.cdata = new byte[lc];
                System.arraycopy(capdu, dataOffset, this.cdata, 0, lc);

                // prohibit command data (lc) from being parsed as expected data length (le)
                dataOffset = dataOffset + lc;
                rest_length = rest_length - lc;

                // more data available (means that an Le value is send)
                if (rest_length > 0) {

                    // get byte of Le
                    this.le = capdu[dataOffset++] & 0xFF;
                    // In short coding, any bytes after the single Le byte are not examined.
                    rest_length--;

                    // if extended bit is set, Le is coded in two bytes
                    if (extended) {

                        // exactly one more Le byte has to follow
                        if (rest_length != 1) {
                            // With data present, an extended Le is exactly two bytes and has no
                            // leading zero.
                            throw new HCEException("Invalid CAPDU (invalid le)", StatusWord.GENERAL_ERROR);
                        }

                        // add now second byte to first byte as int
                        this.le = (le << 8) + (capdu[dataOffset] & 0xFF);
                    }
                }
            } else {
                // With no data, the length field is Le. For example, 00 B0 00 00 10 gives Le 16,
                // and 00 B0 00 00 00 00 10 gives an extended Le of 16.
                this.le = lc; // no data: the length byte(s) hold Le
            }
        }
    }

    public byte getCla() {
        return cla;
    }

    public boolean isAuthenticatedHeader() {
        // Both CLA bits 0x08 and 0x04 must be set. For example, 0x0C and 0x8C match, but 0x08 does
        // not.
        return (this.cla & 0x0c) == 0x0c;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    /**
     * Le stays -1 when the APDU carries no Le.
     */
    public boolean hasLe() {
        return le != -1;
    }

    public int getLe() {
        return le;
    }

    /**
     * Returns the length that is expected by the CAPDU.
     *
     * @return The expected size (0..65536) based on the LC and/or LE values
     */
    public int getExpectedLength() {

        // authenticated header with Le == 0 uses reduced maximum lengths
        if (this.isAuthenticatedHeader() && le == 0) {
            // The reduced maximums apply only when Le is 0 and the CLA marks an authenticated
            // header.
            if (extended) {
                return 4096;
            } else {
                return 222;
            }
        }

        // special handling of zero byte (it means the maximum length)
        if (le == 0) {
            if (extended) {
                // An extended Le of 0 means 65536.
                return 256 * 0x100;
            } else {
                return 256;
            }
        }

        // Returns -1 when there is no Le.
        return le;
    }

    /**
     * Sets the expected length value
     *
     * @param le The new LE value
     */
    public void setLe(int le) {
        this.le = le;
    }

    public void setLe(int le, boolean ext) {
        // The extended flag decides whether an Le of 0 means 256 or 65536 in getExpectedLength.
        this.le = le;
        this.extended = ext;
    }

    public boolean hasCData() {
        return cdata != null;
    }

    public byte[] getCData() {
        return cdata;
    }

    public void setCData(byte[] data) {
        this.cdata = data;
    }

    public boolean isExtended() {
        return extended;
    }
}
