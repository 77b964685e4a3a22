package at.co.callara.ecard.nfc.android.hce.apdu;

import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

public class ResponseAPDU {

    private byte[] rdata;
    private final StatusWord sw;

    public ResponseAPDU(final StatusWord sw) {
        this(null, sw);
    }

    public ResponseAPDU(final byte[] rdata, final StatusWord sw) {
        this.rdata = rdata;
        this.sw = sw;
    }

    public boolean hasRData() {
        // An empty array counts as no data.
        return rdata != null && rdata.length > 0;
    }

    public byte[] getRData() {
        return rdata;
    }

    public void setRData(final byte[] data) {
        this.rdata = data;
    }

    public StatusWord getSW() {
        return sw;
    }

    public byte[] getBytes() {

        // if no RAPDU is available, only return status bytes (SW1 SW2) as array
        if (!hasRData()) {
            // With null or empty data, only SW1 SW2 are returned.
            return sw.getSW();
        }

        // set RAPDU field size
        int respLen = rdata.length + 2;
        // For example, 3 data bytes give a 5-byte packet with the data first and SW1 SW2 last.
        byte[] pkt = new byte[respLen];

        // copy response data
        System.arraycopy(rdata, 0, pkt, 0, rdata.length);

        // set SW1 and SW2 as last elements
        pkt[respLen - 2] = sw.sw1;
        pkt[respLen - 1] = sw.sw2;

        return pkt;
    }
}
