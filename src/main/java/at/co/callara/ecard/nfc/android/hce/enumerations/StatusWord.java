/*
 * Maps each status condition to its two status-word bytes and a readable label. The secure
 * messaging code reports its errors through these constants, and wrap writes the bytes from getSW
 * into the protected response after a length byte of 2.
 */
package at.co.callara.ecard.nfc.android.hce.enumerations;

public enum StatusWord {
	
	OK(                                             (byte) 0x90, (byte) 0x00, "Process completed"),	              
	END_OF_FILE(                                    (byte) 0x62, (byte) 0x82, "End of file reached before reading Ne bytes"),
	AUTHENTICATION_FAILED(                          (byte) 0x63, (byte) 0x00, "Authentication failed"),
	WRONG_LENGTH(                                   (byte) 0x67, (byte) 0x00, "Wrong length"),
	COMMAND_INCOMPATIBLE_WITH_FILE_STRUCTURE(       (byte) 0x69, (byte) 0x81, "Command incompatible with file structure"),
	SECURITY_STATUS_NOT_SATISFIED(                  (byte) 0x69, (byte) 0x82, "Security status not satisfied"),
	CONDITION_OF_USE_NOT_SATISFIED(                 (byte) 0x69, (byte) 0x85, "Condition of use not satisfied"),
	COMMAND_NOT_ALLOWED(                            (byte) 0x69, (byte) 0x86, "Command not allowed"),
	/**
	 * Secure messaging unwrapping reports absent protection objects with the first of these and
	 * malformed ones with the second; GENERAL_ERROR covers cryptographic failures there.
	 */
	SECURE_MESSAGING_OBJECT_MISSING(                (byte) 0x69, (byte) 0x87, "Secure messaging data object missing"),
	INCORRECT_SECURE_MESSAGING_OBJECT(              (byte) 0x69, (byte) 0x88, "Incorrect secure messaging data object"),
	INCORRECT_CDATA(                                (byte) 0x6A, (byte) 0x80, "Incorrect parameters in the command data field"),
	FILE_NOT_FOUND(                                 (byte) 0x6A, (byte) 0x82, "File or Application not found"),
	RECORD_NOT_FOUND(                               (byte) 0x6A, (byte) 0x83, "Record not found"),
	INCORRECT_P1_P2(                                (byte) 0x6A, (byte) 0x86, "Incorrect parameters P1-P2"),
	REFERENCE_DATA_NOT_FOUND(                       (byte) 0x6A, (byte) 0x88, "Reference data not found"),
	WRONG_P1_P2(                                    (byte) 0x6B, (byte) 0x00, "Wrong parameters P1-P2"),
	INSTRUCTION_INVALID(                            (byte) 0x6D, (byte) 0x00, "Invalid instruction"),
	CLASS_INVALID(                                  (byte) 0x6E, (byte) 0x00, "Invalid class"),
	GENERAL_ERROR(                                  (byte) 0x6F, (byte) 0x00, "No precise diagnosis");
	
	
	/**
	 * Stored as signed Java bytes, so values from 0x80 up, such as 0x90 in OK, are negative; mask
	 * with & 0xFF before comparing them as numbers.
	 */
	public final byte sw1;
	public final byte sw2;
	public final String label;
	
	StatusWord(byte sw1, byte sw2, String label) {
		this.sw1 = sw1;
		this.sw2 = sw2;
		this.label = label;
	}
	
	/**
	 * Returns a new two-byte array on each call, SW1 first, so changing the result leaves the
	 * constant untouched.
	 */
	public byte[] getSW() {
		return new byte[]{sw1, sw2};
	}
}
