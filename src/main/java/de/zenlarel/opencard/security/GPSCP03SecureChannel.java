package de.zenlarel.opencard.security;

import de.zenlarel.opencard.service.isocard.IsoCommandAPDU;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import opencard.core.service.CardServiceInvalidCredentialException;
import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * This class represents a secure channel defined in GP2.2.1 Amendment D and implements
 * the processing of APDUs according to the negotiated security parameters.
 * <p>
 * Furthermore, this implementation also supports key wrapping using the DEK.
 */
public class GPSCP03SecureChannel implements GPSecureChannel
{

	/**
	 * The flags are bits in the security level byte and are tested with masks, so the values can
	 * be combined. For example C_MAC | C_ENC = 0x03.
	 */
	public static final byte	NONE				= (byte)0x00;
	public static final byte	C_MAC				= (byte)0x01;
	public static final byte	C_ENC				= (byte)0x02;
	public static final byte	R_MAC				= (byte)0x10;
	public static final byte	R_ENC				= (byte)0x20;

	public static final byte	PSEUDO_RANDOM_CARD_CHALLENGE	= (byte)0x10;

	public static final byte	RESPONSE_MAC_ENC_MASK		= (byte)0x60;
	public static final byte	RESPONSE_ENC_AND_MAC		= (byte)0x60;
	public static final byte	RESPONSE_NO_ENC_BUT_MAC		= (byte)0x20;
	public static final byte	RESPONSE_NO_ENC_NO_MAC		= (byte)0x00;

	/**
	 * Block of 16 bytes of 0x01 that is encrypted under the wrapped key to get its key check
	 * value.
	 */
	private static final byte[]	ALL_ONES	= new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * Zero IV for wrapping keys under the DEK.
	 */
	private static final byte[]	ALL_ZEROS	= new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Key					senc;		// Session ENC key
	private Key					smac;		// Session MAC key
	private Key					srmac;		// Session R-MAC key
	private Key					dek;		// Used for key wrapping

	private byte					securitylevel;

	private byte[]				chain;
	private int					enccnt		= 1;

	/**
	 * These Mac and Cipher objects are shared and re-initialised on every call, and chain and
	 * enccnt change per APDU, so calls on one instance must not overlap.
	 */
	private Mac					cmac		= null;
	private Cipher				aesecb		= null;
	private Cipher				aescbc		= null;

	protected String			provider;


	/**
	 * Creates a new SCP03 related secure channel object.
	 * 
	 * @param senc
	 * 			Session  key used for encryption
	 * @param smac
	 * 			Session key used for authenticating commands
	 * @param srmac
	 * 			Session key used for authenticating responses	
	 * @param dek
	 * 			Data Encryption Key (Used for key encipherment)
	 * @param chain
	 * 			The initial MAC chaining value
	 * @param securitylevel
	 * 			The negotiated security level determining required protection
	 * 			parameters for the command and response messages
	 * @param provider
	 * 			The name of the crypto provider
	 * @throws
	 * 			RuntimeException on internal errors
	 */
	public GPSCP03SecureChannel(Key senc,
								Key smac,
								Key srmac,
								Key dek,
								byte[] chain,
								byte securitylevel,
								String provider)
	{
		this.provider = provider;

		this.senc = senc;
		this.smac = smac;
		this.srmac = srmac;
		this.dek = dek;
		// The array is stored as given. Each wrap replaces it with the full 16-byte C-MAC, and
		// unwrap MACs over it.
		this.chain = chain;
		this.securitylevel = securitylevel;

		try {
			// Algorithm names are looked up in the named provider. A lookup failure becomes an
			// unchecked RuntimeException.
			cmac = Mac.getInstance("AESCMAC", provider);
			aesecb = Cipher.getInstance("AES/ECB/NoPadding", provider);
			aescbc = Cipher.getInstance("AES/CBC/NoPadding", provider);
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to obtain crypto instance", ex);
		}
	}



	// -----------------------------------------------------------------------------
	/**
	 * Pads a byte array with ISO padding.
	 * 
	 * @param data
	 *            Array to be padded
	 * @return Padded byte array
	 */
	// -----------------------------------------------------------------------------
	private byte[] isoPadding(byte[] data)
	{
		// Pad to a multiple of the AES block length of 16 bytes
		byte[] tmp = new byte[(data.length & 0xFFF0) + 16];

		// There is always at least one pad byte. 5 bytes become 16, and 16 bytes become 32 because
		// 0x80 starts a new block. Rounding with & 0xFFF0 holds for lengths below 65536.
		System.arraycopy(data, 0, tmp, 0, data.length);
		tmp[data.length] = (byte)0x80;

		return tmp;
	}




	// -----------------------------------------------------------------------------
	/**
	 * Calculates IV used for CBC-mode
	 *
	 * @param	command
	 * 			Set if command is processed, clear for response processing
	 * @return	Calculated Initialization Vector
	 *
	 * @exception	GeneralSecurityException
	 *					 Thrown in the event of any underlying error
	 */
	// -----------------------------------------------------------------------------
	private IvParameterSpec calcIV(boolean command) throws GeneralSecurityException
	{
		byte[] tmp = new byte[16];

		if (command == false) {
			// Response message
			tmp[0] = (byte)0x80;
		}

		// The counter is right-aligned big-endian. enccnt 1 gives 00..01. 128 gives the two bytes
		// 00 80, which still fit. A response block also starts with 0x80.
		byte[] counter = BigInteger.valueOf(enccnt).toByteArray();
		System.arraycopy(counter, 0, tmp, 16 - counter.length, counter.length);

		// Encrypt tmp with our session encryption key
		aesecb.init(Cipher.ENCRYPT_MODE, senc);
		// The IV is the ECB encryption of the counter block under S-ENC. Command and response of
		// one exchange share the counter.
		byte[] iv = aesecb.doFinal(tmp);

		return new IvParameterSpec(iv);
	}




	// -----------------------------------------------------------------------------
	/**
	 * Process a secure channel response APDU
	 * 
	 * @param response
	 *            Response APDU
	 * @param keyset
	 *            Key set indicator (not used)
	 * @return Collected results from SCP03 calculation
	 * @exception CardServiceInvalidParameterException
	 *                Thrown in the event of verification or decryption errors
	 */
	// -----------------------------------------------------------------------------
	@Override
	public ResponseAPDU unwrap(ResponseAPDU response, int keyset)
	{
		byte[] mac = null;

		if ((securitylevel & R_MAC) == R_MAC && response.getLength() > 2) {
			try {
				cmac.init(srmac);

				// Include command chaining and response data including status bytes
				// for MAC calculation
				cmac.update(chain);
				// The response is laid out as data, then an 8-byte R-MAC, then SW1 SW2. The MAC
				// covers chain, data and the status word, but not the R-MAC itself.
				cmac.update(response.getBuffer(), 0, response.getLength() - 10);
				// Exclude 8 bytes MAC
				cmac.update(response.getBuffer(), response.getLength() - 2, 2);

				// Get 16 bytes long MAC
				mac = cmac.doFinal();
			}
			catch (Exception ex) {
				throw new CardServiceInvalidParameterException("MAC calculation failed : " + ex.getMessage());
			}

			// Only the first 8 bytes of the 16-byte CMAC are sent, so only those are compared.
			if (Arrays.compare(mac, 0, 8, response.getBuffer(), response.getLength() - 10, response.getLength() - 2) != 0) {
				throw new CardServiceInvalidParameterException("MAC verification failed");
			}

			byte[] buffer = null;

			// Decrypt only when data is present beyond the MAC and the status word.
			if ((securitylevel & R_ENC) == R_ENC && response.getLength() > 10) {
				// Only decrypt if security level requires encryption
				try {
					// Uses the response IV built from the current counter, before enccnt is
					// advanced.
					aescbc.init(Cipher.DECRYPT_MODE, senc, calcIV(false));

					buffer = aescbc.update(response.getBuffer(), 0, response.getLength() - 10);
					aescbc.doFinal();

					// Remove padding
					int i = buffer.length - 1;

					// Strip trailing zero bytes, then expect the 0x80 pad marker.
					while (i > 0 && buffer[i] == (byte)0x00) {
						i--;
					}

					if (buffer[i] != (byte)0x80) {
						throw new CardServiceInvalidCredentialException("Invalid padding in enciphered block");
					}

					// The result keeps the i plaintext bytes before 0x80 and appends SW1 SW2.
					byte[] tmp = new byte[i + 2];
					System.arraycopy(buffer, 0, tmp, 0, i);
					// Include SW1 and SW2
					System.arraycopy(response.getBuffer(), response.getLength() - 2, tmp, i, 2);

					// Replace buffer
					buffer = tmp;
				}
				catch (Exception ex) {
					throw new CardServiceInvalidParameterException(ex.getMessage());
				}
			}
			else {
				// Without R-ENC the 8 MAC bytes are removed and the data and status word are kept.
				buffer = new byte[response.getLength() - 8];
				System.arraycopy(response.getBuffer(), 0, buffer, 0, response.getLength() - 10);
				System.arraycopy(response.getBuffer(), response.getLength() - 2, buffer, response.getLength() - 10, 2);
			}

			response = new ResponseAPDU(buffer);
		}

		// Runs on every unwrap, even without R-MAC. wrap never advances it, so one wrap and one
		// unwrap make one counter step.
		enccnt++;

		return response;
	}




	// -----------------------------------------------------------------------------
	/**
	 * Transform a command APDU for secure channel usage by adding confidentiality
	 * protection and the required message authentication code
	 * 
	 * @param	apdu
	 *			Command APDU
	 * @param	keyset
	 *			Key set indicator (not used)
	 * @return	Protected command APDU
	 * @exception CardServiceInvalidParameterException
	 *						Thrown in the event of encryption errors
	 */
	// -----------------------------------------------------------------------------
	@Override
	public CommandAPDU wrap(CommandAPDU apdu, int keyset)
	{
		// Without C-MAC or C-ENC the APDU passes unchanged, and chain and the counter are not
		// touched.
		if ((securitylevel & (C_MAC | C_ENC)) == NONE) {
			// No security level requested
			// Try to send plain command APDU
			return apdu;
		}

		byte[] data = new byte[0];
		boolean ex = false;
		int le = -1;

		int len = apdu.getLength();
		// Extract Lc and Le from APDU (Two possibilities)
		if (len - 4 > 0) {
			int lc = apdu.getByte(4);

			len -= 5;
			int i = 5;
			// A zero byte at offset 4 followed by more bytes marks an extended Lc in bytes 5-6.
			if (lc == 0 && len > 0) {
				// Extended APDU Lc field present
				// Le field CAN BE omitted like it is for short APDUs
				if (len < 2) {
					throw new CardServiceInvalidParameterException("Invalid Le in extended APDU");
				}
				// Extended Lc is big-endian.
				lc = (apdu.getByte(5) << 8) + apdu.getByte(6);
				ex = true;
				len -= 2;
				i = 7;
			}

			if (len > 0) {
				// A body shorter than Lc is rejected.
				if (len < lc) {
					throw new CardServiceInvalidParameterException("Invalid Lc in APDU");
				}
				// Buffer contains data
				data = new byte[lc];
				System.arraycopy(apdu.getBuffer(), i, data, 0, lc);
				i += lc;
				len -= lc;

				if (len > 0) {
					// And Le is present
					le = apdu.getByte(i++);
					len--;
					// An extended Le is two bytes.
					if (ex) {
						if (len < 1) {
							throw new CardServiceInvalidParameterException("Invalid Le in extended APDU");
						}
						le = (le << 8) + apdu.getByte(i++);
						len -= 1;
					}
				}
			}
			else {
				// Use given LE to build the telegram
				le = (lc == 0) ? (ex ? 65536 : 256) : lc;
			}

			// Any byte left after Le means a malformed APDU.
			if (len > 0) {
				throw new CardServiceInvalidParameterException("Unexpected bytes in APDU");
			}
		}

		// Empty command data is not encrypted; it is only MACed.
		if (data.length > 0 && (securitylevel & C_ENC) == C_ENC) {
			// Data to be secured => Encrypt data with the session encryption key
			try {
				aescbc.init(Cipher.ENCRYPT_MODE, senc, calcIV(true));
				data = aescbc.doFinal(isoPadding(data));
			}
			catch (Exception ex2) {
				throw new CardServiceInvalidParameterException(ex2.getMessage());
			}
		}

		// The new Lc includes the 8 MAC bytes and must fit in one byte. For example, 248 data
		// bytes give 256, which forces extended length.
		if (data.length + 8 >= 256) {
			ex = true;
		}

		byte[] out = new byte[4 + (ex ? 3 : 1)];

		// Rebuild APDU
		out[0] = (byte)(apdu.getByte(0) | 0x04);
		out[1] = (byte)apdu.getByte(1);
		out[2] = (byte)apdu.getByte(2);
		out[3] = (byte)apdu.getByte(3);

		int i = 4;
		if (ex) {
			out[i++] = (byte)0x00;
			out[i++] = (byte)((data.length + 8) >> 8);
		}
		out[i++] = (byte)(data.length + 8);

		try {
			cmac.init(smac);
			// MAC over chaining value, header and (enciphered) data
			cmac.update(chain);
			cmac.update(out);
			// The full 16-byte CMAC becomes the chaining value for the next command and for this
			// response's R-MAC. Its first 8 bytes are the C-MAC.
			chain = cmac.doFinal(data);
		}
		catch (Exception ex2) {
			throw new CardServiceInvalidParameterException("MAC calculation failed : " + ex2.getMessage());
		}

		// Place enciphered data in resulting APDU
		byte[] tmp = new byte[data.length + 8];
		System.arraycopy(data, 0, tmp, 0, data.length);
		System.arraycopy(chain, 0, tmp, data.length, 8);

		CommandAPDU capdu = new IsoCommandAPDU((byte)(apdu.getByte(0) | 0x04), 
												(byte)apdu.getByte(1), 
												(byte)apdu.getByte(2), 
												(byte)apdu.getByte(3), 
												tmp, 
												le);

		capdu.setQueueable(apdu.isQueueable());

		return capdu;
	}




	// -----------------------------------------------------------------------------
	/**
	 * Function which encrypts a key using the DEK associated with this secure channel.
	 * 
	 * @param	key
	 *			The key which should be encrypted.
	 * @return	Encrypted key
	 */
	// -----------------------------------------------------------------------------
	@Override
	public byte[] encryptKey(SecretKey key)
	{
		try {
			// Prepare key check value
			aesecb.init(Cipher.ENCRYPT_MODE, key);

			// Encrypt a block of "all ones" to calculate the key check value
			byte[] checkValue = aesecb.doFinal(ALL_ONES);

			// Use dek for key encryption
			aescbc.init(Cipher.ENCRYPT_MODE, dek, new IvParameterSpec(ALL_ZEROS));

			// Plain key value
			byte[] decKey = key.getEncoded();

			// CBC without padding, so the key length must be a multiple of 16.
			byte[] encKey = aescbc.doFinal(decKey);

			// Encrypted key with length and key check value
			ByteBuffer buffer = ByteBuffer.allocate(39);
			buffer.put((byte)0x88);
			// Include length in encoded key length
			buffer.put((byte)(decKey.length + 1));
			// Length of key to follow
			buffer.put((byte)decKey.length);
			buffer.put(encKey);
			// Key check value
			buffer.put((byte)0x03);
			buffer.put(checkValue, 0, 3);
			buffer.flip();

			byte[] message = new byte[buffer.remaining()];
			buffer.get(message);
			return message;
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to prepare cryptogram", ex);
		}
	}

	// -----------------------------------------------------------------------------
	/**
	 * Check if this secure channel supports the required SCP options
	 * 
	 * @param	scpoptions
	 *			The option byte indicating processing details such as pseudo
	 *			random challenge
	 * @return	true if the options are supported, otherwise false
	 */
	// -----------------------------------------------------------------------------
	public static boolean scpOptionsSupported(byte scpoptions)
	{
		// Currently all options are supported
		return true;
	}

}
