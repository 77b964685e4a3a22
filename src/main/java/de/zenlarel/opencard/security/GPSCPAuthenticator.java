package de.zenlarel.opencard.security;

import opencard.core.OpenCardException;

/**
 * Base class for the GlobalPlatform secure channel authentication process.
 */
public abstract class GPSCPAuthenticator
{

	/**
	 * These are bitwise combinations of the secure channel flags. 0x03 is C_MAC | C_ENC. 0x33 adds
	 * R_MAC 0x10 and R_ENC 0x20.
	 */
	public static final byte LEVEL_NONE = 0x00;
	public static final byte LEVEL_CMAC = 0x01;
	public static final byte LEVEL_CMAC_CENC = 0x03;
	public static final byte LEVEL_CRMAC_CRENC = 0x33;

	/** The host challenge (provided externally prior to calling this function). */
	byte[] hostChallenge;

	/**
	 * The key diversification data.
	 */
	byte[] keyDiversificationData;
	/**
	 * The key information bytes which identify key and a SCP version.
	 */
	byte[] keyInformation;
	/**
	 * The sequence counter.
	 */
	byte[] sequenceCounter;
	/**
	 * The card challenge.
	 */
	byte[] cardChallenge;
	/**
	 * The card cryptogram.
	 */
	byte[] cardCryptogram;

	/**
	 * This will be the Secure Channel.
	 */
	GPSecureChannel secureChannel;

	/**
	 * The session keys.
	 */
	GPKeySet sessionKeys;



	/**
	 * Instantiates a new authenticator with the host challenge.
	 *
	 * @param	hostChallenge
	 *					Challenge for the card provided by the host
	 */
	public GPSCPAuthenticator(byte[] hostChallenge)
	{
		// The array reference is kept as passed.
		this.hostChallenge = hostChallenge;
	}



	// -----------------------------------------------------------------------------
	/**
	 * Process a response from an initialize update command. 
	 *
	 * @param	response
	 *					This is the whole response data starting with the key diversification
	 *					data and ending with the card cryptogram.
	 * @exception OpenCardException
	 *					Thrown on internal errors
	 */
	// -----------------------------------------------------------------------------
	public abstract void processInitializeUpdateResponse(byte[] response) throws OpenCardException;



	// -----------------------------------------------------------------------------
	/**
	 * Method which derives/determines the session keys according to the SCP
	 * version.
	 *
	 * @param	keys
	 *					Master key for authentication and key encryption
	 */
	// -----------------------------------------------------------------------------
	public abstract void deriveSessionKeys(GPKeySet keys);



	// -----------------------------------------------------------------------------
	/**
	 * Method for checking the card cryptogram. This must be implemented depending on the SCP version.
	 *
	 * @return	true if the card cryptogram matches, false otherwise
	 */
	// -----------------------------------------------------------------------------
	public abstract boolean isCardCryptogramValid();



	// -----------------------------------------------------------------------------
	/**
	 * Method for calculating the host cryptogram. 
	 * The cryptogram format and location is unique per SCP version   
	 *
	 * @param	level
	 *					The negotiated security level
	 * @return	The cryptogram as a byte array
	 */
	// -----------------------------------------------------------------------------
	public abstract byte[] calculateHostCryptogram(byte level);



	// -----------------------------------------------------------------------------
	/**
	 * Getter for the secure channel. Only valid after successful authentication.
	 *
	 * @return	The secure channel
	 */
	// -----------------------------------------------------------------------------
	public GPSecureChannel getSecureChannel()
	{
		// Null until a subclass sets secureChannel.
		return secureChannel;
	}



	// -----------------------------------------------------------------------------
	/**
	 * Getter for the key version. Only valid after successful authentication.
	 *
	 * @return	The key version
	 */
	// -----------------------------------------------------------------------------
	public byte getKeyVersion()
	{
		// keyInformation is not set in this class. Until a subclass fills it, this throws
		// NullPointerException; byte 0 is the key version.
		return keyInformation[0];
	}



	// -----------------------------------------------------------------------------
	/**
	 * Getter for the SCP identifier. Only valid after successful authentication.
	 *
	 * @return	The SCP identifier also called SCP version.
	 */
	// -----------------------------------------------------------------------------
	public byte getSCPVersion()
	{
		// Byte 1 of keyInformation is the SCP identifier.
		return keyInformation[1];
	}



	// -----------------------------------------------------------------------------
	/**
	 * Getter for the key diversification data. Only valid after successful authentication.
	 *
	 * @return	Key diversification data
	 */
	// -----------------------------------------------------------------------------
	public byte[] getKeyDiversificationData()
	{
		// Returns the internal array, not a copy; null until a subclass sets it.
		return keyDiversificationData;
	}
}
