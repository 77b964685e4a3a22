package at.co.callara.ecard.nfc.android;

public final class R {

    private R() {
    }

}
