/*
 * Protects command and response APDUs with AES secure messaging. unwrap checks the command's
 * truncated AES-CMAC, applies any protected Le object, then replaces the command data with the
 * decrypted content. wrap encrypts the response data, appends the processing status and a MAC, and
 * stores the result back as the response data. Both directions draw on one send sequence counter,
 * advanced once per unwrap and once per wrap, which also seeds the CBC IV, so it must stay in step
 * with the peer's counter. Failures surface as HCEException carrying a status word.
 */
package at.co.callara.ecard.nfc.android.hce.apdu;

import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

import de.zenlarel.opencard.eac.cvc.PublicKeyTLV;
import de.zenlarel.opencard.security.MessageAuthenticationCode;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SecureMessaging {
	/**
	 * Serves as both the AES block size and the ISO padding alignment; MAC_SIZE is how many
	 * leading CMAC bytes are sent and checked.
	 */
	private static final int BLOCK_SIZE = 16;
	private static final int MAC_SIZE = 8;

	/**
	 * The tag numbers matter for the odd-number rule in getMacInput: 0x07, 0x17 and 0x19 are odd
	 * and enter the MAC input, while the checksum tag 0x0E is even and stays out.
	 */
	public static final Tag TAG_PADDING_CONTENT_INDICATOR = new Tag(0x07, (byte) 0x80, false);
	public static final Tag TAG_PROTECTED_LE = new Tag(0x17, (byte) 0x80, false);
	public static final Tag TAG_PROCESSING_STATUS = new Tag(0x19, (byte) 0x80, false);
	public static final Tag TAG_CHECKSUM = new Tag(0x0E, (byte) 0x80, false);

	/**
	 * Kept as BLOCK_SIZE unsigned big-endian bytes and replaced on each increment; its current
	 * value feeds both the MAC input and getIV.
	 */
	private byte[] macSendSequenceCounter = new byte[BLOCK_SIZE]; // shared by commands and responses
	/**
	 * Chaining value for the single-block encryption in getIV; nothing writes to it.
	 */
	private byte[] iv = new byte[BLOCK_SIZE];


	private final SecretKey kenc;
	private final SecretKey kmac;


	public SecureMessaging(SecretKey kenc, SecretKey kmac) {
		this.kenc = kenc;
		this.kmac = kmac;
	}

	/**
	 * Order matters: verifyMac advances the counter, and decryptCryptogram then derives its IV
	 * from that advanced value. A command without data is rejected as a missing object, and a MAC
	 * mismatch as an incorrect object. If no padding-content-indicator object is present, the
	 * command data becomes null.
	 */
	public void unwrap(CommandAPDU apdu) throws HCEException {
		if (!apdu.hasCData()) {
			throw new HCEException("MAC verification failed", StatusWord.SECURE_MESSAGING_OBJECT_MISSING);
		}

		if (!verifyMac(apdu)) {
			throw new HCEException("MAC verification failed", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
		}

		updateLe(apdu);

		apdu.setCData(decryptCryptogram(apdu.getCData()));
	}

	/**
	 * The counter advances while the input is built, even if the checksum object then turns out to
	 * be missing, so a rejected command still uses up a counter value. The first checksum object
	 * found is compared with a freshly computed one through TLV equality.
	 */
	private boolean verifyMac(CommandAPDU apdu) throws HCEException {

		byte[] macIn = getMacInput(apdu);

		/* Select Mac */
		ParseBuffer pb = new ParseBuffer(apdu.getCData());
		TLV chk = null;
		while (pb.hasRemaining()) {
			try {
				TLV tmp = TLV.factory(pb);

				if (tmp.getTag().equals(TAG_CHECKSUM)) {
					chk = tmp;
					break;
				}

			} catch (TLVEncodingException e) {
				throw new HCEException("Invalid secure messaging data objects", e, StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
			}
		}
		if (chk == null) {
			throw new HCEException("Cryptographic Checksum (8E) missing", StatusWord.SECURE_MESSAGING_OBJECT_MISSING);
		}

		/* Calculate and Compare Mac */
		return getMAC(macIn).equals(chk);
	}


	/**
	 * Computes AES-CMAC under kmac and keeps only the leftmost MAC_SIZE bytes, wrapped as a
	 * checksum TLV so it can be compared or appended directly.
	 */
	private PrimitiveTLV getMAC(byte[] input) throws HCEException {

		try {
			MessageAuthenticationCode cmac = MessageAuthenticationCode.getInstance("AESCMAC", null);
			cmac.init(kmac);
			byte[] cmacResult = cmac.doFinal(input);

			/* only leftmost MAC Size Bytes */
			byte[] result = new byte[MAC_SIZE];
			System.arraycopy(cmacResult, 0, result, 0, MAC_SIZE);

			return new PrimitiveTLV(TAG_CHECKSUM, result);
		} catch (GeneralSecurityException e) {
			throw new HCEException("AES CMAC failed", e, StatusWord.GENERAL_ERROR);
		}
	}

	/**
	 * Builds the counter, then the padded header if required, then the odd-tagged objects, padded.
	 * Example: 16 counter bytes plus CLA, INS, P1 and P2 make 20 bytes, and padding adds 80 and
	 * eleven zeros to reach 32. The final padding is added only if at least one odd tag was
	 * written.
	 */
	private byte[] getMacInput(CommandAPDU apdu) throws HCEException {
		ByteArrayOutputStream macIn = new ByteArrayOutputStream();

		try {
			/* Send Sequence Counter */
			macIn.write(incrementSendSequenceCounter());

			/* Authenticated Header (if required) */
			if (apdu.isAuthenticatedHeader()) {
				macIn.write(apdu.getCla());
				macIn.write(apdu.getIns());
				macIn.write(apdu.getP1());
				macIn.write(apdu.getP2());
				applyISOPadding(macIn, BLOCK_SIZE);
			}

			ParseBuffer pb = new ParseBuffer(apdu.getCData());
			boolean paddingRequired = false;
			while (pb.hasRemaining()) {
				TLV tmp = TLV.factory(pb);

				/* Only Odd Tags are included in the MAC Input */
				if ((tmp.getTag().getNumber() & 1) == 1) {
					// Writes the whole encoded object (tag, length and value), not just its value.
					macIn.write(tmp.getBytes());
					paddingRequired = true;
				}
			}
			if (paddingRequired) {
				applyISOPadding(macIn, BLOCK_SIZE);
			}

		} catch (IOException | TLVEncodingException e) {
			throw new HCEException("Building MAC Input failed", e, StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
		}


		return macIn.toByteArray();
	}

	/**
	 * Treats the counter as unsigned. BigInteger.toByteArray drops leading zeros or adds a sign
	 * byte, so the length usually differs. For example, 0 plus 1 gives the single byte 01, which
	 * is widened back to BLOCK_SIZE bytes.
	 */
	private byte[] incrementSendSequenceCounter() {
		BigInteger ssc = new BigInteger(1, macSendSequenceCounter); //unsigned
		ssc = ssc.add(BigInteger.ONE);
		byte[] current = ssc.toByteArray();
		if (current.length != macSendSequenceCounter.length) {
			// check lengths
			macSendSequenceCounter = PublicKeyTLV.toUnsignedByteArray(ssc, macSendSequenceCounter.length);
		} else {
			macSendSequenceCounter = current;
		}

		return macSendSequenceCounter;
	}

	/**
	 * A two-byte value is read big-endian, so 01 00 gives 256 with the flag true. A single byte
	 * gives 0 to 255 with the flag false. Without the object, Le is set to -1, and values longer
	 * than two bytes are rejected.
	 */
	private void updateLe(CommandAPDU apdu) throws HCEException {
		TLV le = findTag(TAG_PROTECTED_LE, apdu.getCData());

		if (le != null) {
			byte[] l = le.getValue();
			if (l.length > 2) {
				throw new HCEException("Invalid protected Le data object", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
			} else if (l.length == 2) {
				apdu.setLe(((l[0] & 0xFF) << 8) + (l[1] & 0xFF), true);
			} else {
				apdu.setLe(l[0] & 0xFF, false);
			}
		} else {
			apdu.setLe(-1);
		}
	}

	/**
	 * The value is one padding-indicator byte followed by the cryptogram. The check computes
	 * (length - 1) & 0xF, because subtraction binds tighter than &. So 33 passes (32 cryptogram
	 * bytes), 20 fails, and an empty value gives -1 & 0xF = 15 and fails.
	 */
	private byte[] decryptCryptogram(byte[] cData) throws HCEException {
		TLV cg = findTag(TAG_PADDING_CONTENT_INDICATOR, cData);
		if (cg == null) {
			return null;
		}

		byte[] cgv = cg.getValue();

		if ((cgv.length - 1 & 0xF) != 0) {
			throw new HCEException("Block size does not match", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
		}

		byte paddingIndicator = cgv[0];

		if (paddingIndicator != 0x01) {
			throw new HCEException("Padding indicator " + paddingIndicator + " not supported", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
		}

		byte[] cryptogram = new byte[cgv.length - 1];
		System.arraycopy(cgv, 1, cryptogram, 0, cryptogram.length);

		try {
			// NoPadding, because the ISO padding is stripped by hand afterwards.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = getIV();

			cipher.init(Cipher.DECRYPT_MODE, kenc, iv);

			return removeISOPadding(cipher.doFinal(cryptogram));

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			throw new HCEException("AES encryption failed with ", e, StatusWord.GENERAL_ERROR);
		}
	}

	/**
	 * Derives the IV by AES-encrypting the current counter under kenc, so each counter value
	 * yields a different IV.
	 */
	private IvParameterSpec getIV() throws HCEException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(this.iv);

			cipher.init(Cipher.ENCRYPT_MODE, kenc, iv);

			return new IvParameterSpec(cipher.doFinal(macSendSequenceCounter));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			throw new HCEException("AES encryption failed with ", e, StatusWord.GENERAL_ERROR);
		}
	}

	private TLV findTag(Tag tag, byte[] data) throws HCEException {
		ParseBuffer pb = new ParseBuffer(data);
		while (pb.hasRemaining()) {
			try {
				TLV tmp = TLV.factory(pb);

				if (tmp.getTag().equals(tag)) {
					return tmp;
				}

			} catch (TLVEncodingException e) {
				throw new HCEException("Invalid secure messaging data objects", e, StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
			}
		}
		return null;
	}

	/**
	 * Always appends 80 first, aligning on the total stream size, so a buffer that is already
	 * aligned gains a whole block: 16 bytes become 32.
	 */
	private static void applyISOPadding(ByteArrayOutputStream b, int blocksize) throws IOException {
		b.write(0x80);
		while (b.size() % (blocksize) > 0) {
			b.write(0x00);
		}
	}

	/**
	 * Scans backwards over 00 bytes to the last 80 and returns what precedes it, so 41 42 80 00 …
	 * 00 yields 41 42. It rejects any other byte met before the 80, an 80 at index 0, or no 80 at
	 * all.
	 */
	private static byte[] removeISOPadding(byte[] data) throws HCEException {
		for (int i = data.length - 1; i >= 0; i--) {
			if ((data[i] & 0xFF) == 0x80) {
				if (i == 0) throw new HCEException("No content in unpadded block", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
				byte[] replaced = new byte[i];
				System.arraycopy(data, 0, replaced, 0, replaced.length);
				return replaced;
			} else {
				if (data[i] != 0x00)
					throw new HCEException("ISO padding byte is not '00' or '80'", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
			}
		}

		throw new HCEException("ISO padding byte (80) not found", StatusWord.INCORRECT_SECURE_MESSAGING_OBJECT);
	}

	/**
	 * Pads the data, encrypts it under the counter-derived IV, prefixes indicator 01 and returns
	 * the encoded object. For example, 5 data bytes pad to 16, giving a 17-byte value.
	 */
	private byte[] encryptRData(byte[] rData) throws HCEException {
		try {
			ByteArrayOutputStream padded = new ByteArrayOutputStream();
			padded.write(rData);
			applyISOPadding(padded, BLOCK_SIZE);

			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = getIV();

			cipher.init(Cipher.ENCRYPT_MODE, kenc, iv);

			byte[] crypt = cipher.doFinal(padded.toByteArray());


			padded.reset();

			/* Padding Indicator */
			padded.write(0x01);
			padded.write(crypt);

			return new PrimitiveTLV(TAG_PADDING_CONTENT_INDICATOR, padded.toByteArray()).getBytes();

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
			throw new HCEException("AES encryption failed with ", e, StatusWord.GENERAL_ERROR);
		}
	}

	/**
	 * The body is the encrypted object (if any), then the status object, then the MAC object. The
	 * MAC covers the counter plus everything before it, padded. The counter advances before
	 * encryptRData, so the IV uses the new value.
	 */
	public void wrap(ResponseAPDU apdu) throws HCEException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ByteArrayOutputStream macIn = new ByteArrayOutputStream();
		try {
			/* Send Sequence Counter */
			macIn.write(incrementSendSequenceCounter());

			if (apdu.hasRData()) {
				/* Encrypted Response Data */
				out.write(encryptRData(apdu.getRData()));
			}

			/* Processing Status (SW1alpha, SW2alpha) */
			out.write(TAG_PROCESSING_STATUS.getBytes());
			// Length byte for the two status bytes that follow.
			out.write(2);
			out.write(apdu.getSW().getSW());

			macIn.write(out.toByteArray());
			applyISOPadding(macIn, BLOCK_SIZE);

			out.write(getMAC(macIn.toByteArray()).getBytes());

			apdu.setRData(out.toByteArray());

		} catch (IOException e) {
			throw new HCEException("Wrap failed with ", e, StatusWord.GENERAL_ERROR);
		}


	}
}
