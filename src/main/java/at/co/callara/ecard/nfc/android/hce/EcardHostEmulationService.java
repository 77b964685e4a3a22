package at.co.callara.ecard.nfc.android.hce;

import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import at.co.callara.ecard.nfc.android.hce.apdu.CommandAPDU;
import at.co.callara.ecard.nfc.android.hce.apdu.ResponseAPDU;
import at.co.callara.ecard.nfc.android.hce.apdu.SecureMessaging;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.enumerations.KeyID;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;
import at.co.callara.ecard.nfc.android.hce.model.ChipAuthentication;
import at.co.callara.ecard.nfc.android.hce.model.DataModel;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;
import at.co.callara.ecard.nfc.android.hce.personalization.EcardHCEPersonalization;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.opencard.eac.cvc.ECSignature;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCE eCard service
 * <p/>
 * This class handles the command APDUs that an eCard terminal sends. As the
 * system may have several virtual cards, the administration for those virtual
 * cards is in the {@link FileSystem} class.
 */
public class EcardHostEmulationService extends HostApduService {
    public static final byte MAJOR = 0;
    public static final byte MINOR = 4;
    public static final byte PLATFORM = 1;

    /**
     * One broadcast action carries both progress messages and errors. Receivers tell them apart by
     * the MESSAGE or ERROR extra, and errors also carry the status word bytes.
     */
    public static final String NOTIFICATION = "at.co.callara.app.android.ok";
    public static final String MESSAGE = "MESSAGE";
    public static final String ERROR = "ERROR";
    public static final String STATUS_WORD = "STATUS_WORD";
    public static final String APDU = "APDU";

    private static final Logger logger = LoggerFactory.getLogger(EcardHostEmulationService.class);

    /**
     * These are static so that the login state and v-card choice set from the app apply to the
     * service instance that receives the APDUs. They are shared by every instance in the process.
     */
    private static boolean isLoggedIn = false;
    private static String currentVCard = null;

    public static final byte INS_SELECT = (byte) 0xA4;
    public static final byte INS_READ_BINARY = (byte) 0xB0;
    public static final byte INS_READ_RECORD = (byte) 0xB2;

    public static final byte INS_GET_CHALLENGE = (byte) 0x84;
    public static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    public static final byte INS_GENERAL_AUTHENTICATE = (byte) 0x86;
    public static final byte INS_MANAGE_SE = (byte) 0x22;
    public static final byte INS_PERFORM_SECURITY_OPERATION = (byte) 0x2A;
	
	/*
	  INS for command APDUs
	  
		Mask	Name												Value
	    'FF'	SELECT												'A4'
	    'FF'	SELECT TLV 											'AA'
	    'FF'	READ BINARY											'B0'
	    'FF'	READ RECORD											'B2'
	    'FF'	GET CHALLENGE										'84'
	    'DF'	(INTERNAL) AUTHENTICATE								'88'
	    'DF'	EXTERNAL AUTHENTICATE								'82'
	    'DF'	GENERAL AUTHENTICATE								'86'
	    '06'	VERIFY												'20'
	    '0F'	GET DATA											'6x' (freedom in bit0...bit3)
	    '0F'	PUT DATA											'7x'
	    'E7'	GENERATE PUBLIC KEY PAIR							'46'
	    'E1'	MANAGE SECURITY ENVIRONMENT							'22'
	    'FF'	PERFORM SECURITY OPERATION							'2A'

	*/

    // Possible P1 bytes of the PERFORM SECURITY OPERATION command in case a v-card is selected
    private static final byte P1_PSO_VERIFY = 0x00;
    private static final byte P1_PSO_DIGITAL_SIGNATURE = (byte) 0x9E;

    // Possible P2 bytes of the PERFORM SECURITY OPERATION command in case a v-card is selected
    private static final byte P2_PSO_VERIFY_CERTIFICATE = (byte) 0xBE;
    private static final byte P2_PSO_DIGITAL_SIGNATURE = (byte) 0x9A;

    // Possible P1 bytes of the MANAGE SECURITY ENVIRONMENT command in case a v-card is selected
    private static final byte P1_MSE_VERIFICATION = (byte) 0x81;
    private static final byte P1_MSE_DIGITAL_SIGNATURE = (byte) 0x41;

    // Possible P2 bytes of the MANAGE SECURITY ENVIRONMENT command in case a v-card is selected
    private static final byte P2_MSE_AT = (byte) 0xA4;
    private static final byte P2_MSE_DST = (byte) 0xB6;
    private static final byte P2_MSE_CT = (byte) 0xB8;

    /**
     * The file system and data model belong to this instance. Unlike the static login and
     * selection state, they do not outlive the service object.
     */
    private FileSystem fs = new FileSystem(this);
    private DataModel dataModel = new DataModel(this, fs);

    /**
     * secureMessaging is the channel in use for the current exchange. nextSM holds a channel
     * negotiated by GENERAL AUTHENTICATE until the reply to that command has been sent.
     */
    private SecureMessaging secureMessaging;
    private SecureMessaging nextSM;


    /**
     * Notifies the service that the password was validated. Parts of the card can only be accessed if the user is
     * authenticated against the service for example in a login screen.
     *
     * @param isAuthenticated The password was validated and access to private data is allowed
     */
    public static void setLoggedIn(boolean isAuthenticated) {
        EcardHostEmulationService.isLoggedIn = isAuthenticated;
    }

    /**
     * Selects the v-card for use
     *
     * @param svnr The social security number of the v-card
     */
    public static void selectVCard(String svnr) throws HCEException {
        // The SVNR must be one of the personalised v-cards. A null svnr matches none and throws,
        // and on failure currentVCard keeps its previous value.
        boolean found = false;
        for (String s : EcardHCEPersonalization.getSVNR()) {
            if (s.equals(svnr)) {
                found = true;
                break;
            }
        }
        if (found) {
            currentVCard = svnr;
        } else {
            throw new HCEException("No v-card found for SVNR " + svnr, StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
    }

    public static String getSelectedVCard() {
        return currentVCard;
    }

    /**
     * Revokes the v-card by deleting all attached keys and the v-card itself
     *
     * @param context The Android context
     * @param svnr    The SVNR of the v-card
     */
    public static void revokeVCard(Context context, String svnr) {
        // Key pairs are removed before the v-card files. The selection is cleared only when the
        // revoked card is the selected one, so other selections survive.
        EcardHCEPersonalization.deleteKeyPairs(svnr);
        FileSystem.deleteVCard(context, svnr);
        if (EcardHostEmulationService.currentVCard != null && EcardHostEmulationService.currentVCard.equals(svnr)) {
            EcardHostEmulationService.currentVCard = null;
        }
    }

    /**
     * This method will be called when a command APDU as defined in the smart card
     * specifications has been received from a remote device. A response APDU can
     * be provided in response to a command APDU.
     *
     * @param commandApdu The APDU from the remote NFC smart card reader
     * @param extras      Optional extras (not used)
     * @return byte-array of a response APDU
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        // Both checks run before the APDU is parsed, so even SELECT is refused until the app
        // reports a login and a v-card has been selected.
        if (!isLoggedIn) {
            logger.error("Not logged in");
            return StatusWord.SECURITY_STATUS_NOT_SATISFIED.getSW();
        }

        if (currentVCard == null) {
            logger.error("No v-card selected");
            return StatusWord.CONDITION_OF_USE_NOT_SATISFIED.getSW();
        }


        // parse raw bytes into command APDU
        CommandAPDU apdu;
        try {
            apdu = new CommandAPDU(commandApdu);
            // All other classes, including chained or logical-channel variants, are rejected.
            if ((apdu.getCla() == 0) || (apdu.getCla() == 0x0C)) {
                // Command is either not pertinent to SM (0x00) or
                // a standard secure messaging command (0x0C)
                // -> everything OK
            } else {
                throw new HCEException("Invalid CLA", StatusWord.CLASS_INVALID);
            }

            // if there is a secure messaging channel active check if the current command APDU contains SM,
            // because after a plain text command APDU the secure messaging channel is dropped
            if (secureMessaging != null) {
                if (apdu.isAuthenticatedHeader()) {
                    secureMessaging.unwrap(apdu);
                } else {
                    // Any plain command ends the channel and the authentication state. A terminal
                    // has to authenticate again before it can read protected files.
                    logger.debug("Close secure messaging channel due to plain APDU");
                    secureMessaging = null;
                    dataModel.resetAuthentication();
                }
            } else {
                // An SM-flagged command without an established channel is rejected before
                // dispatch. It never reaches a handler.
                if (apdu.isAuthenticatedHeader()) {
                    throw new HCEException("No Secure messaging channel active", StatusWord.CONDITION_OF_USE_NOT_SATISFIED);
                }
            }
        } catch (HCEException f) {
            // Any failure in parsing, in the CLA check or in unwrapping drops both the channel and
            // the authentication. The status word is returned without SM.
            logger.error("processCommandApdu failed with", f);
            sendError(f);
            secureMessaging = null;
            dataModel.resetAuthentication();
            return f.getStatusWord().getSW();
        }

        // This stays as the answer when a non-HCE exception escapes a handler, so the reader
        // receives GENERAL_ERROR.
        ResponseAPDU rapdu = new ResponseAPDU(StatusWord.GENERAL_ERROR);
        try {
            switch (apdu.getIns()) {
                case INS_SELECT:
                    rapdu = processSelect(apdu);
                    break;
                case INS_MANAGE_SE:
                    rapdu = processManageSE(apdu);
                    break;
                case INS_EXTERNAL_AUTHENTICATE:
                    rapdu = processExternalAuthenticate(apdu);
                    break;
                case INS_GET_CHALLENGE:
                    rapdu = processGetChallenge(apdu);
                    break;
                case INS_GENERAL_AUTHENTICATE:
                    rapdu = processGeneralAuthenticate(apdu);
                    break;
                case INS_READ_BINARY:
                    rapdu = processReadBinary(apdu);
                    break;
                case INS_READ_RECORD:
                    rapdu = processReadRecord(apdu);
                    break;
                case INS_PERFORM_SECURITY_OPERATION:
                    rapdu = processPerformSecurityOperation(apdu);
                    break;
                default:
                    throw new HCEException("Unknown INS " + String.format("%02X ", apdu.getIns()), StatusWord.INSTRUCTION_INVALID);
            }
        } catch (HCEException f) {
            logger.error("processCommandApdu failed with", f);
            sendError(f);
            rapdu = new ResponseAPDU(f.getStatusWord());
        } catch (Exception e) {
            logger.error("processCommandApdu failed with internal error ", e);
            sendError(new HCEException(e.getMessage(), StatusWord.GENERAL_ERROR));
        } finally {
            // Runs in finally, so error responses from the catch blocks are wrapped as well. Only
            // commands that arrived under SM get a wrapped reply. A plain command has already
            // dropped the channel above, so its reply goes out in plain text.
            if ((secureMessaging != null) && apdu.isAuthenticatedHeader()) {
                try {
                    secureMessaging.wrap(rapdu);
                } catch (HCEException f) {
                    logger.error("Secure messaging failed with", f);
                    sendError(f);
                    // as soon as there is an error with the secure messaging the channel is dropped.
                    secureMessaging = null;
                    // Clearing nextSM means a chip authentication whose reply could not be wrapped
                    // never opens its channel.
                    nextSM = null;
                    // The bare status word goes back unwrapped, because the channel that would
                    // protect it has just been dropped.
                    return f.getStatusWord().getSW();
                }
            }

            // A channel prepared by GENERAL AUTHENTICATE becomes active only after its own
            // response has been built and wrapped. That response goes out under the old channel,
            // or in plain text, and the next command must use the new keys. Keep this step after
            // the wrap.
            if (nextSM != null) {
                secureMessaging = nextSM;
                nextSM = null;
            }
        }
        return rapdu.getBytes();
    }

    public void sendNotification(String text) {
        Intent newintent = new Intent(NOTIFICATION);
        newintent.putExtra(MESSAGE, text);
        sendBroadcast(newintent);
    }

    public void sendError(HCEException error) {
        Intent newintent = new Intent(NOTIFICATION);
        newintent.putExtra(ERROR, error.getMessage());
        newintent.putExtra(STATUS_WORD, error.getStatusWord().getSW());
        sendBroadcast(newintent);
    }

    /**
     * Handler for the SELECT file command
     */
    private ResponseAPDU processSelect(CommandAPDU apdu) throws HCEException {
        FileID fid;
        byte[] fci = null;

        byte[] data = apdu.getCData();

        if (
        /* Selektieren des MF oder durch FID */
                (apdu.getP1() != 0x00)
            /* Selektieren eines EF durch FID */
                && (apdu.getP1() != 0x02)
            /* Selektieren durch AID */
                && (apdu.getP1() != 0x04)
                ) {
            throw new HCEException("Invalid P1", StatusWord.INCORRECT_P1_P2);
        }

        if (apdu.getP2() != 0x00 && apdu.getP2() != 0x04 && apdu.getP2() != 0x0C) {
            throw new HCEException("Invalid P2", StatusWord.INCORRECT_P1_P2);
        }

        if ((apdu.getP1() == 0x02) || (apdu.getP1() == 0x00)) {
            if (data == null) {
                // With no C-DATA, P1 00 or 02 selects the MF, FID 3F00. Any C-DATA that is present
                // must be exactly a two-byte FID.
                data = new byte[]{0x3f, 0x00}; // Set fid to mf when cdata is null
            } else if (data.length != 2) {
                throw new HCEException("Invalid file identifier", StatusWord.WRONG_LENGTH);
            }
            fid = FileID.getByFID(data, fs.getCurrentDF());
        } else // apdu.getP1() == 0x04
        {
            if (!apdu.hasCData()) {
                throw new HCEException("No FID or AID", StatusWord.WRONG_LENGTH);
            }
            // Selecting by AID starts a new session. Authentication state is reset and the file
            // system is bound to the current v-card before the AID is resolved.
            dataModel.reset();
            fs.selectVCard(currentVCard);
            sendNotification("Select AID");
            fid = FileID.getByAID(data);
        }

        sendNotification("Selektiere " + fid.name());
        fs.select(fid);

        // Return FCI
        if (apdu.getP2() == 0x04) {
            if (fid.isEF()) {
                // Tag 62 wraps the FCI, and its second byte is the length of the rest. That is 3
                // for an EF (82 01 01) and 8 for a DF (82 01 78, then 85 03 and three value
                // bytes).
                fci = new byte[]{0x62, 0x03, /* FCI Template */
                        (byte) 0x82, 0x01, 0x01 /* simple EF not further described */
                };
            } else {
                // Display DF
                fci = new byte[]{0x62, 0x08, /* FCI Template */
                        (byte) 0x82, 0x01, 0x78, /* Shareable DF */
                        (byte) 0x85, 0x03,
                        PLATFORM, MAJOR, MINOR
                };
            }
            return new ResponseAPDU(fci, StatusWord.OK);
        }

        return new ResponseAPDU(StatusWord.OK);
    }

    /**
     * Manage security environment
     */
    private ResponseAPDU processManageSE(CommandAPDU apdu) throws HCEException {

        // The C-DATA field must be present
        if (!apdu.hasCData()) {
            throw new HCEException("No control reference data objects", StatusWord.WRONG_LENGTH);
        }
        byte[] cData = apdu.getCData();

        // P1 0x81 with DST sets the key for certificate verification, and with AT it starts
        // terminal authentication. P1 0x41 with AT starts chip authentication, and with DST it
        // selects the signature key.
        if (apdu.getP1() == P1_MSE_VERIFICATION) {
            if (apdu.getP2() == P2_MSE_DST) {
                this.processManageSEForVerification(cData);
            } else if (apdu.getP2() == P2_MSE_AT) {
                this.processManageSEForAT(cData);
            } else {
                throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
            }
        } else if (apdu.getP1() == P1_MSE_DIGITAL_SIGNATURE) {
            if (apdu.getP2() == P2_MSE_AT) {
                this.processManageSEForChipAuthentication(cData);
            } else if (apdu.getP2() == P2_MSE_DST) {
                this.processManageSEForDSTCT(cData);
            } else {
                throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
            }
        } else {
            throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
        }
        return new ResponseAPDU(StatusWord.OK);
    }

    private void processManageSEForVerification(byte[] cData) throws HCEException {
        sendNotification("MANAGE SE FOR VERIFICATION");

        try {
            // This TLV is only a container: parseList reads the sequence of data objects in C-DATA
            // into it so findTag can search them.
            final ConstructedTLV crtt = new ConstructedTLV(Tag.TAG_SEQUENCE);
            crtt.parseList(new ParseBuffer(cData));

            /* Public key reference (CHR) */
            // mandatory
            final TLV chr = crtt.findTag(new Tag(0x83), null);
            if (chr == null) {
                throw new HCEException("Missing Tag 83 with public key reference",
                        StatusWord.INCORRECT_CDATA);
            }
            // The CHR must be 1 to 16 bytes. Its bytes become a String in the platform default
            // charset.
            if (chr.getLength() < 1 || chr.getLength() > 16) {
                throw new HCEException("Public key reference exceeds range 1 to 16",
                        StatusWord.INCORRECT_CDATA);
            }
            dataModel.setCHRForVerification(new String(chr.getValue()));
        } catch (TLVEncodingException e) {
            throw new HCEException("Invalid encoding of C-DATA in the MANAGE SE command",
                    e, StatusWord.INCORRECT_CDATA);
        }
    }

    /**
     * Parses the control reference template for the terminal authentication and sets it to the {@link DataModel}.
     *
     * @param cData The C-Data of the APDU with which MANAGE SE was called
     * @throws HCEException if the template is missing elements or is badly encoded
     */
    private void processManageSEForAT(byte[] cData) throws HCEException {
        sendNotification("MANAGE SE FOR TERMINAL AUTHENTICATION");
        try {
            final ConstructedTLV crtt = new ConstructedTLV(Tag.TAG_SEQUENCE);
            crtt.parseList(new ParseBuffer(cData));
            /* cryptographic mechanism reference (algorithm OID, 10 bytes) */
            // mandatory
            final TLV cmr = crtt.findTag(new Tag(0x80), null);
            if (cmr == null) {
                throw new HCEException("Algorithm id OID absent", StatusWord.INCORRECT_CDATA);
            }
            if (cmr.getLength() != 10) {
                throw new HCEException("Algorithm id OID must be 10 bytes", StatusWord.INCORRECT_CDATA);
            }

            /* Public key reference (CHR) */
            // mandatory
            final TLV chr = crtt.findTag(new Tag(0x83), null);
            if (chr == null) {
                throw new HCEException("CHR absent", StatusWord.INCORRECT_CDATA);
            }
            if (chr.getLength() < 1 || chr.getLength() > 16) {
                throw new HCEException("Public key reference exceeds range 1 to 16",
                        StatusWord.INCORRECT_CDATA);
            }

            /* Identifier of the IFD (Terminal), 32 bytes */
            // mandatory
            final TLV eid = crtt.findTag(new Tag(0x91), null);
            if (eid == null) {
                throw new HCEException("ID IFD absent", StatusWord.INCORRECT_CDATA);
            }
            if (eid.getLength() != 32) {
                throw new HCEException("IDIFD is not 32 bytes", StatusWord.INCORRECT_CDATA);
            }

            dataModel.setCRTForAT(cmr.getValue(), new String(chr.getValue()), eid.getValue());

        } catch (TLVEncodingException ex) {
            throw new HCEException("Invalid crt for AT", StatusWord.INCORRECT_CDATA);
        }
    }

    private void processManageSEForChipAuthentication(byte[] cData) throws HCEException {
        sendNotification("MANAGE SE FOR CHIP AUTHENTICATION");
        try {
            final ConstructedTLV crtt = new ConstructedTLV(Tag.TAG_SEQUENCE);
            crtt.parseList(new ParseBuffer(cData));
            /* cryptographic mechanism reference (algorithm OID, 10 bytes) */
            // mandatory
            final TLV cmr = crtt.findTag(new Tag(0x80), null);
            if (cmr == null) {
                throw new HCEException("Algorithm id absent", StatusWord.INCORRECT_CDATA);
            }
            if (cmr.getLength() != 10) {
                throw new HCEException("Algorithm id OID must be 10 bytes", StatusWord.INCORRECT_CDATA);
            }

            /* Private key reference */
            // optional
            Byte prk = null;
            final TLV skr = crtt.findTag(new Tag(0x84), null);
            if (skr != null) {
                if (skr.getLength() != 1) {
                    throw new HCEException("Optional key id must be one byte", StatusWord.INCORRECT_CDATA);
                }
                prk = skr.getValue()[0];
            }
            dataModel.setCRTForInternalAT(cmr.getValue(), prk);

        } catch (TLVEncodingException ex) {
            throw new HCEException("Invalid crt for AT", StatusWord.INCORRECT_CDATA);
        }
    }

    /**
     * Compute digital signature
     */
    private void processManageSEForDSTCT(byte[] cData) throws HCEException {
        sendNotification("MANAGE SE FOR COMPUTE DIGITAL SIGNATURE");
        try {
            final ConstructedTLV crtt = new ConstructedTLV(Tag.TAG_SEQUENCE);
            crtt.parseList(new ParseBuffer(cData));
            /* private key reference, one byte */
            // mandatory
            final TLV skr = crtt.findTag(new Tag(0x84), null);
            // Both the key reference (84) and the usage qualifier (95) are required and must be
            // one byte each. Whether they fit the SVS key is left to checkSVSKeyReference.
            if (skr == null || skr.getLength() != 1) {
                throw new HCEException("Key id absent or invalid", StatusWord.INCORRECT_CDATA);
            }
            final TLV ku = crtt.findTag(new Tag(0x95), null);
            if (ku == null || ku.getLength() != 1) {
                throw new HCEException("Usage qualifier absent or invalid", StatusWord.INCORRECT_CDATA);
            }
            dataModel.checkSVSKeyReference(skr.getValue()[0], ku.getValue()[0]);
        } catch (TLVEncodingException e) {
            throw new HCEException("Invalid crt for DST", StatusWord.INCORRECT_CDATA);
        }
    }

    /**
     * EXTERNAL AUTHENTICATE APDU command
     */
    private ResponseAPDU processExternalAuthenticate(CommandAPDU apdu) throws HCEException {
        sendNotification("EXTERNAL AUTHENTICATE");

        // no parameter reference (p1 = 0) and no private key reference (p2 = 0) is provided here
        if ((apdu.getP1() != 0) || (apdu.getP2() != 0)) {
            throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
        }

        // C-DATA is required
        if (!apdu.hasCData()) {
            throw new HCEException("C-Data absent", StatusWord.WRONG_LENGTH);
        }

        return new ResponseAPDU(dataModel.performTerminalAuthentication(apdu.getCData()));
    }

    /**
     * GET CHALLENGE APDU command
     */
    private ResponseAPDU processGetChallenge(CommandAPDU apdu) throws HCEException {
        sendNotification("GET CHALLENGE");

        // Case 2 command without parameters (p1||p2 = 0000)
        if ((apdu.getP1() != 0) || (apdu.getP2() != 0)) {
            throw new HCEException(StatusWord.INCORRECT_P1_P2.label,
                    StatusWord.INCORRECT_P1_P2);
        }

        // P1=0 and P2=0 => no CData
        if (apdu.hasCData()) {
            throw new HCEException("Unexpected C-Data", StatusWord.WRONG_LENGTH);
        }

        // Le must be present
        if (!apdu.hasLe()) {
            throw new HCEException("Le byte missing", StatusWord.WRONG_LENGTH);
        }

        // challenge length must be 0x08
        if ((apdu.getLe() != 0) && (apdu.getLe() != 0x08)) {
            throw new HCEException("Le too long", StatusWord.WRONG_LENGTH);
        }

        // generate a new one-time 8 byte challenge over which the authentication
        // protocol commands work
        byte[] challenge = dataModel.generateChallenge(8);

        return new ResponseAPDU(challenge, StatusWord.OK);
    }

    /**
     * GENERAL AUTHENTICATE APDU command
     */
    private ResponseAPDU processGeneralAuthenticate(CommandAPDU apdu) throws HCEException {
        sendNotification("GENERAL AUTHENTICATE");

        // no parameter reference (p1 = 0) and no private key reference (p2 = 0) is provided here
        if ((apdu.getP1() != 0) || (apdu.getP2() != 0)) {
            throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
        }

        // C-DATA is required
        if (!apdu.hasCData()) {
            throw new HCEException("C-Data absent", StatusWord.WRONG_LENGTH);
        }

        // Le is required
        if (!apdu.hasLe()) {
            throw new HCEException("Le byte missing", StatusWord.WRONG_LENGTH);
        }

        // Le must be 00 or at least 0x16 (22). Smaller values are rejected before any
        // cryptographic work.
        if ((apdu.getLe() != 0) && (apdu.getLe() < 0x16)) {
            throw new HCEException("Le insufficient", StatusWord.WRONG_LENGTH);
        }

        byte[] pukCaPcd;
        try {
            // C-DATA must be a 7C template whose first object is tag 80 holding the terminal's
            // public key. Only that first object inside 7C is read.
            final ConstructedTLV resp = new ConstructedTLV(apdu.getCData());
            if (!resp.getTag().equals(new Tag(0x7C))) {
                throw new HCEException("Invalid encoding of the PuK.CA_PCD, tag 0x7C expected",
                        StatusWord.INCORRECT_CDATA);
            }
            final PrimitiveTLV pukPcd = new PrimitiveTLV(resp.getValue());
            if (!pukPcd.getTag().equals(new Tag(0x80))) {
                throw new HCEException("Invalid encoding of the PuK.CA_PCD, tag 0x80 expected",
                        StatusWord.INCORRECT_CDATA);
            }
            pukCaPcd = pukPcd.getValue();
        } catch (TLVEncodingException e) {
            throw new HCEException("Invalid C-Data",
                    e, StatusWord.INCORRECT_CDATA);
        }

        // Whether this command itself arrived under SM is passed on. The new channel is only
        // parked in nextSM, and processCommandApdu switches to it after replying.
        ChipAuthentication chipAu = dataModel.prepareChipAuthentication(pukCaPcd, apdu.isAuthenticatedHeader());
        byte[] pukCaIc = chipAu.performChipAuthentication();
        nextSM = chipAu.getSecureMessagingChannel();
        return new ResponseAPDU(pukCaIc, StatusWord.OK);
    }

    /**
     * READ BINARY APDU command
     */
    private ResponseAPDU processReadBinary(CommandAPDU apdu) throws HCEException {
        int offset;
        FileID fid;

        // With b8 of P1 set, bits 1 to 5 hold the SFI and P2 is the offset. For example, P1 81 and
        // P2 10 reads SFI 1 from byte 16.
        if ((apdu.getP1() & 0x80) == 0x80) {
            /* Read by SFI */
            if ((apdu.getP1() & 0x60) != 0x00) {
                throw new HCEException("b7b6 not 00",
                        StatusWord.INCORRECT_P1_P2);
            }

            fid = FileID.getBySFI(apdu.getP1() & 0x1f, fs.getCurrentDF());
            if (fid == null) {
                throw new HCEException("DF has no EF with that SFI",
                        StatusWord.FILE_NOT_FOUND);
            }
            offset = apdu.getP2() & 0xFF;
        } else {
            /* Read Via Current EF */
            fid = fs.getCurrentFile();
            if ((fid == null) || !fid.isEF()) {
                throw new HCEException("No EF selected", StatusWord.COMMAND_NOT_ALLOWED);
            }

            // Without an SFI, P1 and P2 form a 15-bit offset into the current EF. For example, P1
            // 01 and P2 20 gives offset 288.
            offset = (apdu.getP1() << 8) + (apdu.getP2() & 0xFF);
        }

        // Check for correct file structure
        if (fid.isLinear()) {
            throw new HCEException("READ BINARY is incompatible with linear EF",
                    StatusWord.COMMAND_INCOMPATIBLE_WITH_FILE_STRUCTURE);
        }

        // Check for read access - is the ACL satisfied?
        if (!fid.isAuthorized(dataModel.getChat(), secureMessaging != null)) {
            throw new HCEException("No read access for " + fid, StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }

        // C-DATA must not be present
        if (apdu.hasCData()) {
            throw new HCEException("Unexpected C-Data", StatusWord.WRONG_LENGTH);
        }

        // Le byte must be present for this command
        if (!apdu.hasLe()) {
            throw new HCEException("Le byte missing", StatusWord.WRONG_LENGTH);
        }

        sendNotification("READ BINARY " + fid.name());

        // Liest Daten
        byte[] data = dataModel.readBinary(fid, offset, apdu.getExpectedLength());

        // Selects the EF.
        if (fs.getCurrentFile() != fid) {
            fs.select(fid);
        }

        StatusWord sw;
        // END_OF_FILE is reported when fewer bytes than requested come back. Le 00 means as much
        // as is available and always yields OK.
        if ((data.length < apdu.getExpectedLength()) && (apdu.getLe() != 0)) {
            sw = StatusWord.END_OF_FILE;
        } else {
            sw = StatusWord.OK;
        }

        return new ResponseAPDU(data, sw);
    }

    /**
     * READ RECORD APDU command
     */
    private ResponseAPDU processReadRecord(CommandAPDU apdu) throws HCEException {
        FileID fid;
        int sfi;

        sendNotification("READ RECORD");

        /* Only absolute reads support for now */
        if ((apdu.getP2() & 0x07) != 0x04) {
            throw new HCEException("P1 must identify record number (P2 = 0x04)",
                    StatusWord.INCORRECT_P1_P2);
        }

        /* Record number 0 is not supported */
        if (apdu.getP1() == 0x00) {
            throw new HCEException("P1 must not be zero",
                    StatusWord.INCORRECT_P1_P2);
        }

        // SFI 0 means the currently selected EF. Any other value is looked up in the current DF.
        sfi = (apdu.getP2() >> 3) & 0x1f;
        if (sfi == 0) {
            // Reading is relative to the currently selected EF
            fid = fs.getCurrentFile();
            if ((fid == null) || !fid.isEF()) {
                throw new HCEException("No EF selected",
                        StatusWord.COMMAND_NOT_ALLOWED);
            }

        } else {
            fid = FileID.getBySFI(sfi, fs.getCurrentDF());
            if (fid == null) {
                throw new HCEException("DF has no EF with that SFI",
                        StatusWord.FILE_NOT_FOUND);
            }
        }

        // Formal checks: is EF linear?
        if (!fid.isLinear()) {
            throw new HCEException("EF is not linear",
                    StatusWord.COMMAND_INCOMPATIBLE_WITH_FILE_STRUCTURE);
        }

        // Check for read access - is the ACL satisfied?
        if (!fid.isAuthorized(dataModel.getChat(), secureMessaging != null)) {
            throw new HCEException("No read access for " + fid, StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }

        // C-DATA must not be present
        if (apdu.hasCData()) {
            throw new HCEException("Unexpected C-Data", StatusWord.WRONG_LENGTH);
        }

        // Le byte must be present for this command
        if (!apdu.hasLe()) {
            throw new HCEException("Le byte missing", StatusWord.WRONG_LENGTH);
        }

        // Selects the EF.
        if (fs.getCurrentFile() != fid) {
            fs.select(fid);
        }

        byte[] data = fs.readRecord(fid, apdu.getP1(), apdu.getExpectedLength());

        StatusWord sw;
        if ((data.length < apdu.getExpectedLength()) && (apdu.getLe() != 0)) {
            sw = StatusWord.END_OF_FILE;
        } else {
            sw = StatusWord.OK;
        }

        return new ResponseAPDU(data, sw);
    }

    /**
     * PERFORM SECURITY OPERATION APDU command
     */
    private ResponseAPDU processPerformSecurityOperation(CommandAPDU apdu) throws HCEException {
        sendNotification("PERFORM SECURITY OPERATION");

        // C-Data must be present for this command
        if ((!apdu.hasCData()) && (apdu.getP1() != P1_PSO_DIGITAL_SIGNATURE)) {
            throw new HCEException("C-Data absent", StatusWord.WRONG_LENGTH);
        }

        if ((apdu.getP1() == P1_PSO_VERIFY)
                && (apdu.getP2() == P2_PSO_VERIFY_CERTIFICATE)) {
            return processPSOVerifyCertificate(apdu);
        }

        if ((apdu.getP1() == P1_PSO_DIGITAL_SIGNATURE)
                && (apdu.getP2() == P2_PSO_DIGITAL_SIGNATURE)) {
            return processPSOComputeDigitalSignature(apdu);
        }


        throw new HCEException(StatusWord.INCORRECT_P1_P2.label, StatusWord.INCORRECT_P1_P2);
    }

    /**
     * PSO: Verify Certificate
     */
    private ResponseAPDU processPSOVerifyCertificate(CommandAPDU apdu) throws HCEException {
        sendNotification("PSO VERIFY CERTIFICATE");

        CardVerifiableCertificate certificate = null;
        try {
            // Tag number 0x21 in application class 0x40, constructed, encodes as 7F21. The two
            // objects from C-DATA are rebuilt into a complete certificate under this tag, and
            // anything after the second object is ignored.
            Tag certificateTag = new Tag(0x21, (byte) 0x40, true);
            ConstructedTLV certTlv = new ConstructedTLV(certificateTag);
            ParseBuffer parseBuffer = new ParseBuffer(apdu.getCData());
            TLV certificateBody = TLV.factory(parseBuffer);
            TLV certificateSignature = TLV.factory(parseBuffer);
            certTlv.add(certificateBody);
            certTlv.add(certificateSignature);

            certificate = new CardVerifiableCertificate(certTlv.getBytes());
        } catch (TLVEncodingException | CertificateException e) {
            throw new HCEException("Error decoding Certificate Body and Certificate Signature",
                    e, StatusWord.INCORRECT_CDATA);
        }

        // Whether the certificate is accepted is decided in the data model. Reaching the next line
        // means OK is returned.
        dataModel.verifyCertificate(certificate);


        return new ResponseAPDU(StatusWord.OK);
    }

    /**
     * PSO: Compute Digital Signature
     */
    private ResponseAPDU processPSOComputeDigitalSignature(CommandAPDU apdu) throws HCEException {
        sendNotification("PSO COMPUTE DIGIAL SIGNATURE");

        // check access permission for the private key
        if (!KeyID.PRK_SVS.isAuthorized(dataModel.getChat(), secureMessaging != null)) {
            throw new HCEException("Permission denied for " + KeyID.PRK_SVS,
                    StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }

        if (!apdu.hasCData()) {
            throw new HCEException("No hash given", StatusWord.WRONG_LENGTH);
        }

        byte[] data = apdu.getCData();

        // The input must be a 32-byte hash. NONEwithECDSA signs it as given, with no further
        // hashing.
        if (data.length != 32) {
            throw new HCEException("Wrong hash length", StatusWord.WRONG_LENGTH);
        }

        PrivateKey prk = dataModel.getSVPrivateKey();
        X509Certificate cert = dataModel.getSVCertificate();
        Signature signature;
        byte[] sig;
        try {
            signature = Signature.getInstance("NONEwithECDSA");
            signature.initSign(prk);
            signature.update(data);
            sig = signature.sign();
            // verify
            signature.initVerify(cert.getPublicKey());
            signature.update(data);
            signature.verify(sig);

            // The JCA signer returns DER. ECSignature.unwrapSignature converts it with a component
            // length of 32 before it is sent.
            sig = ECSignature.unwrapSignature(sig, 32);
        } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
            throw new HCEException("Error while creating SV Signature",
                    e, StatusWord.GENERAL_ERROR);
        }


        sendNotification("SV Signature erstellt");

        return new ResponseAPDU(sig, StatusWord.OK);
    }

    /**
     * This method will be called when a RF transmission is lost or a different
     * ISO-DEP AID was selected or has to be assumed.
     *
     * @param reason The reason either to switch to another application or because of a disconnect
     */
    @Override
    public void onDeactivated(int reason) {
        // On link loss and on deselection alike, the data model is reset and the app is notified.
        if (reason == DEACTIVATION_LINK_LOSS) {
            logger.debug("Lost connection to the card reader");
        } else if (reason == DEACTIVATION_DESELECTED) {
            logger.debug("Another applet has been selected");
        } else {
            logger.warn("Unknown deactivation reason " + reason);
        }
        dataModel.reset();
        sendNotification("Kartenverbindung beendet");
    }

}
